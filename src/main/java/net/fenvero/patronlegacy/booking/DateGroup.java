/*
 * Turns one date's JSON entry into that date's performances for a film, keeping the film and the
 * date string it was built with. Each performance object becomes a Booking2 and is sorted by
 * session name: an empty name makes it a standard performance, any other name makes it a special.
 * Each special is also wrapped in a PerformanceOption and added to the store's special entry at
 * the booking's session index, so building a DateGroup changes shared state in AppStore as well as
 * filling its own lists.
 */
package net.fenvero.patronlegacy.booking;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import net.fenvero.patronlegacy.AppStore;

public class DateGroup {

    private Film film;
    private String date;
    private List<Booking2> standardPerformances;
    private List<Booking2> specialPerformances;

    public DateGroup(Film film, JSONObject json, AppStore store) {

        // Film and date are set before the loop because each PerformanceOption built inside it
        // reads them.
        this.film = film;
        this.date = BookingParser.optAttribute(json, "date", "");
        this.standardPerformances = new ArrayList<Booking2>();
        this.specialPerformances = new ArrayList<Booking2>();

        // A null array, when the nested key is absent, leaves both lists empty rather than
        // failing.
        JSONArray performances = BookingParser.optNestedArray(json, "performances", "performance");

        if (performances != null) {
            for (int i = 0; i < performances.length(); i++) {

                JSONObject temp = performances.optJSONObject(i);

                // Array slots that are not objects are skipped silently.
                if (temp != null) {
                    Booking2 booking = new Booking2(temp, this.film, store);
                    if (booking.getSessionName().equals("")) {
                        this.standardPerformances.add(booking);
                    } else {
                        this.specialPerformances.add(booking);

                        PerformanceOption option =
                                new PerformanceOption(booking, this.date, this.film);
                        // Requires store.specials to already hold an entry at this booking's
                        // session index.
                        store.specials.get(booking.getSessionIndex()).addPerformance(option);
                    }
                }
            }
        }
    }

    public String getDate() {
        return date;
    }

    public Film getFilm() {
        return film;
    }

    public List<Booking2> getSpecialPerformances() {
        return specialPerformances;
    }

    public List<Booking2> getStandardPerformances() {
        return standardPerformances;
    }

}
