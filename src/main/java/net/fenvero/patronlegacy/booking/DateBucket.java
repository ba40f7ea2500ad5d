/*
 * Holds the schedule entries that share one date key, with the key also parsed into a Date.
 * BookingParser.applyEvents creates one bucket per distinct key, fills it, and can sort its
 * entries by film title.
 */
package net.fenvero.patronlegacy.booking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.fenvero.patronlegacy.AppUtils;

public class DateBucket {

    private String dateKey;
    private Date date;
    private List<DateGroup> items;

    public DateBucket(String dateKey)
    {
        this.dateKey=dateKey;
        this.date=AppUtils.parseDateOnly(dateKey);
        items=new ArrayList<>();
    }

    public Date getDate()
    {
        return date;
    }

    /**
     * An empty film code returns the bucket's own list rather than a copy, so changes to the
     * result change the bucket; any other code yields a new list of matching entries.
     */
    public List<DateGroup> filterItems(String filmCode)
    {
        if(filmCode.equals(""))
            return items;
        List<DateGroup> filtered=new ArrayList<>();
        for(DateGroup m : items)
        {
            if(m.getFilm().getCode().equals(filmCode))
                filtered.add(m);
        }
        return filtered;
    }

    public void addItem(DateGroup item)
    {
        items.add(item);
    }

    public String getDateKey()
    {
        return dateKey;
    }

    /**
     * Orders entries by film title with String.compareTo, which is case-sensitive.
     */
    public void sortItems()
    {
        if(items.size()<=0)
            return;

        Collections.sort(items, new Comparator<DateGroup>() {
            @Override
            public int compare(DateGroup o1, DateGroup o2) {
                return o1.getFilm().getTitle().compareTo(o2.getFilm().getTitle());
            }
        });
    }
}
