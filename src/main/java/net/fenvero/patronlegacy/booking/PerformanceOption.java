package net.fenvero.patronlegacy.booking;

public class PerformanceOption {
   private Film category;
   private String label;
   private Boolean available;
   private String sortKey;

   public PerformanceOption(Booking2 booking, String sortKey, Film category){
      this.category = category;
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

   public Film getCategory() {
      return category;
   }

   public String getLabel() {
      return label;
   }
}
