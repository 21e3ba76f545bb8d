/*
 * Waits on a worker thread for the probe service to report a connection, polling isConnected every
 * 500 ms. It makes up to 10 attempts of 10 checks each, about 50 seconds at most, and an interrupt
 * ends the wait early. The code only observes the connection and never starts one.
 */
package ca.raltenix.worksheets.task;

import android.os.AsyncTask;
import android.util.Log;

import ca.raltenix.worksheets.service.impl.BluethermServiceImpl;
import ca.raltenix.worksheets.support.ProbeInterface;

public class ThermostatConnectionTask extends AsyncTask<Void, Void, Void> {
	private static final String LOG = "ThermoConnectionTask";

	private static final int MILLIS_BETWEEN_CHECKS = 500;
	private static final int CHECKS_BEFORE_REATTEMPT = 10;
	private static final int MAX_CONNECTION_ATTEMPTS = 10;

	private ProbeInterface bluethermService = BluethermServiceImpl.INSTANCE;

	@Override
	protected Void doInBackground(Void... params) {
		for (int attemptCount = 0; attemptCount < MAX_CONNECTION_ATTEMPTS; attemptCount++) {
			Log.d(LOG, "Connection attempt " + (attemptCount + 1) + " isCancelled = " + isCancelled());

			if (bluethermService.isConnected()) {
				break;
			}

			for (int checkCount = 0; checkCount < CHECKS_BEFORE_REATTEMPT; checkCount++) {
				try {
					Thread.sleep(MILLIS_BETWEEN_CHECKS);

					if (bluethermService.isConnected()) {
						// This break leaves only the inner loop. The outer loop's next attempt
						// then sees isConnected and exits.
						break;
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		return null;
	}
}
