/*
 * Binds ValueItem objects into a spinner, using the same single text-view layout for the closed
 * spinner and for its drop-down list. getItemPosition maps a stored value string back to its
 * position in the list.
 */
package ca.raltenix.worksheets.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.raltenix.worksheets.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<ValueItem> {
	private List<ValueItem> items;

	public SpinnerAdapter(Context context, List<ValueItem> items) {
		super(context, R.layout.spinner_textview, items);
		this.items = items;
	}
	
	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		ValueItem item = getItem(position);
		View spinnerView = view;
		if (spinnerView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			spinnerView = inflater.inflate(R.layout.spinner_textview, null);
		}
		if (item != null) {
			TextView label = (TextView)spinnerView.findViewById(R.id.value);
			label.setText(item.getName());
		}
		
		return spinnerView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getDropDownView(position, convertView, parent);
	}

	/**
	 * Linear scan that compares data with each item's value, not its display name, and returns the
	 * index of the first match. If nothing matches, the loop finishes and the result equals the
	 * list size.
	 */
	public int getItemPosition(String data) {
		int itemPosition = 0;
		for (ValueItem item : items) {
			String value = item.getValue();
			if (data.equals(value)) {
				break;
			}
			itemPosition++;
		}
		return itemPosition;
	}
}
