package ca.raltenix.worksheets.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import androidx.core.app.NavUtils;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dao.FormDaoImpl;
import ca.raltenix.worksheets.dao.ProcedureLogDaoImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogServiceImpl;
import ca.raltenix.worksheets.support.URLPortalHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 14: Settings opened from the action bar; each setting is stored, shown in its summary and
 * applied when MainActivity starts again. Then the portal URL's validation and the wipe on change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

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
	public void changedSettingsApplyBackInMainActivity() {
		// Form 1 has a schedule, so the default mode shows the All section too.
		assertTrue(app.drawer().contains("All"));
		SettingsActivity settings = openSettings();
		// "2" is shown as "Never show All".
		choose(settings, "kbfsm_drawer_display_mode", "2");
		choose(settings, "kbfsm_upload_time", "1");
		assertEquals("Never show All", settings.findPreference("kbfsm_drawer_display_mode").getSummary());
		assertEquals("1 minute", settings.findPreference("kbfsm_upload_time").getSummary());

		// Up leads back to MainActivity (the host only records it: its start is done here).
		assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
		// MainActivity was stopped by openSettings, so it is restarted and resumed.
		app.controller.restart().resume();
		app.idle();
		assertFalse(app.drawer().contains("All"));
		// The uploader now runs every minute.
		ProcedureLogServiceImpl.INSTANCE.fetchInProgressSummaryByFormAndPremise(1L, 2L, true);
		// Nothing at 59 s and one log at 60 s pins the upload to the one-minute mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(app.portal.logs().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, app.portal.logs().size());
	}

	@Test
	public void portalUrlIsValidatedAndAChangeWipesLocalData() {
		// Stored first so the summary shows it and entering it again counts as the same URL.
		PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putString("kbfsm_portal_url", "https://127.0.0.1:8443").commit();
		ProcedureLogServiceImpl.INSTANCE.fetchInProgressSummaryByFormAndPremise(1L, 2L, true);
		SettingsActivity settings = openSettings();
		EditTextPreference url = (EditTextPreference) settings.findPreference("kbfsm_portal_url");
		assertEquals("https://127.0.0.1:8443", url.getSummary());

		// Only https URLs are taken; a refused one changes nothing.
		assertFalse(enter(url, "http://127.0.0.1:8443"));
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid Portal URL", shadowOf(refused).getTitle());
		assertTrue(shadowOf(refused).getMessage().toString().contains("begins with \"https://\""));
		// The scheme alone is refused too.
		assertFalse(enter(url, "https://"));
		// The same URL again wipes nothing; another one deletes the logs and the configuration.
		assertTrue(enter(url, "https://127.0.0.1:8443"));
		assertEquals(1, ProcedureLogDaoImpl.INSTANCE.fetchAll().size());
		assertFalse(FormDaoImpl.INSTANCE.fetchAll().isEmpty());
		// Only the port differs, and that counts as another URL.
		assertTrue(enter(url, "https://127.0.0.1:9443"));
		assertTrue(ProcedureLogDaoImpl.INSTANCE.fetchAll().isEmpty());
		assertTrue(FormDaoImpl.INSTANCE.fetchAll().isEmpty());

		// The new URL survives a restart of MainActivity.
		app.controller.pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("https://127.0.0.1:9443", URLPortalHelper.getBasePath());
	}

	/** Taps Settings in the action bar; MainActivity is stopped behind it. */
	private SettingsActivity openSettings() {
		shadowOf(app.activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		// Settings comes in front, so MainActivity is paused and stopped as the system would do.
		app.controller.pause().stop();
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** What a list preference's dialog does when an entry is picked. */
	private static void choose(SettingsActivity settings, String key, String value) {
		ListPreference preference = (ListPreference) settings.findPreference(key);
		// As in the dialog, the value is stored only when the listener accepts it.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			preference.setValue(value);
		}
	}

	/** What the text preference's dialog does on OK. */
	private static boolean enter(EditTextPreference preference, String value) {
		boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
		if (accepted) {
			preference.setText(value);
		}
		return accepted;
	}
}
