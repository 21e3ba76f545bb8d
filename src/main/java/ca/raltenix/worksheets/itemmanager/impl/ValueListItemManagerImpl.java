/*
 * Renders a form item whose answer is picked from a fixed set of values. Each time the row is
 * bound, the allowed values and an optional default are parsed from the item's JSON parameters
 * into a sorted set. The row button shows the name of the value matching the stored reading, or a
 * choose prompt. Tapping it opens a radio-button dialog pre-checked with the current reading, else
 * the default. Confirming saves the chosen value with the current user and premise and passes it
 * to the fragment.
 */
package ca.raltenix.worksheets.itemmanager.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.ChecklistItemParameterSummary;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.itemmanager.ItemManager;
import ca.raltenix.worksheets.listview.ValueItem;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.ProcedureLogEntryService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogEntryServiceImpl;
import ca.raltenix.worksheets.support.ValueItemRadioButton;

import com.google.gson.Gson;

import java.util.TreeSet;

public class ValueListItemManagerImpl extends BaseItemManagerImpl implements
		ItemManager {

	private ProcedureLogEntryService procedureLogEntryService = ProcedureLogEntryServiceImpl.INSTANCE;
	private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;

	@Override
	public String getLogName() {

		return "ValueListItemManagerImpl";
	}

	@Override
	public View getListItemView(final FormItemSummary item, View v,
			ViewGroup parent, final FormItemDetailListFragment fragment,
			final int position) {

		LayoutInflater vi = (LayoutInflater) fragment.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Recycled rows are reused; every field below is set again on each call, so no data
		// carries over from another item.
		if (v == null) {
			v = vi.inflate(R.layout.procedure_item_valuelist, parent, false);
		}
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView readingDate = (TextView) v.findViewById(R.id.reading_date);
		Button selectedValue = (Button) v.findViewById(R.id.selectedValue);

		// Set the name
		name.setText(item.getChecklistItem().getName());

		// Locate all of the items and the default value
		final TreeSet<ValueItem> valueItems = new TreeSet<ValueItem>();
		// Parsed values live in a TreeSet, so they are ordered and de-duplicated by ValueItem's
		// natural ordering. The default goes through a temporary variable because the anonymous
		// listener below can only capture a final local.
		final ValueItem defaultValue;
		{

			ValueItem tempDefaultValue = null;
			for (ChecklistItemParameterSummary parameter : item
					.getChecklistItem().getParameters()) {
				// ITEM parameters carry a JSON value item in the string field and its integer
				// value separately; DEFAULT_VALUE holds only JSON. Other parameter types are
				// ignored, and with several defaults the last one wins.
				switch (parameter.getChecklistItemParameterTypeEnum()) {
				case ITEM:
					ValueItem spinnerItem = gson.fromJson(
							parameter.getStringValue(), ValueItem.class);
					spinnerItem.setIntValue(parameter.getIntValue());
					valueItems.add(spinnerItem);
					break;
				case DEFAULT_VALUE:
					tempDefaultValue = gson.fromJson(parameter.getStringValue(),
							ValueItem.class);
					break;
				}
			}
			defaultValue = tempDefaultValue;
		}

		if (item.getReading() != null) {
			// If the reading matches no known value, the lookup returns null and the button shows
			// no text.
			selectedValue
					.setText(locateCurrentDisplayValue(valueItems,
							item.getReading()));
		} else {
			selectedValue.setText(R.string.choose);
		}

		// Set the reading date
		if (item.getReadingDateMillis() != null) {
			readingDate
					.setText(DateUtils
							.formatDateTime(
									fragment.getActivity(),
									item.getReadingDateMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_WEEKDAY
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL));
		} else {
			readingDate.setText("");
		}

		selectedValue.setEnabled(!fragment.isCompleted());
		selectedValue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				View choiceView = View
						.inflate(fragment.getActivity(),
								R.layout.procedure_item_valuelist_dialog, null);
				final RadioGroup radioGroup = (RadioGroup) choiceView
						.findViewById(R.id.radioGroup);

				// Both hold radio button ids, with 0 meaning no match, and a match with the stored
				// reading wins over the default. Example: reading matches id 5 and default matches
				// id 3, so 5 is checked.
				int checkPosition = 0, defaultPosition = 0;
				for (ValueItem valueItem : valueItems) {
					ValueItemRadioButton radioButton = new ValueItemRadioButton(
							fragment.getActivity(), valueItem);
					radioButton.setTextSize(20);
					radioButton.setTextColor(fragment.getResources().getColor(
							R.color.darkText));
					radioGroup.addView(radioButton);
					if (valueItem.getValue().equals(item.getReading())) {
						checkPosition = radioButton.getId();
					}
					if (defaultValue != null
							&& valueItem.getValue().equals(defaultValue.getValue())) {
						defaultPosition = radioButton.getId();
					}
				}
				if (checkPosition > 0) {
					radioGroup.check(checkPosition);
				} else if (defaultPosition > 0) {
					radioGroup.check(defaultPosition);
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(
						fragment.getActivity());
				// Not cancelable, so the dialog closes only through its Select or Cancel buttons.
				alert.setView(choiceView)
						.setCancelable(false)
						.setPositiveButton("Select",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int id) {

										dialog.dismiss();
										ValueItemRadioButton r = (ValueItemRadioButton) radioGroup
												.findViewById(radioGroup
														.getCheckedRadioButtonId());
										// With nothing checked, the lookup finds no button and the
										// dialog closes without saving.
										if (r != null) {
											Log.v(getLogName(), "Selected = "
													+ r.getText());
											RecordedItemValue reading = new RecordedItemValue(
													item);
											reading.setValue(r.getValueItem()
													.getValue());
											reading.setEntryDateMillis(System
													.currentTimeMillis());
											procedureLogEntryService
													.saveChecklistAnswer(
															item,
															reading.getValue(),
															reading.getEntryDateMillis(),
															applicationService
																	.getCurrentUsername(),
															applicationService
																	.getCurrentPremise()
																	.getId());
											// The answer is saved first, then handed to the
											// fragment with the same value and timestamp.
											fragment.finishItem(reading, true);
										}
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int id) {

										dialog.dismiss();
									}
								}).create().show();
			}
		});

		setViewRequired(v, item, fragment.getFormType());

		return v;
	}

	/**
	 * Linear scan returning the display name of the first value equal to the reading; null when
	 * the reading is null or matches nothing.
	 */
	private String locateCurrentDisplayValue(TreeSet<ValueItem> valueItems,
			String readingValue) {

		String retValue = null;

		if (readingValue != null) {
			for (ValueItem v : valueItems) {
				if (readingValue.equals(v.getValue())) {
					retValue = v.getName();
					break;
				}
			}
		}

		return retValue;
	}

	/**
	 * One parser shared by all instances of this manager.
	 */
	private static final Gson gson = new Gson();
}
