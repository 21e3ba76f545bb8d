package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.raltenix.worksheets.activity.RunningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chosen premise is registered for pushes with the device's registration id.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationServiceImplTest {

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
	public void premiseChosenWithoutARegistrationIdIsNotRegistered() throws Exception {
		// Starting the app registered the chosen premise once.
		assertEquals(1, app.portal.registrations().size());
		// chosen again while the app holds no id (getRegistrationId's "" until registering ends)
		ReflectionHelpers.setField(ApplicationServiceImpl.INSTANCE, "registrationId", "");
		// The log is cleared so that only messages from this call are counted.
		ShadowLog.clear();
		ApplicationServiceImpl.INSTANCE.registerCurrentUser(ApplicationServiceImpl.INSTANCE.getCurrentUser());
		app.idle();
		// The registration task logs nothing because no registration was attempted.
		assertTrue(ShadowLog.getLogsForTag("PushRegistrationTask").isEmpty());
	}
}
