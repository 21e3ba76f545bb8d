package ca.raltenix.worksheets.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.activity.RunningApp;
import ca.raltenix.worksheets.dao.ImageDaoImpl;
import ca.raltenix.worksheets.dao.ProcedureLogDaoImpl;
import ca.raltenix.worksheets.domain.Image;
import ca.raltenix.worksheets.dto.UserAuth;
import ca.raltenix.worksheets.service.impl.ProcedureLogEntryServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogServiceImpl;
import ca.raltenix.worksheets.service.impl.SynchronizePortalServiceImpl;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12: while the app runs, the AutoUploader sends the results, then the photos, to the portal
 * every upload interval, and once more when the app stops. Then finish and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploaderTest {

	/**
	 * A new RunningApp is started before each test and stopped after it, so one test's uploads and
	 * images never reach the next.
	 */
	private RunningApp app;

	@Before
	public void setUp() throws Exception {
		app = RunningApp.start();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void resultsAndPhotoReachThePortal() {
		FormItemDetailListFragment form = app.openForm("Daily Kitchen Checks");
		app.takePhoto(form, "Photo of the display counter");
		// The photo just taken is the only image stored at this point, so index 0 is that photo.
		Image image = ImageDaoImpl.INSTANCE.fetchAll().get(0);
		String log = image.getProcedureLogInstanceId();
		String entry = image.getProcedureLogEntryInstanceId();
		// The run at the start found nothing; the next one comes after the 5 minute interval.
		assertTrue(app.portal.logs().isEmpty());
		// Advances the main looper's clock, which runs the uploader's pending run once its 5
		// minute delay has passed.
		idleFor(Duration.ofMinutes(5));
		assertEquals("IN_PROGRESS", app.portal.logs().get(log).attr("state"));
		assertEquals("user2", app.portal.entries().get(entry).attr("username"));
		// The portal files each image under "logId/entryId".
		assertNotNull(app.portal.images().get(log + "/" + entry));
		assertTrue(ImageDaoImpl.INSTANCE.fetch(image.getId()).isUploaded());
		assertNotNull(ProcedureLogDaoImpl.INSTANCE.findByInstanceId(log).getUploadDateMillis());
		assertTrue(ProcedureLogServiceImpl.INSTANCE.fetchOutstandingProcedureResults().isEmpty());

		// A new photo is sent once more when the app stops, and nothing runs after that.
		app.takePhoto(form, "Photo of the display counter");
		// Taking the photo again for the same item keeps this image's id and clears its uploaded
		// flag.
		assertFalse(ImageDaoImpl.INSTANCE.fetch(image.getId()).isUploaded());
		// Pausing and stopping the activity brings the last run, which sends the new photo.
		app.controller.pause().stop();
		// Runs the last upload that the stop posted.
		app.idle();
		assertTrue(ImageDaoImpl.INSTANCE.fetch(image.getId()).isUploaded());
		assertTrue(ProcedureLogServiceImpl.INSTANCE.fetchOutstandingProcedureResults().isEmpty());
		// An answer saved after the stop, one second ahead of now. If ten minutes pass and it is
		// still outstanding, no run came after the stop.
		ProcedureLogEntryServiceImpl.INSTANCE.saveChecklistAnswer(app.item(form, "Work surfaces cleaned and sanitised"), "1",
				System.currentTimeMillis() + 1000, "user2", 2L);
		idleFor(Duration.ofMinutes(10));
		assertFalse(ProcedureLogServiceImpl.INSTANCE.fetchOutstandingProcedureResults().isEmpty());
	}

	@Test
	public void finishLetsOneMoreRunAndCancelStopsIt() {
		// The app's own uploader is stopped (cancelled): its pending run does nothing.
		SynchronizePortalServiceImpl.INSTANCE.stopAutoUploader();
		// This leaves a result for form 1 at premise 2 waiting to be sent. With the app's uploader
		// cancelled, the portal must still have no log ten minutes later.
		ProcedureLogServiceImpl.INSTANCE.fetchInProgressSummaryByFormAndPremise(1L, 2L, true);
		idleFor(Duration.ofMinutes(10));
		assertTrue(app.portal.logs().isEmpty());

		Handler handler = new Handler(Looper.getMainLooper());
		// The interval here is 1, and the one-minute idle below reaches its next run.
		AutoUploader uploader = new AutoUploader(handler, 1, new UserAuth("user2", "pass2"));
		// Called directly, not posted. It uploads, then posts its own next run on the handler.
		uploader.run();
		app.idle();
		assertEquals(1, app.portal.logs().size());
		assertTrue(handler.hasCallbacks(uploader));
		// Cancelled while its next run is pending: that run uploads nothing and posts no other.
		uploader.cancel();
		// A second outstanding result, so the cancelled run would have something to send if it
		// still uploaded.
		ProcedureLogServiceImpl.INSTANCE.fetchInProgressSummaryByFormAndPremise(2L, 2L, true);
		idleFor(Duration.ofMinutes(1));
		assertEquals(1, app.portal.logs().size());
		assertFalse(handler.hasCallbacks(uploader));

		// Finishing: the run still uploads, and no further run is posted.
		AutoUploader finishing = new AutoUploader(handler, 1, new UserAuth("user2", "pass2"));
		// Set before the run, so that run uploads but does not post another.
		finishing.finish();
		handler.post(finishing);
		app.idle();
		assertEquals(2, app.portal.logs().size());
		assertFalse(handler.hasCallbacks(finishing));
	}

	/**
	 * Runs every main-looper callback that falls due within the duration, moving the looper's
	 * clock forward.
	 */
	private static void idleFor(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}
}
