package ca.raltenix.worksheets.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the views that draw the change between successive probe readings (layout id drawDelta).
 */
public abstract class BaseTemperatureDeltaDrawingView extends View {

	/**
	 * The three constructors mirror View's, so subclasses can be created in code or inflated from
	 * layout XML.
	 */
	public BaseTemperatureDeltaDrawingView(Context context) {
		super(context);
	}

	public BaseTemperatureDeltaDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseTemperatureDeltaDrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Adds the newest delta between two readings; null when there is none yet.
	 */
	public abstract void addDeltaValue(Double delta);

}
