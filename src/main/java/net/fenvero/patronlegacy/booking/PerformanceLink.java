/*
 * Builds a promotional link from one JSON object, records its position in the shared AppStore
 * under the codes it lists, and can render it as a home-screen cell. The constructor reads every
 * setting and registers the lookup entries at once. Performances are attached later through
 * addPerformance, which keeps them ordered, and getPerformances caps how many are exposed.
 */
package net.fenvero.patronlegacy.booking;

import static net.fenvero.patronlegacy.booking.BookingParser.optAttribute;
import static net.fenvero.patronlegacy.booking.BookingParser.optFlag;
import static net.fenvero.patronlegacy.booking.BookingParser.optInt;
import static net.fenvero.patronlegacy.booking.BookingParser.optText;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ViewIds;

public class PerformanceLink {
   private String name;
   private String description;
   private String imageUrl;
   private String priceCardDescription;
   private String moreInfoUrl;
   private String moreInfoText;
   /**
    * A value of -1, the default when the attribute is absent, means no cap; see getPerformances.
    */
   private int linkedPerformanceLimit;
   private Boolean homeScreenLink;

   private List<PerformanceOption> performances;
   public PerformanceLink(JSONObject data, AppStore store){
      name = optAttribute(data, "name", "");
      // Spaces are percent-encoded because createView appends this value to the store's image base
      // URL.
      imageUrl = optText(data, "image","").replace(" ","%20");
      description = optText(data, "description","");
      moreInfoUrl = optText(data, "moreInfoUrl","");
      moreInfoText = optText(data, "moreInfoText","");
      priceCardDescription = optText(data, "priceCardDescription","").replace("+"," ");
      linkedPerformanceLimit = optInt(data, "linkedPerformanceLimit", -1);
      homeScreenLink = optFlag(data, "homeScreenLink", false);

      performances = new ArrayList<>();

      // Register this link's position in the store under each of its listed codes
      if(optFlag(data,"linksubtitled",false)){
         // The subtitled flag takes precedence: when it is set, no code list is read and only
         // subtitledIndex is updated.
         store.subtitledIndex = store.specials.size();
      }else{

         // Only the first non-empty list among performanceType, priceCardCode and
         // linkedFeatureType is used. Each code maps to the current store.specials.size(); with 3
         // specials and performanceType "2D, 3D", both "2D" and "3D" map to 3.
         String type = readText(data, "performanceType");
         if(!type.equals("")){
            for(String s : type.split(",")){
               store.performanceTypeIndexes.put(s.trim(), store.specials.size());
            }

         }else{
            type = readText(data, "priceCardCode");
            if(!type.equals("")){
               for(String s : type.split(",")){
                  store.priceCardIndexes.put(s.trim(), store.specials.size());
               }

            }else{
               type = readText(data, "linkedFeatureType");
               if(!type.equals("")){
                  for(String s : type.split(",")){
                     store.featureTypeIndexes.put(s.trim(), store.specials.size());
                  }

               }
            }
         }
      }
   }

   /**
    * Decodes + to a space and %2C to a comma before the caller splits, so "A%2CB" yields the codes
    * A and B; a missing attribute gives an empty string.
    */
   private String readText(JSONObject data, String attr){
      return optText(data, attr, "").replace("+", " ").replace("%2C", ",");
   }

   public View createView(final Activity context, AppStore store){
      View view = null;

      // Returns null unless the link is flagged for the home screen and has both a name and a
      // target URL, so callers must handle null.
      if(homeScreenLink && !name.equals("") && !moreInfoUrl.equals("")){
         view = View.inflate(context, LayoutIds.cell_homescreenlink, null);

         ((TextView)view.findViewById(ViewIds.homeScreenLinkText)).setText(name);

         ImageView pic = (ImageView)view.findViewById(ViewIds.homeScreenLinkGlyph);
         String url = store.getSpecialImageUrl()+imageUrl;
         ImageLoader.getInstance().displayImage(url, pic);

         view.findViewById(ViewIds.homeScreenLinkHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // If buildUrl yields an empty string, the tap does nothing rather than launching a
               // view intent.
               String url = AppUtils.buildUrl(moreInfoUrl, "", true);
               if(!url.equals("")) {
                  Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                          Uri.parse(url));
                  context.startActivity(viewIntent);
               }
            }
         });
      }

      return view;
   }

   public String getDescription() {
      return description;
   }

   public void addPerformance(PerformanceOption option){
      performances.add(option);
      // The whole list is re-sorted ascending by sort key after each add. Collections.sort is
      // stable, so equal keys keep insertion order. A null sort key would throw here.
      Collections.sort(performances, new Comparator<PerformanceOption>() {
         @Override
         public int compare(PerformanceOption lhs, PerformanceOption rhs) {
            return lhs.getSortKey().compareTo(rhs.getSortKey());
         }
      });
   }

   public Boolean getHomeScreenLink() {
      return homeScreenLink;
   }

   public String getImageUrl() {
      return imageUrl;
   }

   public int getLinkedPerformanceLimit() {
      return linkedPerformanceLimit;
   }

   public String getMoreInfoText() {
      return moreInfoText;
   }

   public String getMoreInfoUrl() {
      return moreInfoUrl;
   }

   public String getName() {
      return name;
   }

   public String getPriceCardDescription() {
      return priceCardDescription;
   }

   public List<PerformanceOption> getPerformances() {
      // A negative limit means unlimited. With a limit of 2 and 5 options, only the first two by
      // sort key are returned, and a limit of 0 gives an empty list. The sublist is a view, so it
      // should not be kept across later addPerformance calls.
      if(linkedPerformanceLimit >= 0 && performances.size() > linkedPerformanceLimit){
         return performances.subList(0, linkedPerformanceLimit);
      }
      return performances;
   }
}
