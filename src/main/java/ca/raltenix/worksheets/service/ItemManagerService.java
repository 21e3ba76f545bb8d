package ca.raltenix.worksheets.service;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;

/**
 * Data manager for the individual rows for the items in a Form
 *
 */
public interface ItemManagerService {

    /**
     * Initialise with the hosting activity
     */
    void initWithActivity(Activity activity);

    /**
     * Set the FormItemDetailListFragment reference on this helper
     */
    void registerDetailFragment(FormItemDetailListFragment fragment);

    /**
     * Get the view type for a given item
     */
    int getItemViewTypeId(final FormItemSummary formItem);

    /**
     * Get the item view for a given row of the list
     */
    View getListItemView(FormItemSummary formItem, View convertView, ViewGroup parent, int position);

    /**
     * Get a view for the given form item
     */
    View getDetailView(FormItemSummary formItem);

    /**
     * Indicates if the given form item requires a keyboard to be shown
     */
    boolean requiresKeyboard(FormItemSummary formItem);

    /**
     * Indicate if an entry for the given form item can be completed
     */
    boolean isCompleteable(FormItemSummary formItem);

    /**
     * Applies a reading, such as a probe temperature, to the item it belongs to.
     */
    void recordReading(RecordedItemValue reading);

}
