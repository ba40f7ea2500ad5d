/*
 * GridView that alters only measurement, replacing the height spec when the layout height is
 * wrap_content and passing any other height spec through unchanged.
 */
package net.fenvero.patronlegacy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CMP_GridView extends GridView {

	public CMP_GridView(Context context) {
		super(context);
	}

	public CMP_GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CMP_GridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * With wrap_content height, measures against a very large bound so every row is shown.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int newHeight = heightMeasureSpec;
		if(getLayoutParams().height == LayoutParams.WRAP_CONTENT)
		{
			// The size is shifted right by two because a MeasureSpec keeps its mode in the top two
			// bits, so the value fits in the size bits without disturbing the mode.
			newHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, newHeight);
	}

}
