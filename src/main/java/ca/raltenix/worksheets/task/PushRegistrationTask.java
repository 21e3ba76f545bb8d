/*
 * Runs the portal push registration off the main thread. It reads the user's credentials through
 * UserAuthUtils, then passes them with the first PushRegistrationDetails to
 * ResultsUploadServiceImpl.registerForPush.
 */
package ca.raltenix.worksheets.task;

import android.os.AsyncTask;
import android.util.Log;

import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dto.PushRegistrationDetails;
import ca.raltenix.worksheets.exception.CommunicationException;
import ca.raltenix.worksheets.service.ResultsUploadService;
import ca.raltenix.worksheets.service.impl.ResultsUploadServiceImpl;
import ca.raltenix.worksheets.util.UserAuthUtils;

/**
 * Sends the push registration id for the chosen premise to the portal, with the current user's
 * credentials, off the main thread.
 */
public class PushRegistrationTask extends AsyncTask<PushRegistrationDetails, Void, Void> {
	private static final String LOG = "PushRegistrationTask";

	/**
	 * The service is the shared singleton, not an instance owned by the task.
	 */
	private ResultsUploadService resultsUploadService = ResultsUploadServiceImpl.INSTANCE;

	/**
	 * The activity is held only so that UserAuthUtils can read the current user's credentials from
	 * it.
	 */
	private MainActivity activity;

	public PushRegistrationTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(PushRegistrationDetails... params) {
		try {
			// Only params[0] is used, so execute must be given at least one details object.
			resultsUploadService.registerForPush(UserAuthUtils.getUserAuth(activity), params[0]);
			Log.i(LOG, "Push registration sent for premise " + params[0].getPremiseId());
		} catch (CommunicationException e) {
			// A CommunicationException is only logged; other runtime exceptions are not caught
			// here.
			Log.w(LOG, "Push registration not sent: " + e.getMessage());
		}
		return null;
	}
}
