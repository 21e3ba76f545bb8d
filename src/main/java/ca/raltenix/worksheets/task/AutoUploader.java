package ca.raltenix.worksheets.task;

import android.os.Handler;
import android.util.Log;

import ca.raltenix.worksheets.dto.UploadStatus;
import ca.raltenix.worksheets.dto.UserAuth;

/**
 * Posted on a Handler by SynchronizePortalServiceImpl: each run uploads the outstanding results,
 * then the photos (UploadTask), and the next run is posted the given minutes after the upload
 * ends. finish() lets one more run happen and posts no further one; cancel() stops it.
 */
public class AutoUploader implements Runnable {
	private static final String LOG = "AutoUploader";

	private Handler handler;
	private Integer minutes;
	private UserAuth userAuth;
	private volatile boolean cancelled = false;
	private volatile boolean finishing = false;

	public AutoUploader(Handler handler, Integer minutes, UserAuth userAuth) {
		this.handler = handler;
		this.minutes = minutes;
		this.userAuth = userAuth;
	}

	@Override
	public void run() {
		if (!cancelled) {
			Log.i(LOG, "Uploading results and images");
			new UploadTask(this).execute();
		}
	}

	/**
	 * Called by UploadTask on the main thread once the upload ends.
	 */
	public void handleUploadResults(UploadStatus uploadStatus) {
		if (uploadStatus.isSuccess()) {
			Log.i(LOG, "Results uploaded" + (uploadStatus.getMessage() == null ? "" : ": " + uploadStatus.getMessage()));
		} else {
			Log.w(LOG, "Results not uploaded: " + uploadStatus.getMessage(), uploadStatus.getError());
		}
		if (!cancelled && !finishing) {
			// The next run is scheduled from the end of this upload. 60L keeps the product in long
			// arithmetic: for example, 15 minutes gives 900000 ms.
			handler.postDelayed(this, minutes * 60L * 1000L);
		}
	}

	public void finish() {
		// A run that is already posted still uploads; only its follow-up is not posted.
		finishing = true;
	}

	public void cancel() {
		// A posted run then does nothing, and no further run is posted.
		cancelled = true;
	}

	public UserAuth getUserAuth() {
		return userAuth;
	}
}
