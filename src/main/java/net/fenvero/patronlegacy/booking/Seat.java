/*
 * Models one seat parsed from a pipe-separated record and draws it as a positioned ImageView. Its
 * icon and colour depend on the shared seat-map status string, the selected performance's section
 * and the user's own seats. Layout is a grid: each seat sits one seat-size in from the left and
 * top edges plus its column or row times the seat size, which leaves room for the row labels and
 * the screen label built by the static helpers. Static fields are shared by all seats: seatMap,
 * the scale set by setScale, the grid extent, and the running row label and seat-number list used
 * by getSelectedSeatsText. The order of createSeatView calls matters, because sofaRight carries
 * the previous call's sofa flag into the next seat's shape and colour.
 */
package net.fenvero.patronlegacy.booking;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.ColorRes;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;

public class Seat {

    private int seatIndex;
    private String seatId;
    private int seatCharIndex;
    private String sectionId;
    private int column;
    private int row;
    private String label;
    private String seatNumber;
    private Boolean wheelchair;
    private Boolean restricted;
    private Boolean sofaMiddle;
    private Boolean available;
    private Boolean selected;
    public static int textSize=30;
    private static int seatSize=30;
    public static String seatMap="";
    public static int maxColumns;
    public static int maxRows;
    private static Boolean sofaRight=false;
    public static String rowLabel="";
    public static List<String> selectedSeats=new ArrayList<>();

    /**
     * Fields by position: 0 is both the seat id and its index into seatMap, 1 the section, 3 the
     * column, 4 the row, 5 the row label, 6 the seat number, and 7 a type code where "1" is
     * wheelchair, "2" restricted and "4" sofa. Fewer than eight fields, or a non-numeric value at
     * 0, 3 or 4, throws.
     */
    public Seat(String details, int sindex)
    {
        String[] parts=details.split("\\|");
        seatIndex=sindex;
        seatCharIndex=Integer.parseInt(parts[0]);
        seatId=parts[0];
        sectionId=parts[1];
        column=Integer.parseInt(parts[3]);
        row=Integer.parseInt(parts[4]);
        label=parts[5];
        seatNumber=parts[6];
        wheelchair=parts[7].equals("1");
        restricted=parts[7].equals("2");
        sofaMiddle=parts[7].equals("4");
        available=true;
        selected=true;
        Log.e("Split Seat", Arrays.toString(parts));
    }

    /**
     * A seat gets the sofa colour if it is a sofa seat itself or directly follows one.
     */
    private int getAvailableColorRes()
    {
        return (sofaMiddle || sofaRight ?   ColorRes.sofaavailable : ColorRes.seatavailable);
    }


    public int getColumn()
    {
        return column;
    }

    public ImageView createSeatView(Typeface mont,Context context, AppStore store)
    {
        ImageView iv=new ImageView(context);
        FrameLayout.LayoutParams frm=new FrameLayout.LayoutParams(seatSize,seatSize);
        // Example: with seatSize 30, column 2 and row 1, the seat's top-left corner is at 90, 60.
        frm.setMargins(seatSize+(column*seatSize),seatSize+(row*seatSize),0,0);
        iv.setLayoutParams(frm);
        iv.setTag(seatIndex);
        Drawable theImage;
        // '8' and '9' in the seat map mark seats blocked for social distancing
        if(seatMap.charAt(seatCharIndex)=='8' || seatMap.charAt(seatCharIndex)=='9') {
            available=false;
            iv.setPadding(5,5,5,5);
            theImage = ContextCompat.getDrawable(context, DrawableIds.ic_social_distancing);
            iv.setImageDrawable(theImage);
        }
        else
        {
            // Wheelchair seats are always drawn as unavailable, with the wheelchair icon layered
            // over a tinted seat.
            if(this.wheelchair) {
                available=false;
                Drawable seatdIcon = ContextCompat.getDrawable(context, DrawableIds.ic_seatwheelchair);
                Drawable wheelchairIcon = ContextCompat.getDrawable(context, DrawableIds.ic_wheelchairicon);
                Drawable coloredIcon=tint(seatdIcon,ContextCompat.getColor(context,ColorRes.seatwheelchair));
                LayerDrawable ld=new LayerDrawable(new Drawable[]{coloredIcon, wheelchairIcon});
                iv.setImageDrawable(ld);
            } else {
                    // Seats outside the selected performance's section are shown as taken,
                    // whatever the map says.
                    if (sectionId.equals(store.selectedPerformance.selectedGroup)) {
                        // '0' in the map means free, and restricted free seats get their own
                        // colour.
                        if (seatMap.charAt(seatCharIndex) == '0') {
                            if (restricted) {
                                theImage = tint(getSeatDrawable(context), ContextCompat.getColor(context, ColorRes.seatrestricted));
                            } else
                                theImage = tint(getSeatDrawable(context), ContextCompat.getColor(context, getAvailableColorRes()));
                            iv.setImageDrawable(theImage);
                        } else  {

                            // Any other map character means held. Seats in the user's own list are
                            // shown as chosen and recorded for the summary text, and the rest are
                            // shown as taken; rowLabel keeps the label of the first chosen seat.
                            if (ArrayUtils.indexOf(store.selectedPerformance.getMySeats(), seatId) > -1) {
                                theImage = tint(getSeatDrawable(context), ContextCompat.getColor(context, ColorRes.seatchosen));
                                iv.setImageDrawable(theImage);
                                if (rowLabel.equals(""))
                                    rowLabel = label;
                                selectedSeats.add(seatNumber);
                            } else {
                                available = false;
                                theImage = tint(getSeatDrawable(context), ContextCompat.getColor(context, ColorRes.seattaken));
                                iv.setImageDrawable(theImage);
                            }

                        }
                    }
                    else {
                        available=false;
                        theImage = tint(getSeatDrawable(context), ContextCompat.getColor(context, ColorRes.seattaken));
                        iv.setImageDrawable(theImage);
                    }

            }
        }
        // Runs for every seat, blocked ones included, so the next seat sees whether this one was a
        // sofa seat.
        sofaRight=sofaMiddle;
        return  iv;
    }

    private Drawable tint(Drawable input, int color)
    {
        // mutate() gives this drawable its own state, so the colour filter does not spread to
        // other drawables loaded from the same resource.
        Drawable mutate = input.mutate();
        mutate.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return mutate;
    }

    private Drawable getSeatDrawable(Context context)
    {
        // The sofa shape comes from this seat and the one before it. Example: seats coded 4, 4 and
        // then a plain seat give the left, middle and right pieces.
        return ContextCompat.getDrawable(context, sofaMiddle && sofaRight? DrawableIds.ic_sofamiddle_available : sofaMiddle ? DrawableIds.ic_sofaleft: sofaRight ? DrawableIds.ic_sofaright: DrawableIds.ic_seat);
    }

    public TextView createRowLabelView(Context content, Typeface mont)
    {
        TextView textView=new TextView(content);
        FrameLayout.LayoutParams frm=new FrameLayout.LayoutParams(seatSize,seatSize);
        // Placed in the left margin column at the same top offset as the seats of this row.
        frm.setMargins(0,seatSize+(row*seatSize),0,0);
        textView.setLayoutParams(frm);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(mont);
        textView.setText(label);
        textView.setTextColor(ContextCompat.getColor(content, ColorRes.textonsec));
        // Half the seat text size, with integer division: 30 gives 15.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize/2);
        return textView;
    }

    public void setSelected(Boolean selected)
    {
        this.selected=selected;
    }

    public Boolean isAvailable()
    {
        return available;
    }

    public Boolean isSelected()
    {
        return selected;
    }

    public Boolean isWheelchair()
    {
        return wheelchair;
    }

    public Boolean isRestricted()
    {
        return restricted;
    }

    public Boolean isSofaMiddle()
    {
        return sofaMiddle;
    }

    public int getRow()
    {
        return row;
    }

    public String getSeatId()
    {
        return seatId;
    }

    public static int getScreenWidth()
    {
        // Two extra seat widths plus 20 pixels of padding. Example: 10 columns at seatSize 30 give
        // 380.
        return Math.round((maxColumns+2)*seatSize+20);
    }

    public static int getScreenHeight()
    {
        // Three extra seat heights plus 20. Example: 8 rows at seatSize 30 give 290.
        return Math.round((maxRows+3)*seatSize+20);
    }

    public static TextView createScreenLabel(Context context, Typeface mont, Boolean full)
    {
        TextView textView=new TextView(context);
        FrameLayout.LayoutParams frm=new FrameLayout.LayoutParams(getScreenWidth(),seatSize);
        // Full mode pins the label to the top; otherwise its top is the height minus one seat and
        // the padding, that is (maxRows+2)*seatSize. Example: 8 rows at 30 give 240.
        if(full)
            frm.setMargins(0,0 ,0,0);
        else
            frm.setMargins(0,getScreenHeight()-seatSize-20 ,0,0);
        textView.setLayoutParams(frm);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(mont);
        textView.setTextColor(ContextCompat.getColor(context, ColorRes.pricolor));
        textView.setText(context.getResources().getString(PatronLegacyResourceIds.screen));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize-2);
        return textView;
    }

    /**
     * Builds the row word and label, then the singular or plural seat word chosen by count, then
     * the numbers joined by commas with no spaces. createSeatView only appends to selectedSeats
     * and sets rowLabel while it is empty, so the result covers every chosen seat drawn since
     * those fields were last reset.
     */
    public static String getSelectedSeatsText(Context ctx)
    {
        String row=ctx.getString(PatronLegacyResourceIds.row)+" "+rowLabel;
        row+=" "+(selectedSeats.size()>1? ctx.getString(PatronLegacyResourceIds.seats) : ctx.getString(PatronLegacyResourceIds.seat))+" ";
        for(int i=0;i<selectedSeats.size();i++)
        {
            if(i>0)
                row+=",";
            row+=selectedSeats.get(i);
        }
        return row;
    }

    /**
     * textSize keeps the raw scale for dip-based text, while seatSize is the scale times the
     * store's density, rounded, for pixel layout. Example: scale 30 at density 2.0 gives seatSize
     * 60. Call it before building views, because every position reads seatSize.
     */
    public static void setScale(int scale, AppStore store)
    {
        textSize=scale;
        seatSize=Math.round(scale*store.density);
    }
}
