package ca.raltenix.worksheets.activity;

import android.app.Fragment;

/**
 * A screen that MainActivity shows in its content frame, opened from a drawer entry.
 */
public interface ApplicationFragment {

	/**
	 * Gives the fragment the first chance at Back; false leaves it to the activity.
	 */
	boolean onBackPressed();

	/**
	 * The fragment itself, for the fragment transaction.
	 */
	Fragment getFragment();

	/**
	 * Shows this screen's title overlay in the action bar.
	 */
	void showTitleButton();

}
