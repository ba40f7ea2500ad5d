/*
 * TextView that, outside the layout editor, draws with the fonts/admitone.ttf asset. The first
 * constructor to run loads it into a static cache and every later instance reuses that typeface;
 * in edit mode the view keeps its default.
 */
package net.fenvero.patronlegacy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CMP_FontTextViewAdmitOne extends TextView {

	/**
	 * Stays null until the first construction outside edit mode, then holds one typeface that all
	 * instances share.
	 */
	public static Typeface admitOneTypeface;
	
	public CMP_FontTextViewAdmitOne(Context context) {
		super(context);
		if(!isInEditMode())
		{
            if(admitOneTypeface == null) {
                admitOneTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/admitone.ttf");
            }
			this.setTypeface(admitOneTypeface);
		}
	}

	public CMP_FontTextViewAdmitOne(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
		{
            if(admitOneTypeface == null) {
                admitOneTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/admitone.ttf");
            }
			this.setTypeface(admitOneTypeface);
		}
	}

	public CMP_FontTextViewAdmitOne(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if(!isInEditMode())
		{
            if(admitOneTypeface == null) {
                admitOneTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/admitone.ttf");
            }
			this.setTypeface(admitOneTypeface);
		}
	}

}
