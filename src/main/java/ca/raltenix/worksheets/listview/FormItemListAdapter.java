package ca.raltenix.worksheets.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.enums.FormItemTypeEnum;
import ca.raltenix.worksheets.service.ItemManagerService;
import ca.raltenix.worksheets.service.impl.ItemManagerServiceImpl;
import ca.raltenix.worksheets.util.FormInfoUtils;
import ca.raltenix.worksheets.util.UpdateableAdapter;

import java.util.List;

/**
 * Item list for one form; each row's view and view type come from the item manager for its item
 * type.
 */
public class FormItemListAdapter extends ArrayAdapter<FormItemSummary> implements UpdateableAdapter {

	private static final String LOG = "ProcedureItemListAdapter";

	private List<FormItemSummary> procedureItems;
	private ItemManagerService itemManagerService = ItemManagerServiceImpl.INSTANCE;

	public FormItemListAdapter(Context context, List<FormItemSummary> procedureItems) {
		super(context, R.layout.procedure_item_temperature, procedureItems);
		this.procedureItems = procedureItems;
	}

	@Override
	public int getViewTypeCount() {

		// Number of types = number of Enums
		return FormItemTypeEnum.values().length;
	}

	@Override
	public int getItemViewType(int position) {

		FormItemSummary item = procedureItems.get(position);

		// These ids must stay below getViewTypeCount for view recycling to work.
		return itemManagerService.getItemViewTypeId(item);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		FormItemSummary item = procedureItems.get(position);
		
		return itemManagerService.getListItemView(item, v, parent, position);
	}

	/**
	 * Updates every item matching the provided reading with that reading,
	 * then refreshes the list.
	 * 
	 * @param reading
	 *            The recorded item reading
	 */
	@Override
	public void refreshDataset(RecordedItemValue reading) {

		for (FormItemSummary summary : procedureItems) {
			// Several rows can share one id, and all of them receive the reading.
			if (reading.getFormItemId().equals(summary.getId())) {
				summary.updateReading(reading);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Checks all of the items and determines if there is at least one completed
	 * item and all of the others have been completed, or don't have any records
	 * already that haven't been completed.
	 * 
	 * @return true if the procedure can be marked as completed, false otherwise
	 */
	public boolean canBeCompleted() {

		boolean canComplete = true;
		int completedItems = 0;

		for (FormItemSummary summary : procedureItems) {

			// Items the manager marks as not completeable never block completion or count toward
			// it.
			if (!itemManagerService.isCompleteable(summary)) {
				continue;
			}

			// Fails on the first item that is neither completed nor free of outstanding records,
			// e.g. an item with an unfinished record.
			canComplete = canComplete && (summary.isCompleted() || !summary
					.isOutstanding());

			if (summary.isCompleted()) {
				completedItems++;
			}

			if (!canComplete) {
				break;
			}
		}

		// At least one item needs to be completed in order for the procedure
		// to be stored
		canComplete = canComplete && completedItems > 0;

		return canComplete;
	}

	/**
	 * Checks all of the items and determines if there are any outstanding items
	 * (will return false).
	 * 
	 * @return true if the procedure is fully completed, false otherwise
	 */
	public boolean isFullyComplete() {

		boolean completed = true;

		for (FormItemSummary summary : procedureItems) {
			if (!itemManagerService.isCompleteable(summary)) {
				continue;
			}

			// With no completeable items this stays true, so an empty form counts as fully
			// complete.
			completed = completed && summary.isCompleted();

			if (!completed) {
				break;
			}
		}

		return completed;
	}

	public int getIncompleteCount() {

		return FormInfoUtils.getIncompleteCount(procedureItems);
	}

	public int getNoValueCount() {
		return FormInfoUtils.getNoValueCount(procedureItems);
	}

	public int getValueCount() {
		return FormInfoUtils.getValueCount(procedureItems);
	}

	public int getFirstIncompleteIndex() {
		return FormInfoUtils.getFirstIncompleteIndex(procedureItems);
	}

}
