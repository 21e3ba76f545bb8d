/*
 * Renders a checklist item as a row with its name, a radio group of answers and the date of the
 * last reading, and saves a new answer as soon as one is picked. The row is first bound from the
 * item's stored reading with the change listener detached. Only then is a listener attached that
 * saves the answer through ProcedureLogEntryService, recolors the buttons and hands the reading to
 * the fragment's finishItem. The buttons show the good background when the answer is YES and the
 * bad background for any other answer.
 */
package ca.raltenix.worksheets.itemmanager.impl;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.enums.ChecklistAnswerEnum;
import ca.raltenix.worksheets.itemmanager.ItemManager;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.ProcedureLogEntryService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogEntryServiceImpl;

public class ChecklistItemManagerImpl extends BaseItemManagerImpl implements ItemManager {
	private ProcedureLogEntryService procedureLogEntryService = ProcedureLogEntryServiceImpl.INSTANCE;
	private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
	
	@Override
	public String getLogName() {
		return "ChecklistItemManagerImpl";
	}
	
	@Override
	public View getListItemView(final FormItemSummary item, View view, ViewGroup parent, 
			final FormItemDetailListFragment formItemDetailFragment, int position) {
		LayoutInflater inflater = (LayoutInflater) formItemDetailFragment.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View viewToReturn;
		// A passed-in view is reused as it is, so every field below must be reset on each bind.
		if (view == null) {
			viewToReturn = inflater.inflate(R.layout.procedure_item_checklist, parent, false);
		} else {
			viewToReturn = view;
		}
		
		TextView name = (TextView) viewToReturn.findViewById(R.id.name);
		RadioGroup answers = (RadioGroup) viewToReturn.findViewById(R.id.answers);
		TextView readingDate = (TextView) viewToReturn.findViewById(R.id.reading_date);
		
		name.setText(item.getChecklistItem().getName());
		
		answers.setOnCheckedChangeListener(null); // clear the listener while initializing view data (or else it fires)
		// Passing -1 clears any answer left on a recycled row before the stored answer, if there
		// is one, is checked.
		answers.check(-1);
		
		int answersBackgroundResId;

		if (item.getReading() != null) {
			// The stored reading must be an integer answer id; YES gets the "good" background.
			Integer answerInt = Integer.valueOf(item.getReading());
			// A stored reading equal to YES's id gives the good background; any other answer gives
			// the bad one.
			answersBackgroundResId = getAnswerBackgroundResourceId(answerInt, ChecklistAnswerEnum.YES.getId());
			
			//check the appropriate defect option
			ChecklistAnswerEnum answer = ChecklistAnswerEnum.getById(answerInt);
			// Maps the answer id to the view id of its radio button.
			answers.check(answer.getAndroidId());
		} else {
			//not set
			answersBackgroundResId = R.drawable.segmented_control_background;
		}
		
		// The buttons are disabled once the form is completed. All buttons share one background,
		// which colors the whole control.
		for (int i = 0; i < answers.getChildCount(); i++) {
			answers.getChildAt(i).setEnabled(!formItemDetailFragment.isCompleted());
			answers.getChildAt(i).setBackgroundResource(answersBackgroundResId);
		}		
		
		if (item.getReadingDateMillis() != null) {
			readingDate.setText(DateUtils.formatDateTime(formItemDetailFragment.getActivity(), 
					item.getReadingDateMillis(), 
					DateUtils.FORMAT_SHOW_DATE | 
						DateUtils.FORMAT_SHOW_TIME | 
						DateUtils.FORMAT_SHOW_WEEKDAY | 
						DateUtils.FORMAT_ABBREV_ALL));
		} else {
			// Cleared so a recycled row does not show another item's date.
			readingDate.setText("");
		}
		
		answers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button's view id back to the answer id, which becomes the
				// reading's value.
				Integer checkedAnswerId = ChecklistAnswerEnum.getByAndroidId(checkedId).getId();
				
				RecordedItemValue reading = new RecordedItemValue(item);
				reading.setValue(checkedAnswerId.toString());
				reading.setEntryDateMillis(System.currentTimeMillis());
				
				// Saved with the entry time just taken, under the current user and the current
				// premise.
				procedureLogEntryService.saveChecklistAnswer(
						item, reading.getValue(), reading.getEntryDateMillis(), 
						applicationService.getCurrentUsername(), 
						applicationService.getCurrentPremise().getId());
				
				// update the backgrounds to the proper color
				int backgroundResId = getAnswerBackgroundResourceId(checkedAnswerId, ChecklistAnswerEnum.YES.getId());
				for (int i = 0; i < group.getChildCount(); i++) {
					group.getChildAt(i).setBackgroundResource(backgroundResId);
				}
				
				// The fragment is told only after the answer is saved and the buttons are
				// recolored.
				formItemDetailFragment.finishItem(reading, true);
			}
		});
		
		setViewRequired(viewToReturn, item, formItemDetailFragment.getFormType());
		
		return viewToReturn; 
	}
	
	/**
	 * Helper to retrieve the background resource color for the segmented control
	 */
	private int getAnswerBackgroundResourceId(int value, int desiredOutcome) {
		// Only an exact match with the desired answer counts as good.
		boolean isGood = value == desiredOutcome;
		
		int backgroundResId;
		if (isGood) {
			backgroundResId = R.drawable.segmented_control_good;
		} else {
			backgroundResId = R.drawable.segmented_control_bad;
		}
		return backgroundResId;
	}
}
