/*
 * Exercises the message service singleton against a database opened fresh in setUp, after
 * AppState.reset. One test saves messages under keys k1 to k4, then reads them back by premise and
 * by form and premise. Reading back after each step checks three things: a later save under a key
 * replaces that key's message, SUCCESS and deleteByKey remove messages, and an already expired
 * message is not returned.
 */
package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.raltenix.worksheets.dto.OutstandingMessageSummary;
import ca.raltenix.worksheets.enums.MessageLevelEnum;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushed messages: one per key (a later push replaces it), removed by a SUCCESS push or by key,
 * and dropped once expired.
 */
@RunWith(RobolectricTestRunner.class)
public class OutstandingMessageServiceImplTest {

	private final OutstandingMessageServiceImpl messages = OutstandingMessageServiceImpl.INSTANCE;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		DatabaseServiceImpl.INSTANCE.openDatabase(RuntimeEnvironment.getApplication());
	}

	@Test
	public void savedByKeyDeletedBySuccessOrKeyAndExpired() {
		long now = System.currentTimeMillis();
		long later = now + 3600000;
		messages.save(2L, 1L, "k1", "Checks due", now, later, MessageLevelEnum.INFO);
		messages.save(2L, 1L, "k1", "Checks overdue", now, later, MessageLevelEnum.ERROR);
		messages.save(2L, 2L, "k2", "Spot check due", now, later, MessageLevelEnum.WARNING);
		messages.save(1L, 1L, "k3", "Checks due", now, later, MessageLevelEnum.WARNING);
		// The second k1 save replaced the first, so only "Checks overdue ERROR" is listed. k3 is
		// missing because it was saved for premise 1.
		assertEquals("[k1 1 Checks overdue ERROR, k2 2 Spot check due WARNING]", list(messages.fetchSummariesByPremise(2L)));
		assertEquals("k3", messages.fetchSummaryByFormAndPremise(1L, 1L).getKey());

		// A SUCCESS save under k1 removes the k1 message instead of storing a new one, so form 1
		// at premise 2 then has nothing.
		messages.save(2L, 1L, "k1", "Checks done", now, later, MessageLevelEnum.SUCCESS);
		assertNull(messages.fetchSummaryByFormAndPremise(1L, 2L));
		messages.deleteByKey("k2");
		assertTrue(messages.fetchSummariesByPremise(2L).isEmpty());

		// A message past its expiry is not kept.
		messages.save(2L, 1L, "k4", "Checks due", now - 7200000, now - 1, MessageLevelEnum.WARNING);
		// The k4 window ended 1 ms before now, with a start two hours earlier, so nothing is
		// returned for premise 2.
		assertTrue(messages.fetchSummariesByPremise(2L).isEmpty());
		// k3 outlives the deletions because it belongs to premise 1.
		assertEquals("k3", messages.fetchSummaryByFormAndPremise(1L, 1L).getKey());
	}

	/**
	 * Formats each summary as "key formId message level" and sorts the strings, so the expected
	 * text does not depend on fetch order.
	 */
	private static String list(List<OutstandingMessageSummary> summaries) {
		return summaries.stream().map(m -> m.getKey() + " " + m.getFormId() + " " + m.getMessage() + " " + m.getMessageLevel())
				.sorted().collect(Collectors.toList()).toString();
	}
}
