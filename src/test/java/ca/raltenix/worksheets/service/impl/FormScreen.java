package ca.raltenix.worksheets.service.impl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.AppStart;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.support.DrawerListItemContainer;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import portal.PortalStandIn;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Test support for the temperature jobs, on AppStart: MainActivity started against the portal
 * stand-in with its configuration synced, the stand-in's user2 (one premise, Fahrenheit) chosen
 * by its icon, the probe type set, and a form opened from the drawer.
 */
public final class FormScreen {

	public final PortalStandIn portal;
	public final MainActivity activity;
	public FormItemDetailListFragment fragment;

	/**
	 * @param probeType kbfsm_probe_type; the probe counts as available only when probeAvailable
	 */
	public FormScreen(String probeType, boolean probeAvailable) throws Exception {
		// Cleared before anything starts, so the launch below finds no activity, device or
		// callback left in the service singletons by an earlier test.
		resetProbes();
		// Frames only as the clock is moved: left free, the form list's smooth scroll
		// (AbsListView.PositionScroller) posts frames without end and idle() never returns.
		ShadowChoreographer.setPaused(true);
		portal = AppStart.startPortal();
		Application app = RuntimeEnvironment.getApplication();
		// commit(), not apply(): the probe settings must be written before the activity is
		// launched.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("kbfsm_probe_type", probeType)
				.putBoolean("kbfsm_probe_available", probeAvailable)
				.commit();
		AppStart.storeUser2WithConfiguration();
		activity = AppStart.launch().get();
		AppStart.chooseUser(activity, 0);
		idle();
	}

	/** The probe services outlive a test too: back to a fresh process's state. */
	private static void resetProbes() throws Exception {
		BluethermConnectionServiceImpl.INSTANCE.disconnect();
		// LocalBroadcastManager keeps its one instance in a static, so a receiver registered in an
		// earlier test would still get this test's broadcasts. The handle is null when that
		// service never set one.
		Object thermaLibCallbacks = ReflectionHelpers.getField(BluethermBLEServiceImpl.INSTANCE, "thermaLibCallbackHandle");
		if (thermaLibCallbacks != null) {
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver((BroadcastReceiver) thermaLibCallbacks);
		}
		clear(BluethermServiceImpl.INSTANCE, "activity", "measuredItemReading", "currentFragment", "connectionDialog", "started", "connected", "skippingTemperature");
		clear(BluethermBLEServiceImpl.INSTANCE, "activity", "thermaLib", "thermaLibCallbackHandle", "currentFragment", "measuredItemReading",
				"connectedDevice", "deviceListGroup", "progressBar", "shouldRestartScan", "skippingTemperature", "batteryPercent");
		clear(IRSensorBLEServiceImpl.INSTANCE, "activity", "currentFragment", "measuredItemReading", "connectedDevice", "gattCallback",
				"deviceListGroup", "progressBar", "shouldRestartScan", "skippingTemperature", "batteryPercent");
		((java.util.Map<?, ?>) ReflectionHelpers.getField(IRSensorBLEServiceImpl.INSTANCE, "devices")).clear();
		ThermaLib.close();
	}

	private static void clear(Object target, String... names) {
		for (String name : names) {
			// getField hands primitives back boxed, so a boolean or int field shows as Boolean or
			// Integer and gets false or 0, which a primitive field can hold where null could not.
			// A field that is null is set to null again.
			Class<?> type = ReflectionHelpers.getField(target, name) == null ? Object.class : ReflectionHelpers.getField(target, name).getClass();
			ReflectionHelpers.setField(target, name, type == Boolean.class ? false : type == Integer.class ? 0 : null);
		}
	}

	/** Runs the main looper for a second, with the frames that fall in it. */
	public static void idle() {
		// idleFor, not idle(): idle() runs only what is due now and would leave the paused frames
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the form's entry in the drawer, after the section header that holds it when given. */
	public FormScreen openForm(String section, String name) {
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		// The section header is a drawer entry of its own; it is tapped first, by the same search.
		if (section != null) {
			openForm(null, section);
		}
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (name.equals(((DrawerListItemContainer) drawer.getAdapter().getItem(i)).getItem().getTitle())) {
				drawer.performItemClick(null, i, i);
				// Runs the pending transaction now, so the content frame holds the new fragment
				// when it is looked up.
				activity.getFragmentManager().executePendingTransactions();
				idle();
				// Left as it was when the entry opens something other than a form's item list.
				if (activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FormItemDetailListFragment) {
					fragment = (FormItemDetailListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
				}
				return this;
			}
		}
		throw new AssertionError("no drawer entry " + name);
	}

	/** Taps the item's row in the form. */
	public FormItemSummary tap(String itemName) {
		// Needs a form opened by openForm first; fragment is null until then.
		ListView list = fragment.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FormItemSummary item = (FormItemSummary) list.getAdapter().getItem(i);
			if (itemName.equals(item.getName())) {
				list.performItemClick(null, i, i);
				idle();
				return item;
			}
		}
		throw new AssertionError("no item " + itemName);
	}

	public void close() throws Exception {
		activity.finish();
		portal.stop();
		resetProbes();
	}
}
