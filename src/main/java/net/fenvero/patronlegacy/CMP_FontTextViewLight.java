/*
 * TextView that, outside the layout editor, draws with the fonts/light.ttf asset. All three
 * constructors share the same logic: load the typeface once into a static cache, then apply it; in
 * edit mode nothing is loaded.
 */
package net.fenvero.patronlegacy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CMP_FontTextViewLight extends TextView {

	/**
	 * Loaded lazily by whichever constructor first runs outside edit mode, then reused by all
	 * later instances.
	 */
	public static Typeface lightTypeface;
	
	public CMP_FontTextViewLight(Context context) {
		super(context);
		if(!isInEditMode())
		{
            if(lightTypeface == null) {
                lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/light.ttf");
            }
			this.setTypeface(lightTypeface);
		}
	}

	public CMP_FontTextViewLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
		{
            if(lightTypeface == null) {
                lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/light.ttf");
            }
			this.setTypeface(lightTypeface);
		}
	}

	public CMP_FontTextViewLight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if(!isInEditMode())
		{
            if(lightTypeface == null) {
                lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/light.ttf");
            }
			this.setTypeface(lightTypeface);
		}
	}

}
