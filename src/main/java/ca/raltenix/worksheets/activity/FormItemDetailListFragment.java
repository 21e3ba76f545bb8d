/*
 * Shows one form's items as a list for the current premise and lets the user capture a value for
 * one item at a time in a detail panel, which opens and closes by animating the root layout's
 * weightSum. onViewCreated loads the form from the FORM_ID argument, initForm starts a new log or
 * resumes one in progress, and loadItemList installs the adapter and may call initCapture, which
 * picks captureIndex and opens the panel. Live probe values arrive through updateReading and
 * updateDelta, and finishItem moves on through nextItem. The shared state is captureIndex,
 * captureDetailsView (non-null exactly while the panel is open), completed, and edittingText,
 * which pauses the one-second ViewRefresher loop. setFormState keeps the header, complete button
 * and abandon icon in step with the adapter's counts.
 */
package ca.raltenix.worksheets.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.FormSummary;
import ca.raltenix.worksheets.dto.PremiseSummary;
import ca.raltenix.worksheets.dto.ProcedureLogSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.dto.TemperatureState;
import ca.raltenix.worksheets.enums.FormItemTypeEnum;
import ca.raltenix.worksheets.enums.FormTypeEnum;
import ca.raltenix.worksheets.enums.MeasurementSystem;
import ca.raltenix.worksheets.enums.ProbeTypeEnum;
import ca.raltenix.worksheets.listview.FormItemListAdapter;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.FormItemService;
import ca.raltenix.worksheets.service.FormService;
import ca.raltenix.worksheets.service.ItemManagerService;
import ca.raltenix.worksheets.service.ProcedureLogService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.FormItemServiceImpl;
import ca.raltenix.worksheets.service.impl.FormServiceImpl;
import ca.raltenix.worksheets.service.impl.ItemManagerServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogServiceImpl;
import ca.raltenix.worksheets.support.BaseTemperatureDeltaDrawingView;
import ca.raltenix.worksheets.support.ProbeInterface;
import ca.raltenix.worksheets.support.ProbeTypeUtils;
import ca.raltenix.worksheets.support.TextViewGothic;
import ca.raltenix.worksheets.support.TextViewSteelfish;
import ca.raltenix.worksheets.util.Constants;
import ca.raltenix.worksheets.util.UnitConversionUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers inflating layouts with a null parent, as onCreateView and the dialog
 * title code do. The fragment is its own animator update listener so that each frame of the
 * weightSum animation can re-lay out masterLayout, and ApplicationFragment lets the activity route
 * back presses to it.
 */
@SuppressLint("InflateParams")
public class FormItemDetailListFragment extends ListFragment implements ValueAnimator.AnimatorUpdateListener, ApplicationFragment {
	/**
	 * Argument key for an item to open first; initForm treats a value above zero as a start item
	 * and zero (also what getLong returns when the key is absent) as none.
	 */
	public static final String CHECKLIST_ITEM_ID = "checklist_item_id";
	/**
	 * Argument key for the form to load; without it onViewCreated loads nothing and the complete
	 * and abandon actions do nothing.
	 */
	public static final String FORM_ID = "form_id";
	/**
	 * Durations in milliseconds of the weightSum animation when closing and opening the detail
	 * panel.
	 */
	private static final int HIDE_DETAIL_DURATION = 100;
	private static final String LOG = "FormItemDetailList";
	private static final int SHOW_DETAIL_DURATION = 250;
	/**
	 * Saved-state key holding captureIndex between instances.
	 */
	private static final String STARTING_INDEX = "starting_index";
	/**
	 * The pattern gives at least one digit and no grouping separator, e.g. 1234 prints as "1234"
	 * and -5 as "-5".
	 */
	private static final DecimalFormat TEMP_FORMAT = new DecimalFormat("###0");
	static {
		// FLOOR rounds fractional input toward negative infinity, e.g. 72.9 gives 72 and -0.5
		// gives -1.
		TEMP_FORMAT.setRoundingMode(RoundingMode.FLOOR);
	}

	/**
	 * Each service field points at its implementation's shared INSTANCE.
	 */
	private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
	private FormItemService formItemService = FormItemServiceImpl.INSTANCE;
	private ProcedureLogService procedureLogService = ProcedureLogServiceImpl.INSTANCE;
	private FormService formService = FormServiceImpl.INSTANCE;
	private ItemManagerService itemManagerService = ItemManagerServiceImpl.INSTANCE;
	/**
	 * Loaded in onViewCreated and null before then; getFormType and getInProgressFormHeaderTitle
	 * fall back to CHECKLIST while it is null.
	 */
	private FormSummary formSummary = null;
	/**
	 * Set in onCreateView from the activity's probe type, before onViewCreated calls resetReadings
	 * on it.
	 */
	private ProbeInterface probeInterface;
	/**
	 * Set to true only by the complete and abandon actions and never set back to false here; once
	 * true, initCapture selects nothing and setFormState shows the completed header.
	 */
	private boolean completed = false;
	/**
	 * Position of the item being captured. nextItem can push it past the last row, so each read
	 * checks it against the adapter count; it is saved on rotation.
	 */
	private int captureIndex = 0;
	/**
	 * Item id to open first; initCapture uses it once and then clears it.
	 */
	private Long startChecklistItemId = null;
	private LinearLayout masterLayout = null;
	/**
	 * Non-null exactly while the detail panel is shown; isShowingDetailView reads it.
	 */
	private View captureDetailsView;
	/**
	 * List divider kept so it can be restored after the panel, which removes it, closes.
	 */
	private Drawable divider = null;
	private Handler viewRefreshHandler = new Handler();
	/**
	 * While true, ViewRefresher skips its periodic notifyDataSetChanged.
	 */
	private boolean edittingText = false;
	/**
	 * Guards refreshDataset so only one "Complete Checklist?" prompt is open at a time; either
	 * dialog button clears it.
	 */
	private boolean askingToComplete = false;
	/**
	 * Last tapped row; a second tap on the same text-box row marks editing instead of reopening
	 * capture.
	 */
	private int previousPosition = -1;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(FormItemSummary item);
	}

	/**
	 * Run after completing or abandoning: hides the footer, swaps in an adapter over an empty list
	 * and hides the list view.
	 */
	private void hideResultsWhenComplete() {
		View footer = getView().findViewById(R.id.formFooter);
		footer.setVisibility(View.INVISIBLE);
		setListAdapter(new FormItemListAdapter(getActivity(), new ArrayList<FormItemSummary>()));
		getListView().setVisibility(View.INVISIBLE);

	}

	/**
	 * Inflates the list layout, wires the touch overlay and underlay, and fills in the current
	 * user's full name and premise name, so applicationService must already have a current user
	 * and premise.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fetched here because onViewCreated, which runs next, calls resetReadings on it.
		probeInterface = ProbeTypeUtils.getProbeInterface(getActivity());
		View view = View.inflate(getActivity(), R.layout.procedure_item_listview, null);
		masterLayout = (LinearLayout) view.findViewById(R.id.container);
		View touchOverlay = masterLayout.findViewById(R.id.touch_overlay);
		touchOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(LOG, "Touching touchOverlay");
				// The overlay is made visible only while the detail panel is open, so a tap closes
				// the panel and keyboard only then.
				if (view.getVisibility() == View.VISIBLE) {
					hideDetailView();
					hideKeyboard();
				}
			}
		});

		// A tap on the underlay only dismisses the keyboard.
		View touchUnderlay = masterLayout.findViewById(R.id.touch_underlay);
		touchUnderlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(LOG, "Touching touchUnderlay");
				hideKeyboard();
			}
		});

		TextView username = (TextView) view.findViewById(R.id.username);
		username.setText(applicationService.getCurrentUser().getFullName());

		TextView location = (TextView) view.findViewById(R.id.location);
		location.setText(applicationService.getCurrentPremise().getName());
		
		View userIconView = view.findViewById(R.id.userIconSmall);
		// The small user icon is optional in the layout; when it is there, a tap opens the
		// activity's drawer.
		if(userIconView != null) {
			userIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) getActivity()).openDrawer();
				}
			});
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with itemManagerService at creation, before any view exists.
		this.itemManagerService.registerDetailFragment(this);
	}

	/**
	 * Fetches the form's full item list (null second argument) and passes no start index, so
	 * initCapture falls back to the first incomplete item.
	 */
	private void startNewProcedureLog(Long procedureId, Integer procedureVersionNumber, Long premiseId) {
		List<FormItemSummary> items = formItemService.fetchItemListByForm(procedureId, null);

		loadItemList(items, null);
	}

	/**
	 * Fetches the in-progress values for this form and premise and resumes at startingItem when
	 * one was saved.
	 */
	private void continueExistingProcedureLog(Long procedureId, Long premiseId, Integer startingItem) {
		List<FormItemSummary> items = formItemService.fetchInProgressSummariesByForm(procedureId, premiseId);

		loadItemList(items, startingItem);

	}

	/**
	 * The adapter must be set before setFormState, which reads its counts. For checklist forms,
	 * capture starts at once unless the list has a temperature item and a probe is configured but
	 * not connected; then the probe service is started instead. Other form types open with nothing
	 * selected.
	 */
	private void loadItemList(List<FormItemSummary> items, Integer startingItem) {
		FormItemListAdapter adapter = new FormItemListAdapter(getActivity(), items);
		this.setListAdapter(adapter);
		this.setFormState();

		boolean hasTempItem = false;
		// Stops at the first TEMPERATURE or TEMPERATURE_POWER item.
		for (FormItemSummary item : items) {
			if (item.getItemType() == FormItemTypeEnum.TEMPERATURE || item.getItemType() == FormItemTypeEnum.TEMPERATURE_POWER) {
				hasTempItem = true;
				break;
			}
		}
		if (formSummary.getFormTypeEnum() == FormTypeEnum.CHECKLIST) {

			if (!hasTempItem) {
				this.initCapture(startingItem);
			}
			else if (probeInterface.haveProbe() && !probeInterface.isConnected()) {
				probeInterface.startService((MainActivity) getActivity(), false);
			}
			else {
				this.initCapture(startingItem);
			}
		}

		// Starts the refresh loop; each ViewRefresher run clears pending callbacks before
		// reposting, so an extra post here and in onStart does not leave two loops running.
		viewRefreshHandler.post(new ViewRefresher());

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Resets the last tapped row so the first tap on any row takes the selection path.
		previousPosition = -1;
		super.onViewCreated(view, savedInstanceState);
		divider = getListView().getDivider();

		// Keeps this instance across configuration changes, so fields such as captureIndex and
		// formSummary outlive the view.
		setRetainInstance(true);

		// A touch scroll clears focus from whatever field holds it, so an edit field does not keep
		// focus once its row scrolls away.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// If we have a current focus on an edit field and the user has
				// scrolled, we must clear the focus.
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					View currentFocus = getActivity().getCurrentFocus();
					if (currentFocus != null) {
						currentFocus.clearFocus();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Restore the previously serialized capture position.
		Integer startingItem = null;
		// Reads back the captureIndex that onSaveInstanceState stored; only
		// continueExistingProcedureLog uses it.
		if (savedInstanceState != null && savedInstanceState.containsKey(STARTING_INDEX)) {
			startingItem = Integer.valueOf(savedInstanceState.getInt(STARTING_INDEX));
		}

		// Clears earlier probe readings before a new capture starts.
		probeInterface.resetReadings();

		// Assumes arguments were set; with no FORM_ID the list stays empty.
		if (this.getArguments().containsKey(FORM_ID)) {
			Long formId = getArguments().getLong(FORM_ID);
			formSummary = formService.fetch(formId);
			initForm(startingItem, applicationService.getCurrentPremise());
		}
	}

	private void initForm(Integer startingItem, PremiseSummary premise) {
		// Example: an argument of 0 (or none) clears startChecklistItemId, while 42 makes
		// initCapture open the row whose checklist item id is 42.
		Long checklistItemId = getArguments().getLong(CHECKLIST_ITEM_ID);
		if (checklistItemId > 0) {
			startChecklistItemId = checklistItemId;
		}
		else {
			startChecklistItemId = null;
		}
		Log.d(LOG, "Coming in with checklist item id: " + checklistItemId);

		// Needs formSummary, which the caller sets just before.
		showTitleButton();

		ProcedureLogSummary inProgress = procedureLogService.fetchInProgressSummaryByFormAndPremise(formSummary.getId(), premise.getId(), false);
		// No in-progress log for this form and premise means a fresh item list; otherwise the
		// saved values are resumed.
		if (inProgress == null) {
			Log.v(LOG, "No outstanding procedures.  Start new.");
			this.startNewProcedureLog(formSummary.getId(), formSummary.getVersionNumber(), premise.getId());
		}
		else {
			Log.v(LOG, "Form log currently in progress. Need to resume.");
			this.continueExistingProcedureLog(formSummary.getId(), premise.getId(), startingItem);
		}
		// Registered only after the list is loaded, so the adapter exists by the time this
		// fragment is handed to the probe and application services.
		probeInterface.setCurrentFormItemFragment(this);
		applicationService.setCurrentFormItemFragment(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Shared by the abandon icon and the header text. Confirming abandons the log for the FORM_ID
	 * form, current premise and current username, marks the form completed, refreshes the header,
	 * empties the list and opens the drawer.
	 */
	private View.OnClickListener abandonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			v.clearAnimation();

			TextViewSteelfish message = new TextViewSteelfish(getActivity());
			message.setText("Do you need to abandon this checklist?\n\nNote: Checklists should only be anbandoned if they were started accidentally.");
			message.setTextColor(getResources().getColor(R.color.darkText));
			message.setPadding(10, 10, 10, 10);
			message.setTextSize(20);

			// Not cancelable, so the user must choose one of the two buttons.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CustomDialogTheme))
					.setCancelable(false)
					.setView(message)
					.setPositiveButton("Abandon Checklist", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (getArguments().containsKey(FORM_ID)) {
								Long formId = getArguments().getLong(FORM_ID);

								procedureLogService.abandonProcedureLog(formId, applicationService.getCurrentPremise().getId(), applicationService.getCurrentUsername());
								// completed must be set before setFormState so the header switches
								// to the completed state.
								completed = true;
								setFormState();
								hideResultsWhenComplete();
								((MainActivity) getActivity()).openDrawer();
							}
						}
					}).setNegativeButton("Don't Abandon", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			AlertDialog dialog = builder.create();

			// Custom Dialog Title
			View customTitleView = dialog.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);
			TextViewGothic title = (TextViewGothic) customTitleView.findViewById(R.id.dialogTitle);
			title.setText("Abandon Checklist?");
			dialog.setCustomTitle(customTitleView);

			dialog.show();

			// Looks up the platform's title divider id by name and colors it black; the lookup can
			// find no view, hence the null check.
			int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = dialog.findViewById(dividerId);
			if (divider != null) {
				divider.setBackgroundColor(getResources().getColor(R.color.black));
			}
		}
	};

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Clears focus first so a field being edited in another row loses focus before the
		// selection changes.
		View currentFocus = getActivity().getCurrentFocus();
		if (currentFocus != null) {
			currentFocus.clearFocus();
		}
		super.onListItemClick(listView, view, position, id);
		selectedItemAtPosition(position);
	}

	/**
	 * A second tap on the same TEXT_BOX row only marks editing, which pauses the refresh loop. Any
	 * other tap records the row and opens capture there, but only when the form is not completed,
	 * no panel is open, and the item's chill/heat time has run out (0 or below). Example: tapping
	 * row 3 opens it; tapping row 3 again while it is a text box sets edittingText.
	 */
	public void selectedItemAtPosition(int position) {
		FormItemSummary itemToSelect = (FormItemSummary) getListAdapter().getItem(position);
		if (position == previousPosition && itemToSelect.getChecklistItem().getFormItemType() == FormItemTypeEnum.TEXT_BOX) {
			// We've selected the current item. Set the edit flag to true since
			// we are doing work on it.
			setEdittingText(true);
		}
		else {
			previousPosition = position;
			if (!completed && !isShowingDetailView() && itemToSelect.getChillHeatMillisRemaining() <= 0) {
				// The previous item is deselected only when captureIndex is a valid row.
				if (captureIndex > -1 && captureIndex < getListAdapter().getCount()) {
					((FormItemSummary) getListAdapter().getItem(captureIndex)).setSelected(false);
				}
				this.initCapture(Integer.valueOf(position));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored as the starting index in onViewCreated.
		outState.putInt(STARTING_INDEX, captureIndex);
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * This method is exposed to allow us to manually update the view so we
	 * have the ability to stop constant updating, but rather only update as a
	 * result of user input.
	 * 
	 * @param reading
	 *            The reading, if null, will refresh the entire dataset,
	 *            otherwise will do a partial update
	 */
	public void refreshDataset(final RecordedItemValue reading) {
		// A null adapter skips the refresh but still updates the form state.
		FormItemListAdapter adapter = (FormItemListAdapter) getListAdapter();
		if (adapter != null) {
			// If we have a reading, call the partial update method, if it's
			// null, just refresh the entire dataset.
			if (reading != null) {
				adapter.refreshDataset(reading);
			}
			else {
				adapter.notifyDataSetChanged();
			}
		}
		// Looked up before the prompt because its positive button fires this button's click
		// listener, which setFormState installs just below.
		final Button completeChecklist = (Button) getView().findViewById(R.id.completeChecklist);

		// Called before the prompt so the button's listener matches the current counts;
		// callOnClick then runs the completing listener if the adapter can be completed, or the
		// not-ready dialog if not.
		setFormState();

		// If every item has been answered, ask whether to complete the checklist
		if (adapter != null && adapter.isFullyComplete() && !completed && !askingToComplete) {
			// Set before the dialog appears so refreshes while it is open do not stack another
			// prompt.
			askingToComplete = true;

			TextViewSteelfish message = new TextViewSteelfish(getActivity());
			message.setText("Are you ready to complete this checklist?\n\nNote: Once the checklist has been completed, it can be viewed, but no further changes can be made.");
			message.setTextColor(getResources().getColor(R.color.darkText));
			message.setPadding(10, 10, 10, 10);
			message.setTextSize(20);

			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CustomDialogTheme))
					.setCancelable(false)
					.setView(message)
					.setPositiveButton("Complete Checklist", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							askingToComplete = false;
							completeChecklist.callOnClick();
						}
					}).setNegativeButton("Not Yet", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							askingToComplete = false;
							dialog.dismiss();
						}
					});

			AlertDialog dialog = builder.create();
			View customTitleView = dialog.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);
			TextViewGothic title = (TextViewGothic) customTitleView.findViewById(R.id.dialogTitle);
			title.setText("Complete Checklist?");
			dialog.setCustomTitle(customTitleView);

			dialog.show();
			int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = dialog.findViewById(dividerId);
			if (divider != null) {
				divider.setBackgroundColor(getResources().getColor(R.color.black));
			}
			dialog.show();
		}
	}

	/**
	 * Assumes the view exists and, when an adapter is set, that formSummary is loaded. If no
	 * adapter is set yet, enabled and showAbandon stay false, so the button is dimmed and the
	 * abandon icon hidden.
	 */
	private void setFormState() {
		View view = getView();
		TextViewSteelfish headerText = (TextViewSteelfish) view.findViewById(R.id.listHeaderText);
		TextViewGothic headerProgress = (TextViewGothic) view.findViewById(R.id.listHeaderProgress);
		ImageView formIcon = (ImageView) view.findViewById(R.id.formIcon);
		ImageView abandonIcon = (ImageView) view.findViewById(R.id.abandonIcon);
		final Button completeChecklist = (Button) view.findViewById(R.id.completeChecklist);
		boolean enabled = false;
		boolean showAbandon = false;
		// Completed forms drop the abandon click on the header and show "<form name> Completed",
		// or just "Completed" when no name is known.
		if (completed) {
			headerText.setOnClickListener(null);
			headerProgress.setText("Completed");
			headerProgress.setTextColor(getResources().getColor(R.color.white));
			formIcon.setImageResource(R.drawable.icon_completed_white);
			if (formSummary != null && formSummary.getName() != null) {
				headerText.setText(formSummary.getName() + " Completed");
			}
			else {
				headerText.setText("Completed");
			}
			headerText.setTextColor(getResources().getColor(R.color.white));
		}
		else {
			headerProgress.setTextColor(getResources().getColor(R.color.white));
			headerText.setTextColor(getResources().getColor(R.color.white));
			FormItemListAdapter adapter = (FormItemListAdapter) getListAdapter();
			if (adapter != null) {
				int incompleteCount = adapter.getNoValueCount();
				int valueCount = adapter.getValueCount();
				switch (formSummary.getFormTypeEnum()) {
					// A spot check is ready once any item has a value, e.g. 5 rows with 5 empty is
					// not ready, but 5 rows with 4 empty is. It never offers abandon.
					case SPOT_CHECK:
						if (incompleteCount != adapter.getCount()) {
							enabled = true;
						}
						else {
							enabled = false;
						}
						showAbandon = false;
						break;
					default:
						// Other forms rely on the adapter's own completion rule, and offer abandon
						// only when they are not yet completable but hold at least one value, e.g.
						// 2 of 6 answered.
						enabled = adapter.canBeCompleted();
						if (!enabled && valueCount > 0) {
							showAbandon = true;
						}
						else {
							showAbandon = false;
						}
						break;
				}
			}
			if (enabled) {
				headerProgress.setText("In Progress");
				headerProgress.setOnClickListener(null);
				headerText.setText("Ready to Complete");
				// Full opacity (255) marks the button as active; the other branch dims it to 85, a
				// third of full.
				completeChecklist.getBackground().setAlpha(255);
				// A new listener is installed on each call, so the button always acts on the
				// latest state.
				completeChecklist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.clearAnimation();
						if (getArguments().containsKey(FORM_ID)) {
							Long formId = getArguments().getLong(FORM_ID);

							// Completes the log for the FORM_ID form, current premise and current
							// username, then flips the UI into its completed state the same way
							// abandoning does.
							procedureLogService.completeProcedureLog(formId, applicationService.getCurrentPremise().getId(), applicationService.getCurrentUsername());
							completed = true;

							setFormState();
							hideResultsWhenComplete();
							((MainActivity) getActivity()).openDrawer();
						}
					}
				});
			}
			else {
				headerProgress.setText("In Progress");
				headerText.setText(this.getInProgressFormHeaderTitle());
				completeChecklist.getBackground().setAlpha(85);
				// While not ready, a tap only explains what is missing, with wording chosen by
				// form type.
				completeChecklist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextViewSteelfish message = new TextViewSteelfish(getActivity());
						String titleText;
						message.setTextColor(getResources().getColor(R.color.darkText));
						message.setPadding(10, 10, 10, 10);
						message.setTextSize(20);

						switch (formSummary.getFormTypeEnum()) {
							case SPOT_CHECK:
								titleText = "Spot Check Not Ready";
								message.setText("At least one Spot Check item is required before this checklist can be completed.");
								break;
							default:
								titleText = "Checklist Not Ready.";
								message.setText("All required items must be answered before this checklist can be completed.");
								break;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CustomDialogTheme))
								.setCancelable(false)
								.setView(message)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});

						AlertDialog dialog = builder.create();

						// Custom Dialog Title
						View customTitleView = dialog.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);
						TextViewGothic title = (TextViewGothic) customTitleView.findViewById(R.id.dialogTitle);
						title.setText(titleText);
						dialog.setCustomTitle(customTitleView);

						dialog.show();
						int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
						View divider = dialog.findViewById(dividerId);
						if (divider != null) {
							divider.setBackgroundColor(getResources().getColor(R.color.black));
						}
						dialog.show();
					}
				});
			}
			// The icon and the header text share the abandon listener, and both are cleared
			// together when abandon is not offered.
			if (showAbandon) {
				abandonIcon.setVisibility(View.VISIBLE);
				abandonIcon.setOnClickListener(abandonClickListener);
				headerText.setOnClickListener(abandonClickListener);
			}
			else {
				abandonIcon.setVisibility(View.INVISIBLE);
				abandonIcon.setOnClickListener(null);
				headerText.setOnClickListener(null);
			}
		}
	}

	/**
	 * Assumes an adapter is set; setFormState calls it only from its not-completed branch. A spot
	 * check with nothing entered reads "Spot Check" and otherwise "Finish Spot Check". Other forms
	 * show the adapter's incomplete count with singular or plural wording, e.g. 1 gives "1 item
	 * remaining" and 0 gives "0 items remaining".
	 */
	private CharSequence getInProgressFormHeaderTitle() {
		FormTypeEnum formType;
		// The form summary may not be set yet; fall back to a checklist.
		if (formSummary == null) {
			formType = FormTypeEnum.CHECKLIST;
		}
		else {
			formType = formSummary.getFormTypeEnum();
		}
		FormItemListAdapter adapter = (FormItemListAdapter) getListAdapter();
		int incompleteCount = adapter.getNoValueCount();

		String retValue;
		switch (formType) {
			case SPOT_CHECK:
				if (incompleteCount == adapter.getCount()) {
					retValue = "Spot Check";
				}
				else {
					retValue = "Finish Spot Check";
				}
				break;
			default:
				// The singular or plural wording follows the number shown.
				if (adapter.getIncompleteCount() == 1) {
					retValue = adapter.getIncompleteCount() + " item remaining";
				}
				else {
					retValue = adapter.getIncompleteCount() + " items remaining";
				}
				break;
		}
		return retValue;
	}

	private void initCapture() {
		// A null index makes initCapture jump to the first incomplete item.
		this.initCapture(null);
	}

	/**
	 * Chooses captureIndex from the argument or the first incomplete item, and a pending
	 * startChecklistItemId overrides either once. A valid row that is not chilling or heating (or
	 * whose time is exactly 0) is selected, its panel opened and the keyboard shown or hidden for
	 * its type; otherwise the keyboard and panel are closed. Capture info and scrolling run even
	 * when the form is completed.
	 */
	private void initCapture(Integer atIndex) {
		Log.i(LOG, "Init capture at index: " + atIndex);
		if (!this.completed) {
			if (atIndex != null) {
				this.captureIndex = atIndex.intValue();
			}
			else {
				// We should make sure the keyboard is hidden
				hideKeyboard();
				// May be -1 when nothing is incomplete, which the bounds check below then treats
				// as no selection.
				this.captureIndex = ((FormItemListAdapter) getListAdapter()).getFirstIncompleteIndex();
				// Setting the selection will actually bring the selected row to
				// the top of the list, not the bottom. We use a special
				// animation to correct this when the detail view is displayed.
				getListView().setSelection(this.captureIndex);
			}

			// Take care of the start checklist item if one exists.
			if (startChecklistItemId != null) {
				// Linear search by item id; compareTo compares the Long values rather than object
				// identity. If no row matches, captureIndex keeps the value chosen above.
				for (int i = 0; i < getListAdapter().getCount(); i++) {
					FormItemSummary item = (FormItemSummary) getListAdapter().getItem(i);
					if (item.getChecklistItemId().compareTo(this.startChecklistItemId) == 0) {
						captureIndex = i;
						break;
					}
				}
				// This should now be null.
				startChecklistItemId = null;
			}

			boolean selectedItem = false;
			if (this.captureIndex > -1 && this.captureIndex < getListAdapter().getCount()) {
				FormItemSummary item = (FormItemSummary) getListAdapter().getItem(this.captureIndex);
				if (!item.isBeingChilledOrHeated() || item.getChillHeatMillisRemaining() == 0) {
					selectedItem = true;
					// Highlight that it's selected
					item.setSelected(true);

					// Start the heavy lifting of adding details
					this.toggleDetailView(item);
					// itemManagerService decides per item whether the keyboard is needed.
					if (itemManagerService.requiresKeyboard(item)) {
						showKeyboard();
					}
					else {
						hideKeyboard();
					}
				}
			}
			if (!selectedItem) {
				// We don't want to leave the keyboard exposed if there isn't
				// anything to be selected.
				hideKeyboard();
				hideDetailView();
			}
		}
		this.updateCaptureInfo();

		// Scrolls the capture row to 300 pixels below the top of the list over 10 milliseconds.
		getListView().smoothScrollToPositionFromTop(this.captureIndex, 300, 10);
	}

	/**
	 * With a valid index and an open panel, refreshes that item's capture details. With an index
	 * past either end while a panel is open, it drops the panel and jumps to the first incomplete
	 * item, or closes the panel when none is left.
	 */
	private void updateCaptureInfo() {
		if (this.captureIndex > -1 && this.captureIndex < getListAdapter().getCount()) {
			if (captureDetailsView != null) {
				FormItemSummary item = (FormItemSummary) getListAdapter().getItem(this.captureIndex);
				updateCaptureDetails(item);
			}
		}
		else {
			// We've reached the end, don't do anything. Only if we are being
			// asked for another first incomplete item.
			if (captureDetailsView != null) {
				// If there are items remaining, we'll shift the view to them
				captureDetailsView = null;
				int firstIncomplete = ((FormItemListAdapter) getListAdapter()).getFirstIncompleteIndex();
				if (firstIncomplete > -1) {
					this.initCapture(Integer.valueOf(firstIncomplete));
				}
				else {
					this.hideDetailView();
				}
			}
		}
	}

	/**
	 * Only temperature items need setup: the reading shows "--" until the probe reports, and the
	 * probe is asked to start capturing for this item.
	 */
	private void updateCaptureDetails(FormItemSummary item) {
		// Call method to set panel related to the capture view.
		switch (item.getItemType()) {
			case TEMPERATURE:
			case TEMPERATURE_POWER:
				((TextView) captureDetailsView.findViewById(R.id.tempReading)).setText("--");

				// Start capture of the temp
				probeInterface.captureReadings(item, getActivity());
				break;
			default:
				break;
		}
	}

	/**
	 * Assumes the panel belongs to the row at captureIndex. The reading is in degrees Celsius; it
	 * is converted to the user's measurement system for display, while the item judges its state
	 * from the raw value.
	 */
	public void updateReading(double reading) {
		if (captureDetailsView != null) {
			ProbeTypeEnum probeType = ProbeTypeUtils.getProbeType(getActivity());
			FormItemSummary item = (FormItemSummary) getListAdapter().getItem(this.captureIndex);
			FormItemTypeEnum itemType = item.getItemType();
			if (itemType == FormItemTypeEnum.TEMPERATURE || itemType == FormItemTypeEnum.TEMPERATURE_POWER) {
				TextView tempReading = (TextView) captureDetailsView.findViewById(R.id.tempReading);
				TextView tempReadingDeg = (TextView) captureDetailsView.findViewById(R.id.tempReadingDeg);
				MeasurementSystem measurementSystem = applicationService.getCurrentUser().getMeasurementSystem();
				float checkValue = UnitConversionUtils.convertDegreesCelsius(measurementSystem, (float) reading);

				ImageView tempState = (ImageView) captureDetailsView.findViewById(R.id.tempReadingState);
				// With an IR sensor, tapping the state image acts as the probe button.
				if (probeType == ProbeTypeEnum.IR_SENSOR) {
					tempState.setClickable(true);
					tempState.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ProbeInterface probeInterface = ProbeTypeUtils.getProbeInterface(getActivity());
							probeInterface.onProbeButtonPressed();
						}
					});
				}
				else {
					tempState.setClickable(false);
				}
				int displayValue;

				TemperatureState state = item.checkTemperatureState(reading);
				switch (state.getState()) {
					case COLD:
						// COLD and HOT values go through the item's fudgeDisplayValueIfNecessary,
						// while GOOD and any other state round the converted value to the nearest
						// whole number, e.g. 41.5 gives 42.
						displayValue = item.fudgeDisplayValueIfNecessary(checkValue, reading);
						tempState.setImageResource(R.drawable.temp_box_blue_small);
						break;
					case HOT:
						displayValue = item.fudgeDisplayValueIfNecessary(checkValue, reading);
						tempState.setImageResource(R.drawable.temp_box_red_small);
						break;
					case GOOD:
						displayValue = Math.round(UnitConversionUtils.convertDegreesCelsius(measurementSystem, (float) reading));
						tempState.setImageResource(R.drawable.temp_box_green_small);
						break;
					default:
						displayValue = Math.round(UnitConversionUtils.convertDegreesCelsius(measurementSystem, (float) reading));
						tempState.setImageResource(R.drawable.temp_box_blue_small);
						break;
				}

				// Values outside -10..99 need a smaller font to fit nicely in
				// the detail view.
				if (displayValue <= 99 && displayValue >= -10) {
					// Both bounds are inclusive, so 99 and -10 use 64, while 100 and -11 use 48.
					tempReading.setTextSize(64f);
				}
				else {
					tempReading.setTextSize(48f);
				}

				tempReading.setText(TEMP_FORMAT.format(displayValue));
				// Prefixes the unit label with the degree sign.
				tempReadingDeg.setText("\u00B0" + measurementSystem.getLabel());
			}
		}
	}

	/**
	 * Appends a delta to the panel's drawing view, but only for temperature items and only while a
	 * panel is open.
	 */
	public void updateDelta(Double delta) {
		if (captureDetailsView != null) {
			FormItemSummary item = (FormItemSummary) getListAdapter().getItem(this.captureIndex);
			FormItemTypeEnum itemType = item.getItemType();
			if (itemType == FormItemTypeEnum.TEMPERATURE || itemType == FormItemTypeEnum.TEMPERATURE_POWER) {
				BaseTemperatureDeltaDrawingView drawingView = (BaseTemperatureDeltaDrawingView) captureDetailsView.findViewById(R.id.drawDelta);
				drawingView.addDeltaValue(delta);
			}
		}
	}

	/**
	 * Closes the panel and deselects the current row, then steps forward until it finds an item
	 * that is not completed, is completable and is not chilling or heating (or has exactly 0 time
	 * left). Example: from row 2, with row 3 completed and row 4 open, it stops at 4. If it runs
	 * off the end, initCapture falls back to the first incomplete item, which may lie before the
	 * old position.
	 */
	public void nextItem() {
		hideDetailView();
		if (this.captureIndex > -1 && this.captureIndex < getListAdapter().getCount()) {
			((FormItemSummary) getListAdapter().getItem(this.captureIndex)).setSelected(false);
		}
		// The pre-increment always skips the item just captured.
		while (++this.captureIndex < getListAdapter().getCount()) {
			FormItemSummary item = (FormItemSummary) getListAdapter().getItem(this.captureIndex);
			if (!item.isCompleted() && itemManagerService.isCompleteable(item)) {
				if (!item.isBeingChilledOrHeated() || item.getChillHeatMillisRemaining() == 0) {
					break;
				}
			}
		}
		if (captureDetailsView != null) {
		}
		if (this.captureIndex < getListAdapter().getCount()) {
			this.initCapture(Integer.valueOf(this.captureIndex));
		}
		else {
			this.initCapture();
		}
		FormItemListAdapter adapter = (FormItemListAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
	}

	private void hideKeyboard() {
		Log.i(LOG, "Hiding keyboard");
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// Editing is cleared even with no focus, as showKeyboard sets it either way.
		setEdittingText(false);
	}

	private void showKeyboard() {
		Log.i(LOG, "Showing keyboard");
		// Set before the focus check, so the refresh loop pauses even when no view has focus.
		setEdittingText(true);
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_IMPLICIT is a soft request that the system may decline.
			inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Hides the keyboard and refreshes the list, doing a partial update when there is a reading.
	 * It then starts a photo capture if the item needs one (image items are skipped), and either
	 * moves to the next item or reopens capture on the same row.
	 */
	public void finishItem(RecordedItemValue reading, boolean proceedToNext) {
		hideKeyboard();
		refreshDataset(reading);

		// Do we need to pop the image capture after we're done? Image items
		// are skipped since they already capture a photo.
		if (reading != null && reading.getFormItem().getChecklistItem().getFormItemType() != FormItemTypeEnum.IMAGE) {
			applicationService.startImageCaptureIfRequired(reading.getFormItem());
		}

		if (proceedToNext) {
			this.nextItem();
		}
		else {
			// Without a reading and without proceedToNext, nothing beyond the refresh happens.
			if (reading != null && reading.getFormItem() != null) {
				this.hideDetailView();
				// Closing and re-running capture at the same index rebuilds the panel for the same
				// item.
				this.initCapture(Integer.valueOf(captureIndex));
			}
		}
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Asks itemManagerService for the item's panel. With no panel and an empty container it does
	 * nothing. With no panel it clears the container, restores the list and footer and animates
	 * back to weightSum 1.0 over 100 ms. With a panel it installs it, shows the overlays, hides
	 * the footer and animates to 2.25 on large devices or 2.75 on others over 250 ms.
	 */
	private void toggleDetailView(FormItemSummary item) {
		LinearLayout detailContainer = (LinearLayout) masterLayout.findViewById(R.id.detailView);
		captureDetailsView = itemManagerService.getDetailView(item);
		if (detailContainer.getChildCount() == 0 && captureDetailsView == null) {
			// Turn nothing on, nothing off.
		}
		else {
			float targetWeight;
			View overlay = masterLayout.findViewById(R.id.overlay);
			View touchOverlay = masterLayout.findViewById(R.id.touch_overlay);
			View formFooter = masterLayout.findViewById(R.id.formFooter);
			int duration;
			// Compared against Constants.DEVICE_LARGE to pick the target weightSum.
			String deviceSize = getResources().getString(R.string.deviceSize);
			if (captureDetailsView == null) {
				// Clear the detail container, hide the overlay and reset list
				// view
				detailContainer.removeAllViews();
				overlay.setVisibility(View.INVISIBLE);
				touchOverlay.setVisibility(View.INVISIBLE);
				getListView().setDivider(divider);
				formFooter.setVisibility(View.VISIBLE);
				targetWeight = 1.0f;
				duration = HIDE_DETAIL_DURATION;
				// Enable settings menu
				((MainActivity) getActivity()).toggleSettingsMenu(true);
			}
			else {
				// Disable settings menu
				((MainActivity) getActivity()).toggleSettingsMenu(false);

				// Set the detail container, show the overlay and hide defaults
				detailContainer.removeAllViews();
				detailContainer.addView(captureDetailsView);
				item.setSelected(true);
				overlay.setVisibility(View.VISIBLE);
				touchOverlay.setVisibility(View.VISIBLE);
				formFooter.setVisibility(View.GONE);
				getListView().setDivider(null);

				if (Constants.DEVICE_LARGE.equals(deviceSize)) {
					targetWeight = 2.25f;
				}
				else {
					targetWeight = 2.75f;
				}
				duration = SHOW_DETAIL_DURATION;
			}

			startDetailViewAnimation(masterLayout.getWeightSum(), targetWeight, duration);
		}
	}

	/**
	 * Does nothing when no panel is open. Otherwise it re-enables the settings menu, stops probe
	 * readings, restores the list, footer and overlays, deselects the row and animates weightSum
	 * back to 1.0.
	 */
	public void hideDetailView() {
		if (captureDetailsView != null) {

			((MainActivity) getActivity()).toggleSettingsMenu(true);
			// Stop any ongoing probe readings
			probeInterface.resetReadings();

			LinearLayout detailContainer = (LinearLayout) masterLayout.findViewById(R.id.detailView);
			View overlay = masterLayout.findViewById(R.id.overlay);
			View touchOverlay = masterLayout.findViewById(R.id.touch_overlay);
			View formFooter = masterLayout.findViewById(R.id.formFooter);
			formFooter.setVisibility(View.VISIBLE);
			detailContainer.removeAllViews();
			overlay.setVisibility(View.INVISIBLE);
			touchOverlay.setVisibility(View.INVISIBLE);
			getListView().setDivider(divider);
			// Cleared before the animation starts, so isShowingDetailView already reports false
			// while the panel is closing.
			captureDetailsView = null;

			if (this.captureIndex > -1 && this.captureIndex < getListAdapter().getCount()) {
				((FormItemSummary) getListAdapter().getItem(this.captureIndex)).setSelected(false);
			}

			startDetailViewAnimation(masterLayout.getWeightSum(), 1.0f, HIDE_DETAIL_DURATION);
		}
	}

	/**
	 * ObjectAnimator drives masterLayout's weightSum property from its current value to the
	 * target. Each frame calls onAnimationUpdate, and at the end the capture row is placed 20
	 * pixels from the top, which corrects the earlier setSelection that put it at the very top.
	 */
	private void startDetailViewAnimation(float weightSum, float targetWeight, int duration) {
		final ObjectAnimator anim = ObjectAnimator.ofFloat(masterLayout, "weightSum", weightSum, targetWeight);
		anim.setDuration(duration);
		anim.addUpdateListener(this);
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Correct the selection offset for the list view
				getListView().setSelectionFromTop(captureIndex, 20);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		// Notified before the animation starts so the rows reflect their new selected flags while
		// it runs.
		FormItemListAdapter adapter = (FormItemListAdapter) getListAdapter();
		adapter.notifyDataSetChanged();

		anim.start();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Requests a layout on every frame so the animated weightSum takes effect.
		masterLayout.requestLayout();
	}

	public boolean isShowingDetailView() {
		return captureDetailsView != null;
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		if (this.isShowingDetailView()) {
			this.hideDetailView();
			handled = true;
		}
		return handled;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	@Override
	public void showTitleButton() {
		Log.v(LOG, "Should show form title button");
		((MainActivity) getActivity()).createLogoOverlay(R.drawable.blank_title, formSummary.getName(), 378, 74, true);
	}

	/**
	 * Each second it notifies the adapter unless the user is editing, so timers in the rows keep
	 * updating. It clears all pending callbacks before reposting, so after each run at most one
	 * refresher is queued.
	 */
	private class ViewRefresher implements Runnable {
		@Override
		public void run() {
			if (!edittingText && getListAdapter() != null) {
				((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			}
			viewRefreshHandler.removeCallbacksAndMessages(null);
			viewRefreshHandler.postDelayed(new ViewRefresher(), 1000);
		}
	}

	@Override
	public void onStop() {
		// Removing pending callbacks stops the refresh loop while the fragment is not visible;
		// onStart posts it again.
		super.onStop();
		if (viewRefreshHandler != null) {
			viewRefreshHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		viewRefreshHandler.post(new ViewRefresher());
	}

	public boolean isEdittingText() {
		return edittingText;
	}

	/**
	 * True pauses the list refresh loop; hideKeyboard resets it to false.
	 */
	public void setEdittingText(boolean edittingText) {
		this.edittingText = edittingText;
	}

	/**
	 * Reports CHECKLIST until the form has been loaded.
	 */
	public FormTypeEnum getFormType() {
		return this.formSummary == null ? FormTypeEnum.CHECKLIST : this.formSummary.getFormTypeEnum();
	}

}
