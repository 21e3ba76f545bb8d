/*
 * Shows the stored user accounts as a filterable list in the login fragment, one row per full
 * name. Tapping a row's icon registers that user as current through the application service.
 * Long-pressing the icon asks for confirmation, then deletes the account through the user service
 * and has the fragment reload its list. Filtering by a typed prefix runs through UserListFilter,
 * which replaces the users field that getCount and getView both read, so the rows match the last
 * published filter result.
 */
package ca.raltenix.worksheets.listview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.activity.UserLoginFragment;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.UserService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.UserServiceImpl;
import ca.raltenix.worksheets.support.TextViewGothic;
import ca.raltenix.worksheets.support.TextViewSteelfish;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class UserAccountListAdapter extends ArrayAdapter<UserSummary> {
    /**
     * Guards the copies taken from originalValues, because performFiltering runs on a Filter
     * worker thread while the lists are also used on the UI thread.
     */
    private final Object lock = new Object();
    private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
    private UserService userService = UserServiceImpl.INSTANCE;

    private Filter userListFilter;
    private MainActivity mainActivity;
    /**
     * The list currently displayed. It starts as the constructor's list and is replaced by each
     * filter result, while the superclass keeps its own reference to the constructor's list.
     */
    private List<UserSummary> users;
    /**
     * Full unfiltered list, copied from users the first time a filter runs and used as the source
     * for every later filter.
     */
    private ArrayList<UserSummary> originalValues;
    private Context context;
    private UserLoginFragment fragment;
    
    public UserAccountListAdapter(UserLoginFragment userFragment, List<UserSummary> users) {
        super(userFragment.getActivity(), R.layout.user_item, users);
        this.mainActivity = (MainActivity)userFragment.getActivity();
        this.context = mainActivity;
        this.users = users;
        this.fragment = userFragment;
        userListFilter = new UserListFilter();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = null;
		if (convertView == null) {
			row = inflater.inflate(R.layout.user_item, parent, false);
		} else {
			row = convertView;
		}
		
		TextView labelText = (TextView)row.findViewById(R.id.name);
		ImageView userIcon = (ImageView)row.findViewById(R.id.userIcon);
		// Reads from users rather than getItem, so each row matches the filtered list that
		// getCount reports.
		final UserSummary user = this.users.get(position);
		labelText.setText(user.getFullName());

        // Listeners are reattached on every bind so that a recycled row acts on the user now at
        // this position, captured through the final local.
        userIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d("User List", "Long pressed on " + user.getFullName());

                TextViewSteelfish message = new TextViewSteelfish(mainActivity);
                message.setText("Remove " + user.getFullName().trim() + "'s account?");
                message.setTextColor(mainActivity.getResources().getColor(R.color.darkText));
                message.setPadding(10, 10, 10, 10);
                message.setTextSize(20);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(mainActivity, R.style.CustomDialogTheme)).setCancelable(false).setView(message).setPositiveButton("Remove User", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        userService.deleteUser(user.getUsername(), mainActivity);
                        dialog.dismiss();

                        // The adapter itself removes nothing from its lists. After the delete it
                        // invalidates its views and relies on the fragment's loadUserList call to
                        // refresh the shown accounts.
                        notifyDataSetInvalidated();
                        fragment.loadUserList();
                    }
                }).setNegativeButton("Keep User", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                View customTitleView = dialog.getLayoutInflater().inflate(
                        R.layout.generic_dialog_title, null);
                TextViewGothic dialogTitle = (TextViewGothic) customTitleView
                        .findViewById(R.id.dialogTitle);
                dialogTitle.setText("Remove User");
                dialog.setCustomTitle(customTitleView);
                dialog.show();
                // Looks up the platform title divider by name to recolour it. It is done after
                // show() because the view exists only then, and not every platform's dialog has it.
                int dividerId = dialog.getContext().getResources()
                        .getIdentifier("android:id/titleDivider", null, null);
                View divider = dialog.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(mainActivity.getResources().getColor(
                            R.color.black));
                }
                return true;
            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes this row's user the current user. The long-press handler returns true, so
                // a long press is consumed and does not also fire this click.
                applicationService.registerCurrentUser(user);
            }
        });

		return row;
	}
	
	@SuppressLint("DefaultLocale")
	private String getInitials(UserSummary user) {
		StringBuffer initials = new StringBuffer();
		if (user.hasName()) {
			if (user.getFirstName() != null) {
				initials.append(user.getFirstName().charAt(0));
			}
			if (user.getLastName() != null) {
				initials.append(user.getLastName().charAt(0));
			}
		} else {
			initials.append(user.getUsername().charAt(0));
		}
		return initials.toString().toUpperCase().trim();
	}
	
	@Override
	public Filter getFilter() {
		return userListFilter;
	}
	
	/**
	 * Matches without regard to case against each user's full name. A name passes if it starts
	 * with the prefix or if any space-separated word does, so "sm" keeps "Anna Smith" through its
	 * second word.
	 */
	private class UserListFilter extends Filter {
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// The snapshot is taken on the first filter, before users has ever been replaced, so
			// it holds the complete list rather than a filtered one.
			if (originalValues == null) {
				synchronized (lock) {
					originalValues = new ArrayList<UserSummary>(users);
				}
			}
			if (prefix == null || prefix.length() == 0) {
				ArrayList<UserSummary> list;
				synchronized (lock) {
					list = new ArrayList<UserSummary>(originalValues);
				}
				results.values = list;
				results.count = list.size();
			} else {
				String prefixString = prefix.toString().toLowerCase();
				ArrayList<UserSummary> values;
				synchronized (lock) {
					values = new ArrayList<UserSummary>(originalValues);
				}
				final int count = values.size();
				ArrayList<UserSummary> newValues = new ArrayList<UserSummary>();
				for (int i = 0; i < count; i++) {
					final UserSummary value = values.get(i);
					final String valueText = value.getFullName().toLowerCase();
					if (valueText.startsWith(prefixString)) {
						newValues.add(value);
					} else {
						// match the prefix against each word of the full name
						final String[] words = valueText.split(" ");
						final int wordCount = words.length;
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(value);
								break;
							}
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}
		
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread. Swapping the displayed list and notifying here keeps getCount
			// and getView in step.
			users = (List<UserSummary>) results.values;
			notifyDataSetChanged();
		}

	}

	@Override
	public int getCount() {
		return users.size();
	}
}
