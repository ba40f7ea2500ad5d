/*
 * Holds one performance for a PerformanceLink: the label and availability copied from a Booking2
 * at construction, its film, and the key PerformanceLink sorts options by.
 */
package net.fenvero.patronlegacy.booking;

public class PerformanceOption {
   private Film film;
   private String label;
   private Boolean available;
   private String sortKey;

   public PerformanceOption(Booking2 booking, String sortKey, Film film){
      this.film = film;
      label = booking.getTime();
      available = booking.getAvailable();
      this.sortKey = sortKey;
   }

   public Boolean getAvailable() {
      return available;
   }

   public String getSortKey(){
      return sortKey;
   }

   public Film getFilm() {
      return film;
   }

   public String getLabel() {
      return label;
   }
}
