/*
 * Supplies the rows of the navigation drawer from a list of containers, each wrapping a drawer
 * item and its location. Each row's view type is the id of its item's drawer type, and getView
 * dispatches on it to a builder for headers, forms, sync, outstanding counts or the user row.
 * Because the list recycles only views of the same type, each builder can reuse the view it is
 * given with its own layout. Form rows show a completed mark, an outstanding count or neither, and
 * a warning icon for to-do forms ending soon that are not yet done.
 */
package ca.raltenix.worksheets.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.FormSummaryFull;
import ca.raltenix.worksheets.dto.OutstandingSummary;
import ca.raltenix.worksheets.enums.DrawerItemLocationEnum;
import ca.raltenix.worksheets.enums.DrawerItemTypeEnum;
import ca.raltenix.worksheets.enums.FormScheduleStateEnum;
import ca.raltenix.worksheets.enums.FormTypeEnum;
import ca.raltenix.worksheets.support.DrawerListItemContainer;

import java.util.List;

public class DrawerListAdapter<T extends DrawerListItemContainer> extends
		ArrayAdapter<T> {

	private Context context;
	/**
	 * The same list handed to ArrayAdapter, so positions here and in getItem refer to the same
	 * entries.
	 */
	private List<T> items;

	public DrawerListAdapter(Context context, List<T> items) {
		super(context, R.layout.drawer_item_procedure, items);
		this.context = context;
		this.items = items;
	}

	/**
	 * The list view expects every type from getItemViewType to lie between 0 and this count minus
	 * 1, so drawer type ids must stay within that range.
	 */
	@Override
	public int getViewTypeCount() {

		// Number of types = number of Enums
		return DrawerItemTypeEnum.values().length;
	}

	@Override
	public int getItemViewType(int position) {

		// Return the id of the item's drawer type
		T item = items.get(position);
		return item.getItem().getDrawerItemType().getId();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		View ret = null;

		// Maps the type id back to its enum; any type without its own case falls to getUserView.
		DrawerItemTypeEnum itemType = DrawerItemTypeEnum
				.getById(getItemViewType(position));

		switch (itemType) {
		case HEADER:
			ret = getHeaderView(position, v, parent);
			break;
		case PROCEDURE:
			ret = getProcedureView(position, v, parent);
			break;
		case SYNC:
			ret = getSyncView(position, v, parent);
			break;
		case OUTSTANDING:
			ret = getOutstandingView(position, v, parent);
			break;
		default:
			ret = getUserView(position, v, parent);
			break;
		}

		return ret;
	}

	private View getHeaderView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = vi.inflate(R.layout.drawer_item_header, parent, false);
		}

		HeaderDrawerListItem headerItem = (HeaderDrawerListItem) items.get(
				position).getItem();
		TextView headerDesc = (TextView) convertView
				.findViewById(R.id.headerDesc);
		headerDesc.setText(headerItem.getTitle());

		ImageView headerIcon = (ImageView) convertView
				.findViewById(R.id.headerIcon);
		// Three icons: plain when the header cannot collapse, otherwise collapsed or expanded by
		// its current state.
		if (headerItem.isCollapseable()) {
			if (headerItem.isCollapsed()) {
				headerIcon.setImageResource(R.drawable.header_blank_collapsed);
			} else {
				headerIcon.setImageResource(R.drawable.header_blank_expanded);
			}
		} else {
			headerIcon.setImageResource(R.drawable.header_blank);
		}

		return convertView;
	}

	private View getOutstandingView(int position, View convertView,
			ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = vi.inflate(R.layout.drawer_item_procedure, parent,
					false);
		}

		// Line title
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView outstanding = (TextView) convertView
				.findViewById(R.id.outstanding);

		OutstandingSummary item = (OutstandingSummary) items.get(position)
				.getItem();

		name.setText(item.getTitle());

		// Outstanding
		outstanding.setVisibility(View.VISIBLE);
		// Concatenating with an empty string turns the int count into text; passing an int
		// directly would be read as a string resource id.
		outstanding.setText("" + item.getOutstandingCount());

		return convertView;
	}

	public View getUserView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = vi.inflate(R.layout.drawer_item_user, parent, false);
		}

		// Only inflates the layout; no per-item data is bound for this row.
		return convertView;
	}

	public View getSyncView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = vi.inflate(R.layout.drawer_item_sync, parent, false);
		}

		return convertView;
	}

	public View getProcedureView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = vi
					.inflate(R.layout.drawer_item_procedure, parent, false);
		}

		// Line title
		TextView name = (TextView) convertView.findViewById(R.id.name);

		// Form icon
		ImageView icon = (ImageView) convertView.findViewById(R.id.procIcon);

		// Outstanding / completed indicators
		TextView outstanding = (TextView) convertView
				.findViewById(R.id.outstanding);
		TextView completed = (TextView) convertView
				.findViewById(R.id.checklistComplete);
		ImageView completedIcon = (ImageView) convertView
				.findViewById(R.id.checklistCompleteIcon);

		FormSummaryFull item = (FormSummaryFull) items.get(position).getItem();
		DrawerItemLocationEnum itemLocation = items.get(position)
				.getItemLocation();

		name.setText(item.getName());

		// Completed / Outstanding
		if (itemLocation == DrawerItemLocationEnum.TODO
				&& item.getFormScheduleStatus().getScheduleState()
						.isCurrentlyValid()
				&& item.getFormScheduleStatus().isCompletedDuringSchedule()) {

			// The completed mark appears only for to-do rows whose schedule is currently valid and
			// was completed within it. Each branch sets all three indicators because a recycled
			// view may still show another form's state.
			completed.setVisibility(View.VISIBLE);
			completedIcon.setVisibility(View.VISIBLE);

			outstanding.setVisibility(View.GONE);

		} else if (item.isInProgress()) {

			outstanding.setVisibility(View.VISIBLE);
			// In-progress rows that do not qualify as completed show the outstanding text instead.
			outstanding.setText(getOutstandingText(item));

			completed.setVisibility(View.GONE);
			completedIcon.setVisibility(View.GONE);

		} else {

			completed.setVisibility(View.GONE);
			completedIcon.setVisibility(View.GONE);

			outstanding.setVisibility(View.GONE);
		}

		// Set the background for the icon
		if (itemLocation == DrawerItemLocationEnum.TODO
				&& item.getFormScheduleStatus().getScheduleState() == FormScheduleStateEnum.ENDING_SOON
				&& !item.getFormScheduleStatus().isCompletedDuringSchedule()
				&& item.getFormTypeEnum() != FormTypeEnum.SPOT_CHECK) {

			// Warning icon for to-do forms ending soon and not yet completed; spot checks never
			// get it.
			icon.setBackgroundResource(R.drawable.proc_icon_warning);
		} else {

			// Otherwise icons alternate by position: odd rows such as 3 use proc_icon01, even rows
			// such as 4 use proc_icon02.
			switch (position % 2) {
			case 1:
				icon.setBackgroundResource(R.drawable.proc_icon01);
				break;
			default:
				icon.setBackgroundResource(R.drawable.proc_icon02);
				break;
			}
		}

		return convertView;
	}

	private CharSequence getOutstandingText(FormSummaryFull item) {

		CharSequence retValue;

		// Spot checks always show the symbol. Other forms show the count of required incomplete
		// items, so 3 gives "3", or the symbol when that count is 0 or less.
		switch (item.getFormTypeEnum()) {
		case SPOT_CHECK:
			retValue = "\u26a0";
			break;
		default:
			if (item.getRequiredIncompleteCount() > 0) {
				retValue = "" + item.getRequiredIncompleteCount();
			} else {
				retValue = "\u26a0";
			}

		}

		return retValue;
	}

	// Helper to retrieve a specific header in the drawer list
	public HeaderDrawerListItem getHeaderNamed(String headerName) {

		// Scans every row, checks only headers, and returns the first whose title equals the name;
		// null when none matches.
		HeaderDrawerListItem retValue = null;

		for (int i = 0; i < getCount(); i++) {
			DrawerItemTypeEnum itemType = DrawerItemTypeEnum
					.getById(getItemViewType(i));

			if (itemType == DrawerItemTypeEnum.HEADER) {

				HeaderDrawerListItem checkHeader = (HeaderDrawerListItem) getItem(i)
						.getItem();
				if (checkHeader.getTitle().equals(headerName)) {
					retValue = checkHeader;
					break;
				}
			}
		}

		return retValue;
	}
}
