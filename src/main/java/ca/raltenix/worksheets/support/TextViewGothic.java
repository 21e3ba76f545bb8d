/*
 * TextView that shows its text in bold and all caps using the fonts/tradegothic.otf asset. The
 * first instance loads the Typeface into a static field and later instances reuse it.
 */
package ca.raltenix.worksheets.support;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewGothic extends TextView {
	
	private static Typeface TYPEFACE = null;

	public TextViewGothic(Context context) {
		super(context);
		init();
	}

	public TextViewGothic(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextViewGothic(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		if (TYPEFACE == null) {
			TYPEFACE = Typeface.createFromAsset(getContext().getAssets(), "fonts/tradegothic.otf");
		}
		this.setTypeface(TYPEFACE, Typeface.BOLD);
		// All caps only changes how the text is displayed; getText still returns the original
		// case.
		this.setAllCaps(true);
	}

}
