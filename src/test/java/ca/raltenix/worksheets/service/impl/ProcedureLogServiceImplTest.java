/*
 * Drives the procedure log service over the configuration that AppStart.configuration loads before
 * each test, and checks results through the DAOs and the outstanding message service. The first
 * test follows a log through begin, complete and abandon, and checks the log state, the form
 * premise's last completion and the outstanding message. The second test serializes
 * fetchOutstandingProcedureResults with Simple XML and searches the text. It checks which logs are
 * outstanding after entries are saved, after markUploaded, and after a later entry and a
 * completion.
 */
package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.raltenix.worksheets.activity.AppStart;
import ca.raltenix.worksheets.dao.FormPremiseDaoImpl;
import ca.raltenix.worksheets.dao.ProcedureLogDaoImpl;
import ca.raltenix.worksheets.domain.ProcedureLog;
import ca.raltenix.worksheets.domain.xml.portal.result.FSMResult;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.ProcedureLogSummary;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.enums.MessageLevelEnum;

import java.io.StringWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

/** Logs of the stand-in's forms 1 (checklist, scheduled) and 2 (spot check) at premise 2. */
@RunWith(RobolectricTestRunner.class)
public class ProcedureLogServiceImplTest {

	private final ProcedureLogServiceImpl service = ProcedureLogServiceImpl.INSTANCE;

	@Before
	public void setUp() throws Exception {
		AppStart.configuration();
	}

	@Test
	public void beginCompleteAndAbandon() throws Exception {
		service.beginProcedureLog(1L, 1, 2L, "user2");
		// A second begin for the same form and premise adds no row, as the count of 1 below shows.
		service.beginProcedureLog(1L, 1, 2L, "user2");
		List<ProcedureLog> logs = ProcedureLogDaoImpl.INSTANCE.fetchAll();
		assertEquals(1, logs.size());
		assertEquals("IN_PROGRESS", logs.get(0).getStateType());
		assertTrue(logs.get(0).getInstanceId().startsWith("PL-"));
		// With the flag false, the lookup only finds an existing log. No spot check log has been
		// started, so it returns null. With true, the next call creates one, and the row count
		// goes to 2.
		assertNull(service.fetchInProgressSummaryByFormAndPremise(2L, 2L, false));
		ProcedureLogSummary spotCheck = service.fetchInProgressSummaryByFormAndPremise(2L, 2L, true);
		assertEquals(2, ProcedureLogDaoImpl.INSTANCE.fetchAll().size());

		// Complete ends the log, clears the form's outstanding message and stamps the form's last completion.
		OutstandingMessageServiceImpl.INSTANCE.save(2L, 1L, "k1", "Do the checks", System.currentTimeMillis(),
				System.currentTimeMillis() + 60000, MessageLevelEnum.WARNING);
		// The message just saved was for premise 2 and form 1, the same pair that is completed
		// here.
		service.completeProcedureLog(1L, 2L, "user2");
		ProcedureLog completed = ProcedureLogDaoImpl.INSTANCE.fetch(logs.get(0).getId());
		assertEquals("COMPLETE", completed.getStateType());
		// The last completion is stamped with exactly the log's end time.
		assertEquals(completed.getEndDateMillis(), FormPremiseDaoImpl.INSTANCE.fetch(1L, 2L).getLastCompletedDateMillis());
		assertNull(OutstandingMessageServiceImpl.INSTANCE.fetchSummaryByFormAndPremise(1L, 2L));
		assertNull(service.fetchInProgressSummaryByFormAndPremise(1L, 2L, false));

		// Abandon ends the log without counting as a completion.
		service.abandonProcedureLog(2L, 2L, "user2");
		ProcedureLog abandoned = ProcedureLogDaoImpl.INSTANCE.fetch(spotCheck.getId());
		assertEquals("ABANDONED", abandoned.getStateType());
		assertTrue(abandoned.getEndDateMillis() != null);
		// Abandoning sets an end time but leaves lastCompleted null for form 2.
		assertNull(FormPremiseDaoImpl.INSTANCE.fetch(2L, 2L).getLastCompletedDateMillis());
	}

	/** What goes up: logs never uploaded, finished since, or with newer entries; markUploaded keeps only logs in progress. */
	@Test
	public void resultsForUpload() throws Exception {
		long now = System.currentTimeMillis();
		List<FormItemSummary> items = FormItemServiceImpl.INSTANCE.fetchItemListByForm(1L, null);
		// No begin call comes before these saves, yet the XML below shows a log IN_PROGRESS, so
		// saving the first entry produces the log.
		ProcedureLogEntryServiceImpl.INSTANCE.saveChecklistAnswer(items.get(0), "1", now, "user2", 2L);
		ProcedureLogEntryServiceImpl.INSTANCE.saveTemperatureReading(items.get(1), 3.5, null, null, null, null,
				ChecklistEntrySourceEnum.DEFAULT, now, "user2", 2L);
		String xml = xml(service.fetchOutstandingProcedureResults());
		assertTrue(xml, xml.contains("state=\"IN_PROGRESS\""));
		// The first item's answer appears as checklist-item-id 101 with value 1, and the reading
		// appears as 3.5.
		assertTrue(xml, xml.contains("checklist-item-id=\"101\""));
		assertTrue(xml, xml.contains("value=\"1\""));
		assertTrue(xml, xml.contains("3.5"));

		String instanceId = ProcedureLogDaoImpl.INSTANCE.fetchAll().get(0).getInstanceId();
		// markUploaded on a log still in progress keeps the row but takes it out of the
		// outstanding results.
		service.markUploaded(instanceId);
		assertTrue(service.fetchOutstandingProcedureResults().isEmpty());
		assertEquals(1, ProcedureLogDaoImpl.INSTANCE.fetchAll().size());

		// An answer dated a minute after the first entries makes the log outstanding again.
		ProcedureLogEntryServiceImpl.INSTANCE.saveChecklistAnswer(items.get(2), "GOOD", now + 60000, "user2", 2L);
		assertFalse(service.fetchOutstandingProcedureResults().isEmpty());
		service.completeProcedureLog(1L, 2L, "user2");
		assertTrue(xml(service.fetchOutstandingProcedureResults()).contains("state=\"COMPLETE\""));
		// Once the log is COMPLETE, markUploaded deletes its row, so no logs remain.
		service.markUploaded(instanceId);
		assertTrue(ProcedureLogDaoImpl.INSTANCE.fetchAll().isEmpty());
	}

	/**
	 * Writes the result with a Simple XML Persister into a string, so the asserts can search for
	 * attributes.
	 */
	private static String xml(FSMResult result) throws Exception {
		StringWriter out = new StringWriter();
		new Persister().write(result, out);
		return out.toString();
	}
}
