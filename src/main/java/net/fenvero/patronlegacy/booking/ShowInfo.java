/*
 * Holds a show's title, venue, code, subtitle, times, count limits, link and notes behind getters.
 * The class declares no constructor or setter, so fields keep Java defaults unless assigned from
 * outside.
 */
package net.fenvero.patronlegacy.booking;

public class ShowInfo {
    private String title;
    private String venueName;
    private String code;
    private String subtitle;
    private String startTime;
    private String endTime;
    /**
     * Plain ints, so an unset value reads as 0 rather than absent.
     */
    private int count;
    private int maxCount;
    private String link;
    private String notes;

    public String getTitle() {
        return title;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getNotes() {
        return notes;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getCount() {
        return count;
    }

    public String getCode() {
        return code;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getLink() {
        return link;
    }

    public String getVenueName() {
        return venueName;
    }

}
