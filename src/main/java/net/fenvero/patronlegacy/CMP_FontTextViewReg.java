/*
 * TextView that, outside the layout editor, draws with the fonts/reg.ttf asset. The first
 * constructor to run outside edit mode loads it into a static cache, and every later instance
 * applies that same typeface.
 */
package net.fenvero.patronlegacy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CMP_FontTextViewReg extends TextView {

	/**
	 * Separate from the caches in the other font views, so this asset may be loaded once here and
	 * once more elsewhere.
	 */
	public static Typeface regTypeface;

	public CMP_FontTextViewReg(Context context) {
		super(context);
		if(!isInEditMode())
		{
            if(regTypeface == null) {
                regTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.ttf");
            }
			this.setTypeface(regTypeface);
		}
	}

	public CMP_FontTextViewReg(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
		{
            if(regTypeface == null) {
                regTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.ttf");
            }
			this.setTypeface(regTypeface);
		}
	}

	public CMP_FontTextViewReg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if(!isInEditMode())
		{
            if(regTypeface == null) {
                regTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.ttf");
            }
			this.setTypeface(regTypeface);
		}
	}

}
