/*
 * Builds the list of outstanding work for the current user and premise, then keeps it current
 * while the fragment is visible. For each form it adds the form's stored message, if there is one.
 * For an in-progress form it then adds either one form-level line (spot checks, or no required
 * items left incomplete) or one line per item that still needs action. Each line is bold-styled
 * text wrapped in an OutstandingItemSummary and shown through OutstandingItemListAdapter. onResume
 * rebuilds the list and starts a one-second redraw loop and a one-minute rebuild loop, which
 * onStop cancels.
 */
package ca.raltenix.worksheets.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.FormSummaryFull;
import ca.raltenix.worksheets.dto.OutstandingItemSummary;
import ca.raltenix.worksheets.dto.OutstandingMessageSummary;
import ca.raltenix.worksheets.enums.FormTypeEnum;
import ca.raltenix.worksheets.listview.OutstandingItemListAdapter;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.FormItemService;
import ca.raltenix.worksheets.service.FormService;
import ca.raltenix.worksheets.service.ItemManagerService;
import ca.raltenix.worksheets.service.OutstandingMessageService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.FormItemServiceImpl;
import ca.raltenix.worksheets.service.impl.FormServiceImpl;
import ca.raltenix.worksheets.service.impl.ItemManagerServiceImpl;
import ca.raltenix.worksheets.service.impl.OutstandingMessageServiceImpl;
import ca.raltenix.worksheets.support.TextViewGothic;

import java.util.ArrayList;
import java.util.List;

public class OutstandingItemFragment extends ListFragment implements ApplicationFragment {
    private static final String LOG = "OutstandingItemFragment";

    private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
    private FormService formService = FormServiceImpl.INSTANCE;
    private FormItemService formItemService = FormItemServiceImpl.INSTANCE;
    private ItemManagerService itemManagerService = ItemManagerServiceImpl.INSTANCE;
    private OutstandingMessageService outstandingMessageService = OutstandingMessageServiceImpl.INSTANCE;

    /**
     * Drives the one-second ViewRefresher loop; its queue is emptied by loadOutstandingList and
     * onStop.
     */
    private Handler viewRefreshHandler = new Handler();
    /**
     * Drives the one-minute FullViewRefresher rebuild; also emptied by loadOutstandingList and
     * onStop.
     */
    private Handler fullViewRefreshHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so rows and header are filled later by
        // loadOutstandingList, once getView() returns this view.
        View view = View.inflate(getActivity(), R.layout.outstanding_listview, null);
        // Casts the host to MainActivity, so this fragment can only be hosted by that activity.
        showTitleButton();

        TextViewGothic username = (TextViewGothic)view.findViewById(R.id.username);
        username.setText(applicationService.getCurrentUser().getFullName());

        TextView location = (TextView)view.findViewById(R.id.location);
        location.setText(applicationService.getCurrentPremise().getName());

        NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening this screen clears every notification the app is currently showing.
        nm.cancelAll();

        View userIconView = view.findViewById(R.id.userIconSmall);
        // The drawer-opening click handler is attached only when the inflated layout contains this
        // icon.
        if(userIconView != null) {
            userIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)(getActivity())).openDrawer();
                }
            });
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Row positions map one-to-one onto the summaries given to the adapter.
        OutstandingItemSummary item = (OutstandingItemSummary)getListAdapter().getItem(position);

        MainActivity activity = (MainActivity)getActivity();

        Bundle bundle = new Bundle();
        // Only per-item rows carry a FormItemSummary; message rows and form-level rows pass an
        // empty bundle, so only the form is opened.
        if(item.getFormItemSummary() != null) {
            bundle.putLong(FormItemDetailListFragment.CHECKLIST_ITEM_ID, item.getFormItemSummary().getChecklistItemId());
        }

        activity.loadFragment(item.getFormSummary(), bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    

    /**
     * Single-choice mode keeps the tapped row marked as activated; none turns that off.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Rebuilds all rows from the services on each call, then restarts both refresh loops; callers
     * are onResume and FullViewRefresher.
     */
    private void loadOutstandingList() {
        String username = applicationService.getCurrentUsername();
        Long premiseId = applicationService.getCurrentPremise() == null ? null : applicationService.getCurrentPremise().getId();

        // With no user or no premise, nothing is rebuilt, the header and adapter stay as they were
        // and no refresh is scheduled.
        if(username != null && premiseId != null) {
            List<OutstandingItemSummary> outstandingItems = new ArrayList<>();

            List<FormSummaryFull> forms = formService.fetchSummariesByUserAndPremise(username, premiseId);

            for(FormSummaryFull form : forms) {
                // A message row uses the message's received date and has no form item.
                OutstandingMessageSummary outstandingMessage = outstandingMessageService.fetchSummaryByFormAndPremise(form.getId(), premiseId);

                if(outstandingMessage != null) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();

                    sb.append(outstandingMessage.getMessage());

                    outstandingItems.add(new OutstandingItemSummary(sb, outstandingMessage.getReceivedDate(), null, form));
                }

                // Only in-progress forms add task rows; other forms contribute at most their
                // message row.
                if(form.isInProgress()) {
                    List<FormItemSummary> formItems = formItemService.fetchInProgressSummariesByForm(form.getId(), applicationService.getCurrentPremise().getId());

                    //If the form is a spot check, just make sure an item has been completed
                    if(form.getFormTypeEnum() == FormTypeEnum.SPOT_CHECK) {
                        SpannableStringBuilder sb = new SpannableStringBuilder();

                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

                        sb.append(form.getName());
                        // The span is set right after the name is the only text, so 0..name length
                        // makes only the form name bold.
                        sb.setSpan(boldStyle, 0, form.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // The flag is overwritten each pass but the loop breaks on the first
                        // completed item, so it ends true exactly when any item is completed; for
                        // [false, true, false] it stops at the second; an empty list leaves it
                        // false.
                        boolean hasCompletedItem = false;
                        for(FormItemSummary summary : formItems) {
                            hasCompletedItem = summary.isCompleted();
                            if(hasCompletedItem) {
                                break;
                            }
                        }

                        if(hasCompletedItem) {
                            sb.append(" needs to be marked as completed.");
                        } else {
                            sb.append(" needs to have at least one item completed.");
                        }

                        outstandingItems.add(new OutstandingItemSummary(sb, form.getStartDateMillis(), null, form));
                        // Skips the per-item loop, so a spot check never lists individual items.
                        continue;
                    }

                    // When no required item is left incomplete, the form gets the same single
                    // form-level line as a spot check instead of item lines.
                    if(form.getRequiredIncompleteCount() == 0) {
                        SpannableStringBuilder sb = new SpannableStringBuilder();

                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

                        sb.append(form.getName());
                        sb.setSpan(boldStyle, 0, form.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        boolean hasCompletedItem = false;
                        for(FormItemSummary summary : formItems) {
                            hasCompletedItem = summary.isCompleted();
                            if(hasCompletedItem) {
                                break;
                            }
                        }

                        if(hasCompletedItem) {
                            sb.append(" needs to be marked as completed.");
                        } else {
                            sb.append(" needs to have at least one item completed.");
                        }

                        outstandingItems.add(new OutstandingItemSummary(sb, form.getStartDateMillis(), null, form));
                        continue;
                    }

                    for(FormItemSummary formItem : formItems) {
                        // An item is listed only if it is incomplete, is required or flagged for
                        // remeasuring, and the item manager reports it can be completed.
                        if(!formItem.isCompleted() && (formItem.isRequired() || formItem.needsToBeRemeasured()) && itemManagerService.isCompleteable(formItem)) {
                            SpannableStringBuilder sb = new SpannableStringBuilder();

                            StyleSpan boldItem = new StyleSpan(Typeface.BOLD);
                            StyleSpan boldForm = new StyleSpan(Typeface.BOLD);

                            sb.append(formItem.getName());
                            sb.setSpan(boldItem, 0, formItem.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            sb.append(" in ");
                            sb.append(form.getName());
                            // The bold range is counted back from the end: item "Fridge", form
                            // "Opening" gives "Fridge in Opening" (length 17), so form bold spans
                            // 10..17.
                            sb.setSpan(boldForm, sb.length() - form.getName().length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // The closing phrase depends on the item type; temperature types say
                            // "remeasured" when flagged for remeasuring, and unlisted types fall
                            // to the generic phrase.
                            switch (formItem.getChecklistItem().getFormItemType()) {
                                case TEMPERATURE:
                                case TEMPERATURE_POWER:
                                    if(!formItem.needsToBeRemeasured()) {
                                        sb.append(" needs to be measured.");
                                    } else {
                                        sb.append(" needs to be remeasured.");
                                    }
                                    break;
                                case CHECKBOX:
                                case VALUE_LIST:
                                    sb.append(" needs to be answered.");
                                    break;
                                case TEXT_BOX:
                                    sb.append(" needs to be filled out.");
                                    break;
                                case IMAGE:
                                    sb.append(" needs to have a picture taken.");
                                    break;
                                default:
                                    sb.append(" needs to be completed.");
                                    break;
                            }

                            // Item rows keep the FormItemSummary so a tap can open that checklist
                            // item directly.
                            outstandingItems.add(new OutstandingItemSummary(sb, form.getStartDateMillis(), formItem, form));
                        }
                    }
                }
            }

            // Needs the fragment's view, which exists by onResume because onCreateView has already
            // run.
            TextView headerText = (TextView)getView().findViewById(R.id.listHeaderText);
            int count = outstandingItems.size();
            // Only a count of exactly one uses the singular; zero reads "0 Outstanding Items".
            if(count == 1) {
                headerText.setText(outstandingItems.size() + " Outstanding Item");
            } else {
                headerText.setText(outstandingItems.size() + " Outstanding Items");
            }

            // The first load creates the adapter; later loads replace its contents in place so the
            // list keeps its adapter.
            OutstandingItemListAdapter adapter = (OutstandingItemListAdapter)getListAdapter();
            if(adapter == null) {
                setListAdapter(new OutstandingItemListAdapter(getActivity(), outstandingItems));
            } else {
                adapter.clear();
                adapter.addAll(outstandingItems);
                adapter.notifyDataSetChanged();
            }

            // Pending callbacks are cleared before reposting so repeated loads do not stack extra
            // refresh loops.
            if(viewRefreshHandler != null) {
                viewRefreshHandler.removeCallbacksAndMessages(null);
            }
            if(fullViewRefreshHandler != null) {
                fullViewRefreshHandler.removeCallbacksAndMessages(null);
            }

            viewRefreshHandler.postDelayed(new ViewRefresher(), 1000L);
            fullViewRefreshHandler.postDelayed(new FullViewRefresher(), 60000L);
        }
    }

    /**
     * Re-runs the full rebuild, which itself reschedules both loops before the extra post below.
     */
    private class FullViewRefresher implements Runnable {

        @Override
        public void run() {
            loadOutstandingList();
            // Also queues a ViewRefresher on the full-refresh handler one minute later.
            fullViewRefreshHandler.postDelayed(new ViewRefresher(), 60000L);
        }
    }

    /**
     * Redraws the existing rows every second without querying the services again.
     */
    private class ViewRefresher implements Runnable {

        @Override
        public void run() {
            ArrayAdapter adapter = (ArrayAdapter)getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Reposts itself, so the loop runs until a handler queue clear in loadOutstandingList
            // or onStop.
            viewRefreshHandler.postDelayed(new ViewRefresher(), 1000L);
        }
    }

    @Override
    public void onStart() {
        //onStart called before onResume
        super.onStart();
        Log.v(LOG, "Outstanding fragment starting.");

    }

    @Override
    public void onResume() {
        // The list is rebuilt before super.onResume on every resume, so returning to the screen
        // always shows fresh data and restarts both loops.
        loadOutstandingList();
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(LOG, "Outstanding fragment pausing.");
    }

    /**
     * Stops the periodic list refreshes.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Stopping the refresh loops here keeps callbacks from touching the list or the view after
        // the fragment leaves the screen.
        viewRefreshHandler.removeCallbacksAndMessages(null);
        fullViewRefreshHandler.removeCallbacksAndMessages(null);
        Log.v(LOG, "Outstanding Item fragment stopping.");
    }

    /**
     * Does nothing on back and returns false.
     */
    @Override
    public boolean onBackPressed() {
        //do nothing
        return false;
    }

    @Override
    public Fragment getFragment() {
        // Returns itself so callers holding the ApplicationFragment interface can reach the
        // Fragment.
        return this;
    }

    /**
     * Puts the "Outstanding" title overlay on MainActivity; it is called from onCreateView, so it
     * needs the activity to be attached.
     */
    @Override
    public void showTitleButton() {
        ((MainActivity)getActivity()).createLogoOverlay(R.drawable.blank_title, "Outstanding", 378, 74, true);
    }

}
