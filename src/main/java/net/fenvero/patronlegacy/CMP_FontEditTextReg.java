/*
 * EditText that, outside the layout editor, draws with the fonts/reg.ttf asset. Whichever
 * constructor runs first loads the typeface into a static cache and later instances reuse it; in
 * edit mode the default typeface is kept.
 */
package net.fenvero.patronlegacy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CMP_FontEditTextReg extends EditText {

	/**
	 * Shared by every instance for the life of the process, and kept apart from the cache in
	 * CMP_FontTextViewReg even though both load the same asset file.
	 */
	public static Typeface regEditTypeface;
	
	public CMP_FontEditTextReg(Context context) {
		super(context);
		if(!isInEditMode())
		{
            if(regEditTypeface == null) {
                regEditTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.ttf");
            }
			this.setTypeface(regEditTypeface);
		}
	}

	public CMP_FontEditTextReg(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
		{
            if(regEditTypeface == null) {
                regEditTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.ttf");
            }
			this.setTypeface(regEditTypeface);
		}
	}

	public CMP_FontEditTextReg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if(!isInEditMode())
		{
            if(regEditTypeface == null) {
                regEditTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.ttf");
            }
			this.setTypeface(regEditTypeface);
		}
	}

}
