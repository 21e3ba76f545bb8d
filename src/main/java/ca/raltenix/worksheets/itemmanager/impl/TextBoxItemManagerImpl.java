/*
 * Builds one free-text row of the form item list. It inflates a text-box layout, fills in the item
 * name, current reading and reading time, and attaches listeners to the input field. Gaining focus
 * tells the fragment which position is selected. Losing focus compares the typed text with the
 * stored reading and, when it differs, saves it with the current user and premise before handing
 * the new reading to the fragment. Done or next on the keyboard clears focus, so the save path
 * runs, and then asks the fragment to finish the item.
 */
package ca.raltenix.worksheets.itemmanager.impl;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.itemmanager.ItemManager;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.ProcedureLogEntryService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogEntryServiceImpl;

import org.apache.commons.lang3.StringUtils;

public class TextBoxItemManagerImpl extends BaseItemManagerImpl implements
		ItemManager {

	/**
	 * Shared service instances: the first persists answers, the second supplies the current user
	 * name and premise id stamped on each saved answer.
	 */
	private ProcedureLogEntryService procedureLogEntryService = ProcedureLogEntryServiceImpl.INSTANCE;
	private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;

	@Override
	public String getLogName() {

		return "TextBoxItemManagerImpl";
	}

	@Override
	public boolean requiresKeyboard(FormItemSummary item) {

		// Always true, so every text-box row asks for the soft keyboard.
		return true;
	}

	@Override
	public View getListItemView(final FormItemSummary item, View v,
			ViewGroup parent, final FormItemDetailListFragment fragment,
			final int position) {

		LayoutInflater vi = (LayoutInflater) fragment.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The passed-in view v is never reused here; a new layout is inflated on every call, so
		// each row gets its own listeners.
		v = vi.inflate(R.layout.procedure_item_textbox, parent, false);
		TextView name = (TextView) v.findViewById(R.id.name);
		final EditText value = (EditText) v.findViewById(R.id.value);
		TextView readingDate = (TextView) v.findViewById(R.id.reading_date);

		// Reset some items to default
		value.setOnFocusChangeListener(null);
		value.setOnEditorActionListener(null);
		value.setFocusableInTouchMode(true);
		value.setFocusable(true);

		// Set the name
		name.setText(item.getChecklistItem().getName());

		// Set the contents to listen to if this item receives the focus or
		// loses
		// it
		value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					Log.i(getLogName(), "Edit text is getting focus");
					fragment.selectedItemAtPosition(position);
				} else {

					Log.i(getLogName(), "Edit text is losing focus");

					EditText textView = (EditText) v;

					// Finish the item
					String value = textView.getText().toString();

					// StringUtils.equals treats two nulls as equal, but an empty field compared
					// with a null reading is not equal and falls through to the next check.
					if (StringUtils.equals(value, item.getReading())) {

						Log.v(getLogName(),
								"New value is empty or same as old, don't save");

					} else if (StringUtils.isEmpty(item.getReading())
							&& StringUtils.isEmpty(value)) {

						// Example: stored reading null and field text empty gives equals false,
						// but both count as empty here, so nothing is saved.
						Log.e(getLogName(), item.getName()
								+ " both values empty, don't save.");

					} else {

						// Only reached when the text really changed; the answer is stamped with
						// the current time and saved before the fragment sees the same value and
						// time.
						RecordedItemValue reading = new RecordedItemValue(item);
						reading.setValue(value);
						reading.setEntryDateMillis(System.currentTimeMillis());

						procedureLogEntryService.saveChecklistAnswer(item,
								reading.getValue(),
								reading.getEntryDateMillis(),
								applicationService.getCurrentUsername(),
								applicationService.getCurrentPremise().getId());

						fragment.finishItem(reading, false);
					}
				}
			}
		});

		// If it's selected, request focus for the text field
		if (item.isSelected()) {
			// The focus listener is already attached, so gaining focus here also reports this
			// position to the fragment.
			value.requestFocus();
		}

		// Set the value
		if (item.getReading() != null) {
			value.setText(item.getReading());
		} else {
			value.setText(null);
		}

		value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					// Clearing focus first runs the focus-loss branch above, which saves the typed
					// text; returning false leaves the default action handling in place too.
					textView.clearFocus();
					fragment.finishItem(null, true);
				}
				return false;
			}
		});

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

		// A completed form keeps its reading visible but no longer editable.
		value.setEnabled(!fragment.isCompleted());

		setViewRequired(v, item, fragment.getFormType());

		return v;
	}

	@Override
	public View getFocusView(FormItemSummary item, Activity activity,
			FormItemDetailListFragment fragment) {

		// Returns null: this manager supplies no separate focus view.
		return null;
	}

}
