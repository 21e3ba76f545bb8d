package ca.raltenix.worksheets.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.support.DrawerListItem;
import ca.raltenix.worksheets.support.DrawerListItemContainer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalStandIn;

/**
 * Test support for the photo, upload, push and settings tests, on AppStart: the portal stand-in
 * with its configuration stored as a sync stores it, user2 (one premise, Harbour Cafe) as an
 * account and a local user, as the app's authenticator leaves them, MainActivity launched with the
 * camera permission granted too, and user2 chosen by its icon. Async tasks run at once on the
 * calling thread.
 */
public final class RunningApp {

	public final PortalStandIn portal;
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	private RunningApp(PortalStandIn portal, ActivityController<MainActivity> controller) {
		this.portal = portal;
		this.controller = controller;
		this.activity = controller.get();
	}

	public static RunningApp start() throws Exception {
		PortalStandIn portal = AppStart.startPortal();
		// AsyncTasks run at once on the calling thread, so no waiting is needed; stop() restores
		// the executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The device's Bluetooth address is its device id in uploads.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:01");
		// Stored before launch, so user2 already has its premise when chosen.
		AppStart.storeUser2WithConfiguration();

		RunningApp running = new RunningApp(portal, AppStart.launch());
		AppStart.chooseUser(running.activity, 0);
		running.idle();
		return running;
	}

	public void stop() {
		portal.stop();
		// Resets the executor so later tests get the default.
		ShadowPausedAsyncTask.reset();
	}

	/** Runs the main thread for a second: the form screen redraws its rows every second. */
	public void idle() {
		// One second covers the form screen's per-second row redraw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The titles of the drawer's rows, as shown. */
	public List<String> drawer() {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.drawer_list)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((DrawerListItemContainer) adapter.getItem(i)).getItem().getTitle());
		}
		return titles;
	}

	public DrawerListItem drawerItem(String title) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.drawer_list)).getAdapter();
		// The title must be listed: indexOf gives -1 otherwise.
		return ((DrawerListItemContainer) adapter.getItem(drawer().indexOf(title))).getItem();
	}

	/** Taps the drawer row and returns the screen it opens. */
	public Fragment open(String title) {
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		int position = drawer().indexOf(title);
		// Only the position matters to the click; no row view is passed.
		drawer.performItemClick(null, position, position);
		idle();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	public FormItemDetailListFragment openForm(String name) {
		return (FormItemDetailListFragment) open(name);
	}

	/** Scrolls the form to its end and returns the shown row of the item with that name. */
	public View row(FormItemDetailListFragment form, String name) {
		ListView list = form.getListView();
		// Only laid-out rows are searched, so the list is scrolled to its end and the named item
		// must be among the last rows shown.
		list.setSelection(form.getListAdapter().getCount() - 1);
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i shows the item at the first visible position plus i.
			FormItemSummary item = (FormItemSummary) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item.getChecklistItem().getName().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + name);
	}

	/** Taps the camera of the photo item's row: the camera dialog opens. */
	public AlertDialog openCamera(FormItemDetailListFragment form, String name) {
		row(form, name).findViewById(R.id.camera).performClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public void takePhoto(FormItemDetailListFragment form, String name) {
		openCamera(form, name).findViewById(R.id.takePhoto).performClick();
		idle();
	}

	public FormItemSummary item(FormItemDetailListFragment form, String name) {
		// Searches the adapter, not the shown rows, so off-screen items are found too.
		for (int i = 0; i < form.getListAdapter().getCount(); i++) {
			FormItemSummary item = (FormItemSummary) form.getListAdapter().getItem(i);
			if (item.getChecklistItem().getName().equals(name)) {
				return item;
			}
		}
		throw new AssertionError("No item " + name);
	}
}
