package ca.raltenix.worksheets.task;

import static ca.raltenix.worksheets.activity.UserLoginFragmentTest.waitFor;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThermostatConnectionTaskTest {

	/** No probe connects; cancelling with interruption ends the polling at once, not after its 50 seconds. */
	@Test
	public void cancellingStopsThePolling() throws Exception {
		ThermostatConnectionTask task = new ThermostatConnectionTask();
		task.execute();
		// Gives the background polling time to start before it is cancelled.
		Thread.sleep(200);
		// true interrupts the worker. If the polling ran on, waitFor would fail before the task
		// finished.
		task.cancel(true);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}
}
