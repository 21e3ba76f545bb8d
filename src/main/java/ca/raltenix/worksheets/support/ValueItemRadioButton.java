/*
 * Radio button labelled with a ValueItem's name; it keeps the item so the chosen value can be read
 * back through getValueItem. It uses the fonts/steelfish.otf asset, loaded once into its own
 * static Typeface.
 */
package ca.raltenix.worksheets.support;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RadioButton;

import ca.raltenix.worksheets.listview.ValueItem;

public class ValueItemRadioButton extends RadioButton {
	
	private static Typeface TYPEFACE = null;
	
	private ValueItem valueItem;

	public ValueItemRadioButton(Context context, ValueItem valueItem) {
		super(context);
		init();
		this.valueItem = valueItem;
		this.setText(valueItem.getName());
	}
	
	public ValueItem getValueItem() {
		return valueItem;
	}
	
	private void init() {
		if (TYPEFACE == null) {
			TYPEFACE = Typeface.createFromAsset(getContext().getAssets(), "fonts/steelfish.otf");
		}
		
		this.setTypeface(TYPEFACE);
		
	}

}
