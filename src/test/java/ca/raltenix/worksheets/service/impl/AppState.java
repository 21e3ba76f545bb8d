package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.DatabaseHelper;
import ca.raltenix.worksheets.dto.UserSummary;

import java.lang.reflect.Field;

/**
 * Test support: the app's enum singletons outlive a test inside Robolectric's sandbox, so each
 * test puts back the state of a fresh process (no database helper, no user, no activity).
 */
public final class AppState {

	private AppState() {
	}

	public static void reset() throws Exception {
		DatabaseHelper helper = (DatabaseHelper) get(DatabaseServiceImpl.INSTANCE, "databaseHelper");
		if (helper != null) {
			// The helper is closed before its field is cleared, so the next test does not inherit
			// an open database.
			helper.close();
		}
		set(DatabaseServiceImpl.INSTANCE, "databaseHelper", null);
		// These names must match the declared field names exactly. A rename makes getDeclaredField
		// throw NoSuchFieldException.
		for (String name : new String[] {"activity", "currentUser", "currentPremise", "currentFragment", "registrationId", "gcm"}) {
			set(ApplicationServiceImpl.INSTANCE, name, null);
		}
		set(ApplicationServiceImpl.INSTANCE, "started", false);
		set(ApplicationServiceImpl.INSTANCE, "repeatedSyncCount", 0);
		set(SynchronizePortalServiceImpl.INSTANCE, "autoUploader", null);
	}

	/** Sets the current user as ApplicationServiceImpl.registerCurrentUser does, without a screen. */
	public static void setCurrentUser(UserSummary user) throws Exception {
		set(ApplicationServiceImpl.INSTANCE, "currentUser", user);
	}

	private static Object get(Object target, String name) throws Exception {
		// getDeclaredField sees only fields declared on the target's own class, not inherited
		// ones.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
