/*
 * Groups ticket entries under a row name and description and keeps them ordered by seat
 * description.
 */
package net.fenvero.patronlegacy.booking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeatRow {


    private String name;
    private List<TicketType2> seats;
    private String description;

    public SeatRow(String name, String description)
    {
        this.name=name;
        this.description=description;
        seats=new ArrayList<>();
    }

    public String getName()
    {
        return name;
    }


    /**
     * The list is re-sorted after every insert, so getSeats always returns entries in
     * seat-description order.
     */
    public void addSeat(TicketType2 seat)
    {
        seats.add(seat);

        Collections.sort(seats, new Comparator<TicketType2>() {
            @Override
            public int compare(TicketType2 o1, TicketType2 o2) {
                return o1.getSeatDescription().compareTo(o2.getSeatDescription());
            }
        });
    }

    public String getDescription()
    {
        return description;
    }

    public List<TicketType2> getSeats()
    {
        return seats;
    }

}
