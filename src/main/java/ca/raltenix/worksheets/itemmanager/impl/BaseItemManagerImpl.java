/*
 * Supplies defaults that each item manager overrides as needed, so a subclass only has to build
 * its list row and give a log name. setViewRequired is the shared helper rows call to show or hide
 * the required marker.
 */
package ca.raltenix.worksheets.itemmanager.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.enums.FormTypeEnum;
import ca.raltenix.worksheets.itemmanager.ItemManager;

/**
 * Base implementation of the form item renderer with required methods and some default implementations
 * 
 */
public abstract class BaseItemManagerImpl implements ItemManager {
	
	@Override
	public int getItemViewTypeId(FormItemSummary formItem) {
		// Items whose types have distinct ids get distinct view types, so rows are only recycled
		// between items of the same type.
		return formItem.getItemType().getId();
	}
	
	public abstract String getLogName();
	
	@Override
	public View getDetailView(FormItemSummary formItem, Activity activity, 
			FormItemDetailListFragment formItemDetailFragment) {
		// Null means the item type has no detail page.
		return null;
	}
	
	@Override
	public View getFocusView(FormItemSummary formItem, Activity activity, 
			FormItemDetailListFragment formItemDetailFragment) {
		return null;
	}

	@Override
	public boolean requiresKeyboard(FormItemSummary formItem) {
		return false;
	}

	@Override
	public boolean isCompleteable() {
		return true;
	}

	@Override
	public void recordReading(RecordedItemValue measuredItemReading,
			FormItemDetailListFragment formItemDetailFragment) {	
	}
	
	/**
	 * Shows the required indicator for the item if the item and form type match
	 */
	protected void setViewRequired(View view, FormItemSummary formItem, FormTypeEnum formType) {
		TextView required = (TextView) view.findViewById(R.id.required);
		// Layouts without a required marker are skipped.
		if (required != null) {
			// Spot checks never show the marker. INVISIBLE rather than GONE keeps the row layout
			// the same, and both branches set visibility because rows are recycled.
			if (formItem.isRequired() && formType != FormTypeEnum.SPOT_CHECK) {
				required.setVisibility(View.VISIBLE);
			} else {
				required.setVisibility(View.INVISIBLE);
			}
		}
	}
}
