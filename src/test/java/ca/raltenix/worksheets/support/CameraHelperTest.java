/*
 * Drives the running app through one photo capture on the form screen and one cancelled capture.
 * It checks the permission request, the camera dialog, the stored image and its log entry, and the
 * row's thumbnail. RunningApp starts the app before the test and stops it after. app.idle()
 * follows each click or permission result, so the work they post runs before the checks.
 */
package ca.raltenix.worksheets.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.activity.RunningApp;
import ca.raltenix.worksheets.dao.ImageDaoImpl;
import ca.raltenix.worksheets.dao.ProcedureLogEntryDaoImpl;
import ca.raltenix.worksheets.domain.Image;
import ca.raltenix.worksheets.domain.ProcedureLogEntry;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogServiceImpl;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 10: a photo item of the form screen opens the camera (asking for its permission first), and
 * the picture is saved with its entry and shown as the row's thumbnail; Cancel saves nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

	private RunningApp app;

	@Before
	public void setUp() throws Exception {
		// A fresh app for the test, stopped in tearDown.
		app = RunningApp.start();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void photoIsSavedWithItsEntry() {
		// The first photo asks for the camera permission; once granted, the camera opens.
		shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		FormItemDetailListFragment form = app.openForm("Daily Kitchen Checks");
		// Kept so the check after openCamera can show that no new dialog opened while the
		// permission was missing.
		Dialog before = ShadowDialog.getLatestDialog();
		app.openCamera(form, "Photo of the display counter");
		ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		// The grant below is delivered with this same code and these permissions, as the platform
		// would return them.
		assertEquals(MainActivity.CAMERA_PERMISSION_REQUEST_CODE, request.requestCode);
		assertSame(before, ShadowDialog.getLatestDialog());
		// The permission is granted in the shadow before the result is delivered, so a later
		// permission check passes.
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		app.idle();
		// The camera is the newest dialog, and the service reports a photo in progress while it is
		// open.
		AlertDialog camera = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(camera.isShowing());
		assertTrue(ApplicationServiceImpl.INSTANCE.isTakingPhoto());
		camera.findViewById(R.id.takePhoto).performClick();
		app.idle();

		// Exactly one image row, whose file exists under the app's files directory.
		List<Image> images = ImageDaoImpl.INSTANCE.fetchAll();
		assertEquals(1, images.size());
		Image image = images.get(0);
		assertTrue(new File(app.activity.getFilesDir(), image.getImageName()).exists());
		// The image links to a log entry for checklist item 106 by user2 and to the in-progress
		// procedure log of form 1 at premise 2.
		ProcedureLogEntry entry = ProcedureLogEntryDaoImpl.INSTANCE.fetchByInstanceId(image.getProcedureLogEntryInstanceId());
		assertEquals(Long.valueOf(106), entry.getChecklistItemId());
		assertEquals("user2", entry.getUsername());
		assertEquals(ProcedureLogServiceImpl.INSTANCE.fetchInProgressSummaryByFormAndPremise(1L, 2L, false).getInstanceId(),
				image.getProcedureLogInstanceId());
		// The row's summary now carries the image name and counts as completed; the dialog has
		// closed and the photo flag is cleared.
		FormItemSummary item = app.item(form, "Photo of the display counter");
		assertEquals(image.getImageName(), item.getImageName());
		assertTrue(item.isCompleted());
		assertFalse(camera.isShowing());
		assertFalse(ApplicationServiceImpl.INSTANCE.isTakingPhoto());
		assertEquals(View.VISIBLE, app.row(form, "Photo of the display counter").findViewById(R.id.thumbnail).getVisibility());

		// Cancel frees the camera and ends the capture with nothing saved.
		AlertDialog again = app.openCamera(form, "Photo of the display counter");
		// The negative button is Cancel; the image count stays at the one from the first capture.
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		app.idle();
		assertFalse(again.isShowing());
		assertFalse(ApplicationServiceImpl.INSTANCE.isTakingPhoto());
		assertEquals(1, ImageDaoImpl.INSTANCE.fetchAll().size());
	}
}
