package ca.raltenix.worksheets.itemmanager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;

/**
 * Renders and records one type of form item. The list adapter picks an implementation per item
 * type.
 */
public interface ItemManager {

	/**
	 * Returns the view to use in the procedure item list
	 */
	public View getListItemView(FormItemSummary fi, View view, ViewGroup parent, 
			FormItemDetailListFragment formItemDetailFragment, int position);
	
	/**
	 * Return the view to use in the procedure item detail page
	 */
	public View getDetailView(FormItemSummary formItem, Activity activity, 
			FormItemDetailListFragment formItemDetailFragment);
	
	/**
	 * Return the view to use in the fullscreen focus mode of the procedure item layout
	 */
	public View getFocusView(FormItemSummary formItem, Activity activity, 
			FormItemDetailListFragment formItemDetailFragment);

	/**
	 * Determines whether the keyboard should be focused on this form item's type
	 */
	public boolean requiresKeyboard(FormItemSummary formItem);
	
	/**
	 * Record the complete measured item reading to the database
	 */
	public void recordReading(RecordedItemValue reading, FormItemDetailListFragment formItemDetailFragment);
	
	/**
	 * Return the item type view id to reference this form item's type when needing multiple item views
	 */
	public int getItemViewTypeId(FormItemSummary formItem);
	
	/**
	 * Returns whether focusing out of this item should show a complete indicator
	 */
	public boolean isCompleteable();
}
