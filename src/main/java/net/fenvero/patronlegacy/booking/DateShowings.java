/*
 * Builds one date's performances for a film from a JSON object: the "date" text is kept raw and
 * also formatted for display, and each performance entry becomes a Booking2 tied to the parent
 * film.
 */
package net.fenvero.patronlegacy.booking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;

public class DateShowings {

    private String formattedDate;
    private String rawDate;
    private List<Booking2> performances;

    public DateShowings(Film parent, JSONObject source, AppStore store)
    {
        rawDate=BookingParser.optText(source,"date","");
        Date showDate=AppUtils.parseDateOnly(rawDate);
        formattedDate= AppUtils.formatDate(showDate, false, store);

        performances=new ArrayList<>();
        // Accepts either a single performance object or an array; a missing wrapper leaves the
        // list empty.
        JSONArray times= BookingParser.optNestedArray(source, "performances", "performance");

        if(times!=null) {
            for (int i = 0; i < times.length(); i++) {
                JSONObject perf = times.optJSONObject(i);
                if (perf != null) {
                    performances.add(new Booking2(perf, parent, store));
                }
            }
        }
    }


    public String getFormattedDate()
    {
        return formattedDate;
    }

    public String getRawDate()
    {
        return rawDate;
    }

    public List<Booking2> getPerformances()
    {
        return performances;
    }

}
