/*
 * TextView that shows its text in the fonts/steelfish.otf asset. The Typeface is loaded into a
 * static field by the first instance and reused by every later one.
 */
package ca.raltenix.worksheets.support;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewSteelfish extends TextView {
	
	private static Typeface TYPEFACE = null;

	public TextViewSteelfish(Context context) {
		super(context);
		init();
	}

	public TextViewSteelfish(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextViewSteelfish(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		if (TYPEFACE == null) {
			TYPEFACE = Typeface.createFromAsset(getContext().getAssets(), "fonts/steelfish.otf");
		}
		
		this.setTypeface(TYPEFACE);
		
	}

}
