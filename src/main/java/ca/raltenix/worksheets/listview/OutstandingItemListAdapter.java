/*
 * Renders each outstanding item as a list row with its description and the time it became
 * outstanding. Temperature items that are being chilled or heated also get a countdown. getView
 * reads the item at the requested position from the same list given to the superclass, reuses a
 * recycled row when one is offered, and fills three text views. The countdown turns red once it
 * drops below the alert threshold.
 */
package ca.raltenix.worksheets.listview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.OutstandingItemSummary;
import ca.raltenix.worksheets.enums.FormItemTypeEnum;

import java.text.SimpleDateFormat;
import java.util.List;

public class OutstandingItemListAdapter extends ArrayAdapter<OutstandingItemSummary> {
	private static final String LOG = "OutstandingItemListAdapter";
	/**
	 * Two minutes in milliseconds (2 × 60 × 1000 = 120000). Countdowns below this, including zero
	 * or overdue ones, are drawn in red.
	 */
	private static final long ALERT_REMAINING_TIME = 2 * 60 * 1000;
	
	private List<OutstandingItemSummary> outstandingItems;

    public OutstandingItemListAdapter(Context context, List<OutstandingItemSummary> items) {
        super(context, R.layout.outstanding_item, items);
        outstandingItems = items;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	OutstandingItemSummary outstandingItem = outstandingItems.get(position);
    	View row = null;
    	Long now = System.currentTimeMillis();
    	
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			row = inflater.inflate(R.layout.outstanding_item, parent, false);
		} else {
			row = convertView;
		}
		
		TextView description = (TextView)row.findViewById(R.id.description);
		TextView outstandingDate = (TextView)row.findViewById(R.id.outstanding_date);
		// formatSameDayTime prints only the time when the item became outstanding today, and the
		// medium-style date otherwise.
		outstandingDate.setText(DateUtils.formatSameDayTime(outstandingItem.getOutstandingSinceDateMillis(), now, SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT));
		SpannableStringBuilder itemDescription = outstandingItem.getDescription();
		FormItemSummary formItemSummary = outstandingItem.getFormItemSummary();
		description.setText(itemDescription);
		String remainingTime = null;
		// White is the default and is applied on every bind where a countdown shows, because a
		// recycled row may still carry red from an earlier item.
		int remainingTimeColour = getContext().getResources().getColor(R.color.white);
		if (formItemSummary != null && 
				(formItemSummary.getChecklistItem().getFormItemType() == FormItemTypeEnum.TEMPERATURE
					|| formItemSummary.getChecklistItem().getFormItemType() == FormItemTypeEnum.TEMPERATURE_POWER)
									&& formItemSummary.isBeingChilledOrHeated()) {
			long millis = formItemSummary.getChillHeatMillisRemaining();
			if (millis > 0) {
				// Only whole seconds reach formatElapsedTime. For example, 90500 ms becomes 90 s,
				// which is shown as 01:30 and drawn red because it is below 120000.
				long secondsLeft = millis / 1000;
				remainingTime = DateUtils.formatElapsedTime(secondsLeft);
			} else {
				remainingTime = "now";
			}
			if (millis < ALERT_REMAINING_TIME) {
				remainingTimeColour = getContext().getResources().getColor(android.R.color.holo_red_light);
			}
		}
		
		TextView remaining = (TextView)row.findViewById(R.id.remaining_time);
		if (remainingTime != null) {
			remaining.setText(remainingTime);
			remaining.setVisibility(View.VISIBLE);
			remaining.setTextColor(remainingTimeColour);
		} else {
			// This reset is needed because the recycled row may have shown a countdown for another
			// item. INVISIBLE keeps the space the countdown occupies.
			remaining.setVisibility(View.INVISIBLE);
		}
		
		return row;
	}



}
