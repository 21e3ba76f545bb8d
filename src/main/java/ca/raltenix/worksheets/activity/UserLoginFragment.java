/*
 * Shows the login list of users: onResume calls loadUserList, which keeps only the service users
 * whose username matches the name of an account of Constants.ACCOUNT_TYPE, sorts them and puts
 * them in a new UserAccountListAdapter. It then reapplies the filter text and attaches the
 * TextWatcher that refilters on every keystroke. onCreateView asks the host activity, cast to
 * MainActivity, to draw the title overlay. onViewCreated wires the new-user button to the
 * AccountManager add-account flow. It also wires an underlay that is visible only while the filter
 * field has focus, so a tap outside the field drops focus and hides the keyboard.
 */
package ca.raltenix.worksheets.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.listview.UserAccountListAdapter;
import ca.raltenix.worksheets.service.UserService;
import ca.raltenix.worksheets.service.impl.UserServiceImpl;
import ca.raltenix.worksheets.util.Constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * List fragment that shows only the accounts of type "ca.raltenix.worksheets.account" that also
 * exist as users in the user service, with a text filter over them.
 */
public class UserLoginFragment extends ListFragment implements ApplicationFragment {

    /**
     * Tag passed to every Log call in this fragment.
     */
    private static final String LOG = "UserLoginFragment";
    /**
     * Set as the filter field's hint in onViewCreated, so it shows while the field is empty.
     */
    private static final String HINT = "\uD83D\uDD0D Search";

    /**
     * Source of the user list that loadUserList intersects with the device accounts.
     */
    private UserService userService = UserServiceImpl.INSTANCE;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflated with no parent, so the view is not attached here; the framework adds the
        // returned view to the container, and the container argument is not used.
        View view =  View.inflate(getActivity(), R.layout.user_listview, null);
        // showTitleButton casts getActivity() to MainActivity, so hosting this fragment in any
        // other activity throws ClassCastException here.
        showTitleButton();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        Button newUserButton = (Button) view.findViewById(R.id.newUserButton);
        newUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG, "Trying to launch account manager");
                AccountManager am = AccountManager.get(getActivity());
                // Passing the activity lets the account manager start the authenticator's
                // add-account screen itself; with no callback, the list is not updated here but
                // when onResume runs loadUserList again after the user returns.
                am.addAccount(Constants.ACCOUNT_TYPE, Constants.AUTHTOKEN_TYPE, null, null, getActivity(),
                        null, null);

            }
        });

        final EditText userFilter = (EditText) view.findViewById(R.id.userFilterText);
        // Overlay that catches taps outside the filter field while it has focus.
        final View touchUnderlay = view.findViewById(R.id.touch_underlay);
        userFilter.setHint(HINT);

        userFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(LOG, "Focus changed on user filter, now: " + hasFocus);
                // Losing focus hides the underlay and the keyboard; gaining focus shows the
                // underlay so the next tap outside the field lands on it.
                if (!hasFocus) {
                    touchUnderlay.setVisibility(View.GONE);
                    hideKeyboard();
                } else {
                    touchUnderlay.setVisibility(View.VISIBLE);
                }
            }
        });

        touchUnderlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LOG, "Touching touchUnderlay");
                // The keyboard is hidden first, then clearFocus fires the focus listener's
                // no-focus branch, which hides the underlay and calls hideKeyboard a second time.
                hideKeyboard();
                userFilter.clearFocus();
            }
        });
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * getListView throws IllegalStateException if the fragment's view has not been created yet, so
     * call this only after onCreateView.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Needs the view to exist because it uses getListView and getView; onResume is where it runs.
     */
    public void loadUserList() {

        final AccountManager accountManager = AccountManager.get(getActivity());

        if (null != accountManager) {

            Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);

            ListView userListView = getListView();
            final EditText userFilter = (EditText) getView().findViewById(R.id.userFilterText);

            // With no accounts, the list and the filter are hidden and the watcher is detached, so
            // typing cannot reach a stale adapter.
            if (0 == accounts.length) {

                userListView.setVisibility(View.INVISIBLE);
                userFilter.setVisibility(View.INVISIBLE);
                userFilter.removeTextChangedListener(filterTextWatcher);

            } else {
                // filterUsers removes entries from the list returned by fetchAllUsers in place, so
                // that list must be mutable.
                List<UserSummary> users = filterUsers(userService.fetchAllUsers(), accounts);

                // Sorts by UserSummary's natural ordering, so UserSummary must be Comparable.
                Collections.sort(users);

                // A new adapter is built on every load and replaces any earlier one.
                userListView.setAdapter(new UserAccountListAdapter(this, users));

                ((UserAccountListAdapter) userListView.getAdapter()).notifyDataSetChanged();
                // The field may still hold filter text from before, so the new list is filtered by it.
                ((UserAccountListAdapter) userListView.getAdapter()).getFilter().filter(userFilter.getText());

                userListView.setVisibility(View.VISIBLE);
                userFilter.setVisibility(View.VISIBLE);
                userFilter.addTextChangedListener(filterTextWatcher);

            }
        }
    }

    /**
     * Only onTextChanged acts: it passes the current text to the adapter's filter, and the null
     * check covers a list that has never been given an adapter.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            UserAccountListAdapter adapter = (UserAccountListAdapter)getListView().getAdapter();

            if (null != adapter) {
                adapter.getFilter().filter(s);
            }
        }

    };


    /**
     * Keeps a user only if its username equals, case-sensitively, the name of some account, and
     * returns the same list it was given. For users [a, b, c] and accounts [b]: at i=0, a is
     * removed and i goes to -1, then back to 0; b is found; at i=1, c is removed. The result is
     * [b]. A null username throws NullPointerException.
     */
    private List<UserSummary> filterUsers(List<UserSummary> users, Account[] accounts) {

        // Wraps the array only for indexed access in the inner loop.
        List<Account> accountsList = Arrays.asList(accounts);

        for (int i = 0; i < users.size(); i++) {

            UserSummary user = users.get(i);
            boolean found = false;

            for (int j = 0; j < accountsList.size(); j++
                    ) {

                Account account = accountsList.get(j);

                if (user.getUsername().equals(account.name)) {

                    found = true;
                    break;
                }

            }

            // After a removal the next user shifts down into index i, so i is stepped back to
            // avoid skipping it.
            if (!found) {
                users.remove(i);
                i--;
            }

        }

        return users;
    }



    /**
     * Uses the window token of whichever view currently has focus in the activity; when nothing
     * has focus the method does nothing. HIDE_NOT_ALWAYS leaves a keyboard open if it was shown
     * with SHOW_FORCED.
     */
    private void hideKeyboard() {
        Log.i(LOG, "Hiding keyboard on user screen");
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(LOG, "User fragment starting2222.");

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume makes accounts added through the new-user button appear when
        // the user returns.
        loadUserList();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(LOG, "User fragment pausing.");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(LOG, "User fragment stopping.");
    }

    @Override
    public boolean onBackPressed() {
        // Takes no action on back and returns false in every case.
        return false;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void showTitleButton() {
        // Asks MainActivity to draw the user title drawable with fixed arguments.
        Log.v(LOG, "Should show user title button");
        ((MainActivity)getActivity()).createLogoOverlay(R.drawable.user_title, "", 173, 74, false);
    }

}
