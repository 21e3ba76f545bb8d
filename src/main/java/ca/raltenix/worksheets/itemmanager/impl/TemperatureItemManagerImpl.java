/*
 * Renders, records and acts on temperature checklist items in a worksheet list. getListItemView
 * draws a list row from the item's reading, state, action and skip reason. getDetailView builds
 * the entry panel, where a probe or a typed value feeds the shared probe interface and a skip
 * dialog can log a skipped reading. recordReading takes a finished reading, cancels the item's
 * pending alarm, asks the item for its temperature state, and then either saves the reading
 * directly or routes it through handleActionChoice, whose dialogs save on confirmation. Quick
 * chill and quick heat actions schedule an alarm broadcast that carries a ready-built remeasure
 * notification, and notifyUser then vibrates, flashes and plays a sound for the state.
 */
package ca.raltenix.worksheets.itemmanager.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dao.ActionParameterDao;
import ca.raltenix.worksheets.dao.ActionParameterDaoImpl;
import ca.raltenix.worksheets.dto.ActionParameterSummary;
import ca.raltenix.worksheets.dto.ActionSummaryFull;
import ca.raltenix.worksheets.dto.ChecklistItemParameterSummary;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.dto.TemperatureReadValueSummary;
import ca.raltenix.worksheets.dto.TemperatureState;
import ca.raltenix.worksheets.enums.ActionTypeEnum;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.enums.MeasurementSystem;
import ca.raltenix.worksheets.enums.ParameterTypeEnum;
import ca.raltenix.worksheets.enums.SkipReasonEnum;
import ca.raltenix.worksheets.itemmanager.ItemManager;
import ca.raltenix.worksheets.service.ActionService;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.ProcedureLogEntryService;
import ca.raltenix.worksheets.service.TemperatureItemReadService;
import ca.raltenix.worksheets.service.impl.ActionServiceImpl;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogEntryServiceImpl;
import ca.raltenix.worksheets.service.impl.TemperatureItemReadServiceImpl;
import ca.raltenix.worksheets.support.Notifier;
import ca.raltenix.worksheets.support.ProbeInterface;
import ca.raltenix.worksheets.support.ProbeTypeUtils;
import ca.raltenix.worksheets.support.TemperatureValueInputFilter;
import ca.raltenix.worksheets.util.Constants;
import ca.raltenix.worksheets.util.UnitConversionUtils;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TemperatureItemManagerImpl extends BaseItemManagerImpl implements ItemManager {

	/**
	 * Each service and the DAO come from their INSTANCE singletons, so all instances of this
	 * manager share the same objects.
	 */
	private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
	private ProcedureLogEntryService procedureLogEntryService = ProcedureLogEntryServiceImpl.INSTANCE;
	private TemperatureItemReadService temperatureItemReadService = TemperatureItemReadServiceImpl.INSTANCE;
	private ActionParameterDao actionParameterDao = ActionParameterDaoImpl.INSTANCE;
	private ActionService actionService = ActionServiceImpl.INSTANCE;
	
	/**
	 * Integer-only pattern with no grouping, shared by every displayed temperature. The static
	 * block switches rounding to HALF_UP because DecimalFormat defaults to HALF_EVEN, so 2.5 shows
	 * as 3 rather than 2, and -2.5 shows as -3.
	 */
	private static final DecimalFormat TEMP_FORMAT = new DecimalFormat( "###0" );
	static {
		TEMP_FORMAT.setRoundingMode( RoundingMode.HALF_UP );
	}

	@Override
	public String getLogName() {
		// Tag used by every Log call from this manager, including those inside the dialog
		// listeners.
		return "TemperatureItemManagerImpl";
	}
	
	/* (non-Javadoc)
	 * @see ca.raltenix.worksheets.itemmanager.ItemManager#getListItemView(ca.raltenix.worksheets.dto.FormItemSummary, android.view.View, android.view.ViewGroup, ca.raltenix.worksheets.activity.FormItemDetailListFragment, int)
	 */
	@Override
	public View getListItemView(FormItemSummary item, View convertView, ViewGroup parent,
			FormItemDetailListFragment fragment, int position) {

		LayoutInflater layoutInflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ProbeTypeUtils.getProbeInterface(fragment.getActivity());
		View view;
		// Inflates a new row only when the list has no recycled view to reuse. Because rows are
		// recycled, each branch below sets every visibility, text and colour it touches, so state
		// from an earlier item does not leak into this one.
		if (convertView == null) {
			view = layoutInflater.inflate(R.layout.procedure_item_temperature, parent, false);
		} else {
			view = convertView;
		}
		
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView temperature = (TextView) view.findViewById(R.id.temperature);
		TextView temperatureDeg = (TextView) view.findViewById(R.id.temperatureDeg);
		TextView readingDate = (TextView) view.findViewById(R.id.reading_date);
		ImageView temperatureStateImage = (ImageView) view.findViewById(R.id.tempState);
		TextView actionResult = (TextView) view.findViewById(R.id.actionResult);	
		TextView actionDetail = (TextView) view.findViewById(R.id.actionDetail);
		
		name.setText(item.getName());
		
		// Value
		if (item.getReading() != null) {

			// The stored reading is treated as Celsius and converted into the current user's
			// measurement system for display. The state and its action come from the item itself,
			// not from this conversion.
			MeasurementSystem measurementSystem = applicationService.getCurrentUser().getMeasurementSystem();
			float unrounded = UnitConversionUtils.convertDegreesCelsius(
					measurementSystem, Float.valueOf(item.getReading()));
			
			// COLD and HOT pass both the converted float and the raw reading to the item's
			// fudgeDisplayValueIfNecessary, and its integer result is shown. GOOD and any other
			// state round the converted value with Math.round, which rounds halves upward: 21.5
			// shows as 22 and -21.5 as -21.
			TemperatureState state = item.getTemperatureState();
			int rounded;
			
			switch (state.getState()) {
			case COLD:
				rounded = item.fudgeDisplayValueIfNecessary(unrounded, Double.valueOf(item.getReading()));
				temperatureStateImage.setImageResource(R.drawable.temp_box_blue_small);
				break;
			case HOT:
				rounded = item.fudgeDisplayValueIfNecessary(unrounded, Double.valueOf(item.getReading()));
				temperatureStateImage.setImageResource(R.drawable.temp_box_red_small);
				break;
			case GOOD:
				rounded = Math.round(
						UnitConversionUtils
							.convertDegreesCelsius(measurementSystem, Float.valueOf(item.getReading()))
						);
				temperatureStateImage.setImageResource(R.drawable.temp_box_green_small);
				break;
			default:
				rounded = Math.round(
						UnitConversionUtils
							.convertDegreesCelsius(measurementSystem, Float.valueOf(item.getReading()))
						);
				// States other than COLD, HOT and GOOD reuse the blue icon.
				temperatureStateImage.setImageResource(R.drawable.temp_box_blue_small);
				break;
			}
			// rounded is already an int, so TEMP_FORMAT only turns it into digits here and applies
			// no further rounding.
			temperature.setText(TEMP_FORMAT.format(rounded));
			temperatureDeg.setText("\u00B0" + measurementSystem.getLabel());
			temperatureStateImage.setVisibility(View.VISIBLE);
			
			if (item.getAction() != null) {
				// The tag is cleared first so a recycled row never keeps TIMED from an earlier
				// item. Only QUICK_CHILL and QUICK_HEAT set it again below.
				view.setTag(null);
				switch (item.getAction().getActionType()) {
				case DISCARD:
					actionResult.setText(item.getAction().getName());
					actionResult.setVisibility(View.VISIBLE);
					actionDetail.setVisibility(View.INVISIBLE);
					break;
				case CHOICE:
					handleChoiceResult(item, actionResult, actionDetail, fragment);
					break;
				case QUICK_CHILL:
				case QUICK_HEAT:
					view.setTag("TIMED");
					handleChillHeatResult(item, actionResult, actionDetail, fragment);
					break;
				case STIR:
				case FLIP:
				// Stir, flip and remeasure rows always show an immediate red remeasure prompt.
				// Unlike the chill and heat rows, they have no countdown.
				case REMEASURE:
					actionResult.setText(item.getAction().getName());
					actionResult.setVisibility(View.VISIBLE);
					actionDetail.setVisibility(View.VISIBLE);
					actionDetail.setText("Remeasure now");
					actionDetail.setTextColor(fragment.getResources().getColor(android.R.color.holo_red_light));
					break;
				// Any other action type hides both the action name and the detail.
				default:
					actionResult.setVisibility(View.INVISIBLE);
					actionDetail.setVisibility(View.INVISIBLE);
					break;
				}
			}
			else {
				actionResult.setVisibility(View.INVISIBLE);
				actionDetail.setVisibility(View.INVISIBLE);
			}
		}
		else {
			temperature.setText("");
			temperatureDeg.setText("");
			// Without a reading, every value field is cleared and hidden, and any action on the
			// item is ignored.
			temperatureStateImage.setVisibility(View.INVISIBLE);
			actionResult.setVisibility(View.INVISIBLE);
			actionDetail.setVisibility(View.INVISIBLE);
		}
		
		// The skip reason is applied after the reading branch, so it overrides any value, state
		// icon and action shown above. The row then shows the no-entry icon and the reason text in
		// red.
		if (item.getSkipReason() != null) {
			temperatureStateImage.setImageResource(R.drawable.do_not_enter);
			temperatureStateImage.setVisibility(View.VISIBLE);
			temperature.setText("");
			temperatureDeg.setText("");
			actionResult.setVisibility(View.VISIBLE);
			actionResult.setText(fragment.getResources().getString(item.getSkipReason().getDescriptionStringResource()));
			actionResult.setTextColor(fragment.getResources().getColor(android.R.color.holo_red_light));
			actionDetail.setVisibility(View.INVISIBLE);
		}
		else {
			// Reset any previous error colour used on the item.
			actionResult.setTextColor(fragment.getResources().getColor(R.color.darkText));
		}
		
		// A reading without a timestamp clears the date so that a recycled row shows none.
		// Otherwise the date, time and weekday are shown in abbreviated form.
		if (item.getReadingDateMillis() != null) {
			readingDate.setText(DateUtils.formatDateTime(
					fragment.getActivity(), item.getReadingDateMillis(),
					DateUtils.FORMAT_SHOW_DATE | 
					DateUtils.FORMAT_SHOW_TIME | 
					DateUtils.FORMAT_SHOW_WEEKDAY | 
					DateUtils.FORMAT_ABBREV_ALL));
		}
		else {
			readingDate.setText("");
		}

		// Background colour
		if (item.isSelected()) {
			// The selected row gets the shadow background. Unselected rows are dimmed to half
			// opacity only while the fragment is showing a detail view.
			view.setBackgroundResource(R.drawable.shadow);
			view.setAlpha(1);
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
			if (fragment.isShowingDetailView()) {
				view.setAlpha(0.5f);
			} else {
				view.setAlpha(1);
			}
		}
		
		// Last step: applies the base class's required-field marking for the fragment's form type.
		setViewRequired(view, item, fragment.getFormType());
		
		return view;
	}

	/**
	 * Shows the action name and, when an answer was picked in the choice dialog, that answer's
	 * text as the detail. Without a selected parameter the detail is hidden. When there is no
	 * action, the name field's visibility is left unchanged.
	 */
	public void handleChoiceResult(FormItemSummary item,
			TextView actionResult, TextView actionDetail,
			FormItemDetailListFragment fragment) {
		if (item.getAction() != null) {
			actionResult.setText(item.getAction().getName());
			actionResult.setVisibility(View.VISIBLE);
		}
		if (item.getSelectedParameter() != null) {
			actionDetail.setText(item.getSelectedParameter().getValue());
			actionDetail.setVisibility(View.VISIBLE);
		} else {
			actionDetail.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The action name field is made visible even when the item has no action, in which case it
	 * keeps whatever text it already had. While the item is being chilled or heated, the detail
	 * counts down the remaining time; once no time is left, it becomes a red remeasure prompt.
	 */
	public void handleChillHeatResult(FormItemSummary item,
			TextView actionResult, TextView actionDetail,
			FormItemDetailListFragment fragment) {
		if (item.getAction() != null) {
			actionResult.setText(item.getAction().getName());
		}
		actionResult.setVisibility(View.VISIBLE);
		
		if (item.isBeingChilledOrHeated()) {
			actionDetail.setVisibility(View.VISIBLE);
			// Display the remaining chill/heat time
			long remaining = item.getChillHeatMillisRemaining();
			if (remaining > 0) {
				// Milliseconds are converted to whole seconds for formatElapsedTime, so 125000 ms
				// remaining displays as 02:05.
				actionDetail.setText(DateUtils.formatElapsedTime(remaining / 1000));
				actionDetail.setTextColor(fragment.getResources().getColor(R.color.darkText));
			} else {
				actionDetail.setText("Remeasure now");
				actionDetail.setTextColor(fragment.getResources().getColor(android.R.color.holo_red_light));
			}
		} else {
			actionDetail.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void recordReading(RecordedItemValue reading, FormItemDetailListFragment fragment) {
		// Order matters here. The reading is finalized before its value is read, and the item's
		// pending alarm is cancelled before the new state is judged. notifyUser runs last,
		// whichever branch is taken.
		ProbeInterface probeInterface = ProbeTypeUtils.getProbeInterface(fragment.getActivity());
		
		reading.finalizeReading();
		
		// Double.valueOf throws NumberFormatException if the finalized value is not a number.
		Double value = Double.valueOf(reading.getValue());
		
		FormItemSummary formItem = reading.getFormItem();
		
		// Cancel any existing notification
		cancelExistingNotification(fragment, formItem);

		// Check the state to see if we need to handle an action.
		TemperatureState temperatureState = formItem.checkTemperatureState(value);

		// When the state carries an action, nothing is saved here; saving, resetting the probe and
		// finishing the item happen inside handleActionChoice or its dialog callbacks. Otherwise
		// the reading is saved with no action, parameter, skip reason or note. Any earlier skip
		// reason and action are cleared from the item, and finishItem receives true as its second
		// argument.
		if (temperatureState.getAction() != null) {
			// Handle any actions
			handleActionChoice(temperatureState.getAction(), reading, fragment);
		} else {
			// No action necessary, save the temperature reading via service
			formItem.updateSkipReason(null);
			procedureLogEntryService.saveTemperatureReading(
					reading.getFormItem(), value, null, null, null, null, reading.getSource(), reading.getEntryDateMillis(),
					applicationService.getCurrentUsername(), applicationService.getCurrentPremise().getId()
					);
			formItem.updateAction(null, null);
			probeInterface.resetReadings();
			fragment.finishItem(reading, true);
		}

		// Runs in both branches, so the feedback appears while an action dialog may still be open,
		// because showing an Android dialog does not block this call.
		notifyUser(temperatureState, fragment);
		
	}
	
	/**
	 * Don't forget to reset the probe readings after taking the action selected.
	 *
	 * @param causeAction - Action to take
	 * @param reading - reading of this item that triggered this action
	 * @param fragment - activity fragment
	 */
	private void handleActionChoice(ActionSummaryFull causeAction, RecordedItemValue reading, final FormItemDetailListFragment fragment) {

		// DISCARD, STIR, FLIP and REMEASURE only show a confirmation dialog and leave all saving
		// to its button. QUICK_CHILL and QUICK_HEAT save at once and schedule the alarm. CHOICE
		// asks a question whose answer may link to another action.
		Double value = Double.valueOf(reading.getValue());
		
		final FormItemSummary formItem = reading.getFormItem();
		final ProbeInterface probeInterface = ProbeTypeUtils.getProbeInterface(fragment.getActivity());

		switch (causeAction.getActionType()) {

		case DISCARD:
			// Each dialog case reads an optional message parameter from the action. It falls back
			// to a built-in sentence naming the item when the parameter is absent or has no value.
			ActionParameterSummary messageParam = causeAction.getParameterValue("message");
			String message = messageParam == null ? null : messageParam.getValue();
			if (message == null) {
				message = formItem.getName() + " is too far out of range and needs to be discarded.";
			}
			displayActionResultDialog(formItem, fragment, causeAction, value, reading, "Discard " + formItem.getName(), message, "Discard");
			break;

		case STIR:
			messageParam = causeAction.getParameterValue("message");
			message = messageParam == null ? null : messageParam.getValue();
			if (message == null) {
				message = "Stir " + formItem.getName() + " and remeasure temperature.";
			}
			displayActionResultDialog(formItem, fragment, causeAction, value, reading, "Stir " + formItem.getName(), message, "Stir");
			break;

		case FLIP:
			messageParam = causeAction.getParameterValue("message");
			message = messageParam == null ? null : messageParam.getValue();
			if (message == null) {
				message = "Flip " + formItem.getName() + " and remeasure temperature.";
			}
			displayActionResultDialog(formItem, fragment, causeAction, value, reading, "Flip " + formItem.getName(), message, "Flip");
			break;

		case REMEASURE:
			messageParam = causeAction.getParameterValue("message");
			message = messageParam == null ? null : messageParam.getValue();
			if (message == null) {
				message = "Remeasure temperature for " + formItem.getName();
			}
			displayActionResultDialog(formItem, fragment, causeAction, value, reading, "Remeasure " + formItem.getName(), message, "Remeasure");
			break;

		case QUICK_CHILL:
			// Chill and heat skip any dialog: the reading is saved with the action id straight
			// away.
			procedureLogEntryService.saveTemperatureReading(
					reading.getFormItem(), value, causeAction.getId(), null, null, null, reading.getSource(), reading.getEntryDateMillis(),
					applicationService.getCurrentUsername(), applicationService.getCurrentPremise().getId()
					);
			probeInterface.resetReadings();
			formItem.updateAction(causeAction, null);
			// finishItem is told whether to proceed by the action type. The alarm is scheduled
			// only after updateAction has attached this action to the item, because
			// prepareNotification then reads the delay from the item.
			fragment.finishItem(reading, causeAction.getActionType().isProceedToNext());
			// Set an alarm to notify the user after the chill period is over.
			prepareNotification(fragment, formItem);
			break;

		case QUICK_HEAT:
			procedureLogEntryService.saveTemperatureReading(
					reading.getFormItem(), value, causeAction.getId(), null, null, null, reading.getSource(), reading.getEntryDateMillis(), 
					applicationService.getCurrentUsername(), applicationService.getCurrentPremise().getId()
					);
			probeInterface.resetReadings();
			formItem.updateAction(causeAction, null);
			fragment.finishItem(reading, causeAction.getActionType().isProceedToNext());
			// Set an alarm to notify the user after the heat period is over.
			prepareNotification(fragment, formItem);
			break;

		case CHOICE:
			// The choice dialog is themed and builds one radio button per answers parameter. Each
			// button is tagged with the parameter's id so the chosen answer can be reloaded from
			// the DAO on confirmation.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(fragment.getActivity(), R.style.CustomDialogTheme));
			View actionChoiceView = View.inflate(fragment.getActivity(), R.layout.action_choice_dialog, null);
			final RadioGroup actionGroup = (RadioGroup) actionChoiceView.findViewById(R.id.actionChoice);

			for (ActionParameterSummary param: causeAction.getParameterValues("answers")) {
				RadioButton radioButton = new RadioButton(fragment.getActivity());
				radioButton.setTag(param.getId());
				radioButton.setText(param.getValue());
				actionGroup.addView(radioButton);
			}
			
			// When the question parameter is present and has a value, it replaces the layout's
			// title text.
			ActionParameterSummary question = causeAction.getParameterValue("question");
			if (question != null && question.getValue() != null) {
				TextView title = (TextView)actionChoiceView.findViewById(R.id.title);
				title.setText(question.getValue());
			}
			
			// The dialog is not cancelable and has a single button, so the only way out is to pick
			// an answer and press Take Action.
			final AlertDialog choiceDialog = builder.setView(actionChoiceView)
					.setCancelable(false)
					.setPositiveButton("Take Action",
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// When nothing is checked, getCheckedRadioButtonId returns -1 and
							// findViewById then yields null. In that case no parameter or linked
							// action is used, and the original action applies with its type's
							// description as the note.
							RadioButton radioButton = (RadioButton) actionGroup.findViewById(actionGroup.getCheckedRadioButtonId());
							ActionSummaryFull resultAction = null;
							ActionParameterSummary selectedParameter = null;
							String saveNote = null;
							if(radioButton != null) {
								Log.v(getLogName(), "Selected = " + radioButton.getText());
								Long selectedParamId = (Long)radioButton.getTag();
								selectedParameter = actionParameterDao.find(selectedParamId);
								// If the chosen answer links to another action, that action's
								// summary is fetched by id and becomes the result. Either way, the
								// answer's text becomes the note.
								if (selectedParameter.getLinkActionId() != null) {
									resultAction = actionService.fetchSummary(selectedParameter.getLinkActionId());
								}
								saveNote = selectedParameter.getValue();
							}
							
							// If we haven't got a result action, use this action.
							if (resultAction == null) {
								resultAction = causeAction;
							}
							ActionTypeEnum actionType = resultAction.getActionType();
							
							// Make sure we get saved with a note.
							if (saveNote == null) {
								saveNote = fragment.getResources().getString(actionType.getDescriptionStringResource());
							}
							
							// Whenever the result is a CHOICE action, this dialog closes and
							// handleActionChoice runs again for that action, showing its question.
							// Nothing is saved on that pass.
							if (actionType == ActionTypeEnum.CHOICE) {
								dialog.dismiss();
								handleActionChoice(resultAction, reading, fragment);
							} else {
								// Take the action
								Long selectedParameterId = selectedParameter != null ? selectedParameter.getId() : null;
								procedureLogEntryService.saveTemperatureReading(
										reading.getFormItem(), value, resultAction.getId(), selectedParameterId, null, saveNote, 
										reading.getSource(), reading.getEntryDateMillis(),
										applicationService.getCurrentUsername(), applicationService.getCurrentPremise().getId()
										);
								probeInterface.resetReadings();
								formItem.updateAction(resultAction, selectedParameter);
								fragment.finishItem(reading, actionType.isProceedToNext());
								if (actionType == ActionTypeEnum.QUICK_CHILL || actionType == ActionTypeEnum.QUICK_HEAT) {
									// Set an alarm to notify the user after the chill or heat period is over.
									prepareNotification(fragment, formItem);
								}
							}

						}
					}).create();
			
			// Display the popup
			choiceDialog.show();
			// getButton returns null until the dialog is shown, so the button is disabled only
			// after show(). It stays disabled until the first radio selection enables it below.
			choiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

			// Enable the positive button when the user selects a value
			actionGroup.setOnCheckedChangeListener(
					new RadioGroup.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							choiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						}

					});

			break;
		default:
			// Other action types are only logged: nothing is saved, the probe is not reset and
			// finishItem is not called.
			Log.i(getLogName(), "Unknown action [" + causeAction.getName() + ", " + causeAction.getActionType() + "] on item [" + formItem.getName() + "]");
		}
	}

	/**
	 * Shows a non-cancelable, single-button dialog. The reading is saved with the causing action's
	 * id only when the button is pressed. The probe is then reset, the action is attached to the
	 * item, and finishItem is told by the action type whether to proceed.
	 */
	private void displayActionResultDialog(final FormItemSummary formItem, final FormItemDetailListFragment fragment, 
			final ActionSummaryFull causeAction, final Double value, final RecordedItemValue reading, String dialogTitle, String message, String buttonTitle) {
		final ProbeInterface probeInterface = ProbeTypeUtils.getProbeInterface(fragment.getActivity());
		// Uses the activity's default theme, unlike the choice and skip dialogs, which wrap
		// CustomDialogTheme.
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder
		.setTitle(dialogTitle)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(buttonTitle,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) {
				procedureLogEntryService.saveTemperatureReading(
						reading.getFormItem(), value, causeAction.getId(), null, null, null, reading.getSource(), reading.getEntryDateMillis(),
						applicationService.getCurrentUsername(), applicationService.getCurrentPremise().getId()
						);
				probeInterface.resetReadings();
				formItem.updateAction(causeAction, null);
				fragment.finishItem(reading, causeAction.getActionType().isProceedToNext());
				dialog.dismiss();
			}
		})
		.create()
		.show();
	}

	/**
	 * The item id, narrowed to int, serves both as the notification id and as the PendingIntent
	 * request code, matching what prepareNotification uses.
	 */
	private void cancelExistingNotification(Fragment fragment, final FormItemSummary formItem) {
		Log.d(getLogName(), "Cancelling notification for form item with id [" + formItem.getId() + "]");
		NotificationManager nm = (NotificationManager) fragment.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(formItem.getId().intValue());
		// The alarm that would post it is cancelled too, with its PendingIntent, so the next
		// prepareNotification makes a new one carrying its own notification.
		AlarmManager am = (AlarmManager) fragment.getActivity().getSystemService(Context.ALARM_SERVICE);
		// An Intent without extras still matches the alarm's PendingIntent, because PendingIntent
		// matching compares the component and request code but ignores extras.
		PendingIntent pending = PendingIntent.getBroadcast(fragment.getActivity(), formItem.getId().intValue(), new Intent(fragment.getActivity(), Notifier.class), 0);
		am.cancel(pending);
		pending.cancel();
	}

	/**
	 * Builds the whole notification now and places it, with the item id, in the alarm Intent
	 * addressed to Notifier, so the notification is already built when the broadcast arrives.
	 */
	private void prepareNotification(Fragment fragment, final FormItemSummary formItem) {
		Log.d(getLogName(), "Preparing notification for form item with id [" + formItem.getId() + "]");
        int id = formItem.getId().intValue();

        // Create an intent for the app to be opened when the notification is clicked
        Intent resultIntent = new Intent(fragment.getActivity(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every item's notification shares one
        // content PendingIntent, which opens MainActivity.
        PendingIntent resultPending = PendingIntent.getActivity(fragment.getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Ensure the notification timer will not be off due to lowered volume levels
        AudioManager audioManager = (AudioManager)MainActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Flags value 0 changes the notification volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);

        // The alarm's notification sound is addressed by its raw resource id in an
        // android.resource URI.
        Uri sound = Uri.parse("android.resource://" + fragment.getActivity().getApplicationContext().getPackageName() + "/" + R.raw.notification);
        // Create the notification so it is all ready to rock
        Notification notification = new Notification.Builder(fragment.getActivity())
	        .setSmallIcon(R.drawable.probe_green)
	        .setLargeIcon(BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_launcher))
	        .setContentTitle("Time to Remeasure " + formItem.getName())
	        .setContentText(formItem.getName() + " is ready.")
	        .setPriority(Notification.PRIORITY_MAX)
			// custom sound, default vibrate and white lights
	        .setSound(sound)
	        .setDefaults(Notification.DEFAULT_VIBRATE)
			.setLights(Color.WHITE, 500, 500)
	        .setContentIntent(resultPending)
	        .build();
        
        // Register an alarm to turn on the notification
		AlarmManager am = (AlarmManager)fragment.getActivity().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(fragment.getActivity(), Notifier.class);
		// The NOTIFICATION_ID and NOTIFICATION extras carry the id and the ready-built
		// notification to the receiver.
		intent.putExtra(Constants.NOTIFICATION_ID, id);
		intent.putExtra(Constants.NOTIFICATION, notification);
		// Uses the same request code that cancelExistingNotification uses, so one item has at most
		// one matching alarm PendingIntent at a time.
		PendingIntent pending = PendingIntent.getBroadcast(fragment.getActivity(), id, intent, 0);
		// RTC_WAKEUP fires at a wall-clock time and wakes the device. With 600000 ms remaining,
		// the alarm goes off ten minutes from now; a remaining time of zero or less fires it right
		// away.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + formItem.getChillHeatMillisRemaining(), pending);
	}

	@Override
	public View getDetailView(final FormItemSummary item, final Activity activity, final FormItemDetailListFragment fragment) {
		// Builds the entry panel for one item: a title, optional reading history, a skip button,
		// and either probe instructions or a manual entry field, depending on the probe connection
		// and the item's parameters. Readings entered here are not saved directly; they go to the
		// probe interface, and only the skip dialog saves.
		final ProbeInterface probeInterface = ProbeTypeUtils.getProbeInterface(fragment.getActivity());
		View temperatureView = View.inflate(activity, R.layout.temperature_dialog,null);
		TextView title = (TextView)temperatureView.findViewById(R.id.title);
		title.setText(item.getName());

		TextView instructions = (TextView) temperatureView.findViewById(R.id.probeInstructionsText);
		EditText manualReading = (EditText) temperatureView.findViewById(R.id.manualTemp);
		View probeLayout = temperatureView.findViewById(R.id.probeTempLayout);
		View hiddenTempLayout = temperatureView.findViewById(R.id.hiddenTempLayout);

		Button skipButton  = (Button)temperatureView.findViewById(R.id.skipTemperature);
		LinearLayout previousTempsContainer = (LinearLayout) temperatureView.findViewById(R.id.previousTempsContainer);

		// Check preferences to see if we should show the previous temperatures or not.
		boolean showPreviousTemps = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("kbfsm_show_temp_history",true);

		// filter manualReading through the temperature value filter and uppercase everything
		ArrayList<InputFilter> curInputFilters = new ArrayList<InputFilter>(Arrays.asList(manualReading.getFilters()));
        // Inserting at positions 0 and 1 puts the temperature filter and upper-casing ahead of any
        // filters from the layout, which still run afterwards in their original order.
        curInputFilters.add(0, new TemperatureValueInputFilter());
        curInputFilters.add(1, new InputFilter.AllCaps());
        InputFilter[] newInputFilters = curInputFilters.toArray(new InputFilter[curInputFilters.size()]);
        manualReading.setFilters(newInputFilters);

        // The history preference defaults to true when it was never set, so previous readings are
        // shown unless the user turns them off.
        if (showPreviousTemps) {
			loadPreviousTemps(previousTempsContainer, item, activity);
		} else {
			previousTempsContainer.setVisibility(View.GONE);
		}
        
        skipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marks the probe interface as skipping while the dialog is open. Both dialog
				// buttons clear the flag again.
				probeInterface.setSkippingTemperature(true);
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogTheme));
				final View skipReasonView = View.inflate(activity, R.layout.skip_choice_dialog, null);
				final RadioGroup skipReasonGroup = (RadioGroup) skipReasonView.findViewById(R.id.skipChoice);
				
				// Adds one radio button per SkipReasonEnum constant, in declaration order, each
				// tagged with the constant itself.
				for (SkipReasonEnum skipReason: SkipReasonEnum.values()) {
					RadioButton radioButton = new RadioButton(fragment.getActivity());
					radioButton.setTag(skipReason);
					radioButton.setText(fragment.getResources().getString(skipReason.getDescriptionStringResource()));
					skipReasonGroup.addView(radioButton);
				}
				
				final AlertDialog choiceDialog = builder.setView(skipReasonView)
				.setCancelable(false)
				.setNegativeButton("Don't Skip", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						probeInterface.setSkippingTemperature(false);
						dialog.dismiss();
					}
				})
				.setPositiveButton("Skip",
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id) {
						RadioButton radioButton = (RadioButton) skipReasonGroup.findViewById(skipReasonGroup.getCheckedRadioButtonId());
						EditText noteField = (EditText) skipReasonView.findViewById(R.id.note);
						// A blank or whitespace-only note is stored as null rather than as empty
						// text.
						String note = noteField.getText() == null ? null : noteField.getText().toString();
						if (StringUtils.isBlank(note)) {
							note = null;
						}
						// Without a checked reason nothing is saved, and the dialog simply closes.
						if(radioButton != null) {
							SkipReasonEnum skipReason = (SkipReasonEnum)radioButton.getTag();
							Log.v(getLogName(), "Selected = " + radioButton.getText() + ", enum = " + skipReason);
							// Save the temperature skip reason
							procedureLogEntryService.saveTemperatureReading(
									item, null, null, null, skipReason.toString(), note, ChecklistEntrySourceEnum.DEFAULT, System.currentTimeMillis(),
									applicationService.getCurrentUsername(), applicationService.getCurrentPremise().getId());
							// The skip is saved with no temperature, action or parameter, with the
							// reason's enum name, the DEFAULT source and the current time. The
							// item then records the skip and drops its action, and finishItem
							// receives no reading.
							item.updateSkipReason(skipReason);
							item.updateAction(null, null);
							probeInterface.resetReadings();
							fragment.finishItem(null, true);
						}
						probeInterface.setSkippingTemperature(false);
						dialog.dismiss();
					}
				})
				.create();
				choiceDialog.show();
				choiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

				// Enable the positive button when the user selects a value
				skipReasonGroup.setOnCheckedChangeListener(
						new RadioGroup.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(RadioGroup group, int checkedId) {
								choiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
							}

						});
				
			}
		});

		// The probe path is used only when a probe is connected and the item does not turn the
		// probe off through its ALLOW_PROBE parameter. hideTemp then chooses between the live
		// reading layout and the hidden one.
		if (probeInterface.isConnected() && allowProbe(item)) {
			instructions.setText(probeInterface.getInstructionsResourceId());
			manualReading.setVisibility(View.GONE);
			if (hideTemp(item)) {
				probeLayout.setVisibility(View.GONE);
				hiddenTempLayout.setVisibility(View.VISIBLE);
			} else {
				hiddenTempLayout.setVisibility(View.GONE);
				probeLayout.setVisibility(View.VISIBLE);
			}
			// Clears any focus listener, so the hidden manual field sends nothing.
			manualReading.setOnFocusChangeListener(null);
		} else {
			instructions.setText(R.string.probeNotAvailableInstructions);
			probeLayout.setVisibility(View.GONE);
			manualReading.setVisibility(View.VISIBLE);
			// Captured once for both listeners, so a change of measurement system after the panel
			// is built does not affect this panel.
			final MeasurementSystem measurementSystem = applicationService.getCurrentUser().getMeasurementSystem();
			manualReading.setHint("\u00B0" + measurementSystem.getLabel());
			manualReading.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					TextView textView = (TextView)v;
					String value = textView.getText().toString();
					// The text is parsed only when focus leaves a non-empty field. Text that Float
					// cannot parse is logged and ignored.
					if(!StringUtils.isEmpty(value) && !hasFocus)
					{
						try {
							Float temperature = Float.valueOf(value);
							// Manual entries are typed in the user's measurement system; Fahrenheit
							// is converted to Celsius before reaching the probe interface.
							if (measurementSystem != MeasurementSystem.METRIC) {
								temperature = UnitConversionUtils.convertFahrenheitToCelsiusAndRound(temperature);
							}
							probeInterface.onManualTempReading(temperature.toString());
						}
						catch(NumberFormatException e) {
							Log.w(getLogName(), "User entered something that was not a number: " + value);
						}
					}
				}

			});
			manualReading.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
					// Done and Next both submit. Returning false leaves the keyboard's default
					// handling of the action in place.
					if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
					{
						final String value = v.getText().toString();
						Log.v("done", "Manual entry done, value = [" + value + "]");
						if(!StringUtils.isEmpty(value))
						{
							try {
								Float temperature = Float.valueOf(value);
								if (measurementSystem != MeasurementSystem.METRIC) {
									temperature = UnitConversionUtils.convertFahrenheitToCelsiusAndRound(temperature);
								}
								probeInterface.onManualTempReading(temperature.toString());
							}
							catch(NumberFormatException e) {
								Log.w(getLogName(), "User entered something that was not a number: " + value);
							}
						}
					}
					return false;
				}

			});
		}

		return temperatureView;
	}
	
	/**
	 * Adds one row per stored reading of this item in this procedure log. Each row is freshly
	 * inflated, so the padding adjustments below always start from the layout's values.
	 */
	private void loadPreviousTemps(LinearLayout previousTempsContainer, FormItemSummary item, Activity activity) {
		List<TemperatureReadValueSummary> previousValues = temperatureItemReadService.fetchReadValues(item.getTemperatureItemId(), item.getProcedureLogId());
		// remove the first one, it'll be the current one
		if (!previousValues.isEmpty()) {
			previousValues.remove(0);
		}
		// A single now value makes all rows format relative to the same instant. formatSameDayTime
		// shows only the time for readings from today and only the date otherwise.
		long nowMillis = System.currentTimeMillis();
		MeasurementSystem measurementSystem = applicationService.getCurrentUser().getMeasurementSystem();
		for (TemperatureReadValueSummary previousValue : previousValues) {
			// Inflate R.layout.previous_temperatures and set the values retrieved.
			View previousTempView = View.inflate(activity, R.layout.previous_temperatures, null);
			// Add the view to our LinearLayout (previousTempsContainer)
			previousTempsContainer.addView(previousTempView);
			if (previousValue.getTemperature() == null) {
				// This was a skipped temperature
				ImageView temperatureStateImage = (ImageView) previousTempView.findViewById(R.id.previousTempReadingState);
				temperatureStateImage.setImageResource(R.drawable.do_not_enter);
				TextView previousTempReadingDate = (TextView) previousTempView.findViewById(R.id.previousTempReadingDate);
				previousTempReadingDate.setText(DateUtils.formatSameDayTime(previousValue.getReadingDateMillis(), nowMillis, DateFormat.MEDIUM, DateFormat.SHORT));
			} else {
				TextView previousTempText = (TextView) previousTempView.findViewById(R.id.previousTempReading);
				Double displayValue = previousValue.getTemperature().doubleValue();
				// Stored values are Celsius and are converted for display. TEMP_FORMAT rounds the
				// double HALF_UP here, so 9.5 appears as 10.
				displayValue = (double) UnitConversionUtils.convertDegreesCelsius(measurementSystem, displayValue.floatValue());
				previousTempText.setText(TEMP_FORMAT.format(displayValue));
				TextView previousTempDeg = (TextView) previousTempView.findViewById(R.id.previousTempReadingDeg);
				previousTempDeg.setText("\u00B0" + measurementSystem.getLabel());
				// Padding is in pixels. The degree label moves 20 left for values from 0 up to 10
				// and 10 right for values of 100 and above, compared on the unrounded value; all
				// other values keep the layout padding.
				if (displayValue < 10 && displayValue >= 0) {
					// single digit
					previousTempDeg.setPadding(
						previousTempDeg.getPaddingLeft() - 20, 
						previousTempDeg.getPaddingTop(), 
						previousTempDeg.getPaddingRight(), 
						previousTempDeg.getPaddingBottom());
				} else if (displayValue >= 100) {
					// 3 digits
					previousTempDeg.setPadding(
						previousTempDeg.getPaddingLeft() + 10, 
						previousTempDeg.getPaddingTop(), 
						previousTempDeg.getPaddingRight(), 
						previousTempDeg.getPaddingBottom());
				}
				
				// Long numbers get the smaller text: 105 and -12 use size 28, while 50 and -5 use
				// 32.
				if (displayValue > 99 || displayValue < -10) {
					previousTempText.setTextSize(28);
				} else {
					previousTempText.setTextSize(32);
				}
				TextView previousTempReadingDate = (TextView) previousTempView.findViewById(R.id.previousTempReadingDate);
				previousTempReadingDate.setText(DateUtils.formatSameDayTime(previousValue.getReadingDateMillis(), nowMillis, DateFormat.MEDIUM, DateFormat.SHORT));
				ImageView temperatureStateImage = (ImageView) previousTempView.findViewById(R.id.previousTempReadingState);
				// The state is judged on the stored Celsius value, not the converted display
				// value, mirroring how recordReading judges new readings.
				TemperatureState state = item.checkTemperatureState(previousValue.getTemperature().doubleValue());
				switch (state.getState()) {
				case COLD:
					temperatureStateImage.setImageResource(R.drawable.temp_box_blue_small);
					break;
				case HOT:
					temperatureStateImage.setImageResource(R.drawable.temp_box_red_small);
					break;
				case GOOD:
					temperatureStateImage.setImageResource(R.drawable.temp_box_green_small);
					break;
				default:
					temperatureStateImage.setImageResource(R.drawable.temp_box_blue_small);
					break;
				}
			}
		}
	}
	
	/**
	 * Returns true if allow_probe checklist item is 1, false if it is 0
	 * @param item
	 * @return
	 */
	private boolean allowProbe(FormItemSummary item) {
		// Only the first ALLOW_PROBE parameter counts. A checklist item without one allows the
		// probe, as does an item with no checklist item.
		if (item != null && item.getChecklistItem() != null) {
			boolean allowed = true;
			for (ChecklistItemParameterSummary parameter : item.getChecklistItem().getParameters()) {
				if (parameter.getChecklistItemParameterTypeEnum() == ParameterTypeEnum.ALLOW_PROBE) {
					return parameter.getIntValueAsBoolean();
				}
			}
			return allowed;
		}
		// Default to allowing the probe.
		return true;
	}
	
	private boolean hideTemp(FormItemSummary item) {
		// The same search for HIDE_TEMP: the first match decides, and a checklist item without one
		// shows the temperature.
		if (item != null && item.getChecklistItem() != null) {
			boolean hidden = false;
			for (ChecklistItemParameterSummary parameter : item.getChecklistItem().getParameters()) {
				if (parameter.getChecklistItemParameterTypeEnum() == ParameterTypeEnum.HIDE_TEMP) {
					return parameter.getIntValueAsBoolean();
				}
			}
			return hidden;
		}
		// Default to showing the temperature.
		return false;
	}

	/**
	 * Notifies the user of the state of the reading they just entered.
	 *
	 * @param state
	 * @param fragment
	 */
	private void notifyUser(TemperatureState state, final FormItemDetailListFragment fragment) {
		
		// Vibrate
		Vibrator v = (Vibrator) MainActivity.getContext().getSystemService(Activity.VIBRATOR_SERVICE);
		// Vibrates for one second for every state, even when the flash view is missing.
		v.vibrate(1000);
		
		// Audio defaults to on when the preference was never set.
		boolean playAudio = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity().getApplicationContext()).getBoolean("kbfsm_play_temp_audio",true);
		Uri sound = null;
		// The flash, the animation and the sound all depend on a view with id flash in the
		// activity window; without it, only the vibration happens.
		final View view = fragment.getActivity().getWindow().getDecorView().findViewById(R.id.flash);
		
		if (view != null) {
			// COLD and HOT share the bad sound and GOOD plays the good one. Any other state sets
			// white and plays no sound.
			switch (state.getState()) {
			case COLD:
				// Flash blue
				sound = Uri.parse("android.resource://" + fragment.getActivity().getApplicationContext().getPackageName() + "/" + R.raw.bad);
				view.setBackgroundColor(Color.BLUE);
				break;
			case HOT:
				// Flash red
				sound = Uri.parse("android.resource://" + fragment.getActivity().getApplicationContext().getPackageName() + "/" + R.raw.bad);
				view.setBackgroundColor(Color.RED);
				break;
			case GOOD:
				// Flash green
				sound = Uri.parse("android.resource://" + fragment.getActivity().getApplicationContext().getPackageName() + "/" + R.raw.good);
				view.setBackgroundColor(Color.GREEN);
				break;
			default:
				// No action, reset flash colours
				view.setBackgroundColor(Color.WHITE);
				break;
			}
			
			view.setAlpha(1);
			view.setVisibility(View.VISIBLE);
			
			// Over 125 ms, the alpha falls from 1 as interpolatedTime rises. At the end, the flash
			// view is looked up again and hidden.
			Animation animation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					if (interpolatedTime >= 1) {
						fragment.getActivity().getWindow().getDecorView().findViewById(R.id.flash).setVisibility(View.GONE);
					} else {
						view.setAlpha(1 - interpolatedTime);
					}
				}
			};
			animation.setDuration(125);
			view.startAnimation(animation);
			
			// Play audio ding
			if (playAudio && sound != null) {
				final MediaPlayer mediaPlayer = new MediaPlayer();
				try {

					// Ensure the audio volume is high enough to be heard
					AudioManager audioManager = (AudioManager)MainActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
					// MediaPlayer plays on the music stream by default, so that stream is raised
					// to its maximum, again without showing the volume UI.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

					mediaPlayer.setDataSource(fragment.getActivity().getApplicationContext(), sound);
					// prepare blocks until the resource is ready, so start can follow immediately.
					mediaPlayer.prepare();
					mediaPlayer.start();
					// The player releases itself when playback ends; if prepare or start throws,
					// it is released in the catch below.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							if (mp != null) {
								mp.release();
							}
						}
					});
				} catch (Exception e) {
					Log.e(getLogName(),"Error playing sound effect.",e);
					mediaPlayer.release();
				}
			}
		}
		
	}

}
