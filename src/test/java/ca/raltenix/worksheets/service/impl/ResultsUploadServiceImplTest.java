package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.raltenix.worksheets.activity.RunningApp;
import ca.raltenix.worksheets.dao.ImageDaoImpl;
import ca.raltenix.worksheets.dao.ProcedureLogDaoImpl;
import ca.raltenix.worksheets.domain.Image;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.UploadStatus;
import ca.raltenix.worksheets.dto.UserAuth;
import ca.raltenix.worksheets.exception.CommunicationException;
import ca.raltenix.worksheets.support.URLPortalHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.PersistenceException;

/**
 * The rules the background upload rests on: which logs are outstanding, what markUploaded deletes,
 * and that results and photos that the portal did not take stay queued.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsUploadServiceImplTest {

	private static final UserAuth USER2 = new UserAuth("user2", "pass2");

	private final ResultsUploadServiceImpl upload = ResultsUploadServiceImpl.INSTANCE;
	private final ProcedureLogServiceImpl logs = ProcedureLogServiceImpl.INSTANCE;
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
	public void outstandingLogsAndWhatMarkUploadedDeletes() {
		// With true, the lookup creates the in-progress log for form 1 at premise 2. The next line
		// adds an entry to it.
		String kitchen = logs.fetchInProgressSummaryByFormAndPremise(1L, 2L, true).getInstanceId();
		answer(1L, 101L, System.currentTimeMillis());
		String spotCheck = logs.fetchInProgressSummaryByFormAndPremise(2L, 2L, true).getInstanceId();
		// The spot check is completed before any upload, so one completed log and one in-progress
		// log go together.
		logs.completeProcedureLog(2L, 2L, "user2");

		// Never uploaded: both go; the completed one is then deleted, the one in progress kept.
		assertTrue(upload.uploadOutstanding(USER2).isSuccess());
		assertEquals("IN_PROGRESS", app.portal.logs().get(kitchen).attr("state"));
		assertEquals("COMPLETE", app.portal.logs().get(spotCheck).attr("state"));
		// The completed log is deleted locally once the portal has it. The in-progress one stays
		// and records its upload date.
		assertNull(ProcedureLogDaoImpl.INSTANCE.findByInstanceId(spotCheck));
		Long uploaded = ProcedureLogDaoImpl.INSTANCE.findByInstanceId(kitchen).getUploadDateMillis();
		assertTrue(logs.fetchOutstandingProcedureResults().isEmpty());

		// Only an entry dated after the upload makes it outstanding again.
		answer(1L, 101L, uploaded);
		assertTrue(logs.fetchOutstandingProcedureResults().isEmpty());
		answer(1L, 101L, uploaded + 1);
		assertFalse(logs.fetchOutstandingProcedureResults().isEmpty());
		assertTrue(upload.uploadOutstanding(USER2).isSuccess());
		assertTrue(logs.fetchOutstandingProcedureResults().isEmpty());

		// Abandoning ends it: it goes once more and is deleted.
		logs.abandonProcedureLog(1L, 2L, "user2");
		assertFalse(logs.fetchOutstandingProcedureResults().isEmpty());
		upload.uploadOutstanding(USER2);
		assertEquals("ABANDONED", app.portal.logs().get(kitchen).attr("state"));
		assertTrue(ProcedureLogDaoImpl.INSTANCE.fetchAll().isEmpty());
	}

	@Test
	public void resultsAndPhotosThePortalDidNotTakeStayQueued() {
		FormItemSummary photo = item(1L, 106L);
		// Checklist item 106 of form 1 takes a photo. These four bytes are what the portal is
		// later expected to hold.
		ProcedureLogEntryServiceImpl.INSTANCE.saveImage(photo, new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2}, System.currentTimeMillis(), "user2", 2L);
		Image image = ImageDaoImpl.INSTANCE.fetchAll().get(0);
		// The photo's file sits in the app's files directory under the image name, so the test can
		// watch it being deleted.
		File file = new File(app.activity.getFilesDir(), image.getImageName());

		// A wrong password: the portal refuses both.
		UserAuth wrong = new UserAuth("user2", "wrong");
		// With the wrong password, both the results and the image upload are refused. The log
		// stays outstanding and the image stays queued.
		assertFalse(upload.uploadOutstanding(wrong).isSuccess());
		upload.uploadImages(wrong);
		assertFalse(logs.fetchOutstandingProcedureResults().isEmpty());
		assertEquals(1, ImageDaoImpl.INSTANCE.fetchImagesToUpload().size());

		// Taken: the photo is marked uploaded and kept while its entry is.
		assertTrue(upload.uploadOutstanding(USER2).isSuccess());
		upload.uploadImages(USER2);
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2},
				app.portal.images().get(image.getProcedureLogInstanceId() + "/" + image.getProcedureLogEntryInstanceId()));
		assertTrue(ImageDaoImpl.INSTANCE.fetch(image.getId()).isUploaded());
		// An uploaded photo keeps its row and file while its log entry still exists.
		assertTrue(file.exists());
		// Once the completed log and its entries are gone, the photo's row and file go too.
		logs.completeProcedureLog(1L, 2L, "user2");
		upload.uploadOutstanding(USER2);
		upload.uploadImages(USER2);
		assertTrue(ImageDaoImpl.INSTANCE.fetchAll().isEmpty());
		assertFalse(file.exists());

		// The portal unreachable: the error is reported and the log stays queued.
		logs.fetchInProgressSummaryByFormAndPremise(1L, 2L, true);
		app.portal.stop();
		UploadStatus status = upload.uploadOutstanding(USER2);
		assertFalse(status.isSuccess());
		assertTrue(status.getError() instanceof CommunicationException);
		// The failed upload leaves the log in progress and still outstanding.
		assertNotNull(logs.fetchInProgressSummaryByFormAndPremise(1L, 2L, false));
		assertFalse(logs.fetchOutstandingProcedureResults().isEmpty());
	}

	@Test
	public void anAnswerThatCannotBeReadIsTheUploadError() throws Exception {
		answer(1L, 101L, System.currentTimeMillis());
		// a portal that answers with a page of its own
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			byte[] page = "<html><body>Down for maintenance</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		URLPortalHelper.setBaseUrl("http://127.0.0.1:" + other.getAddress().getPort());
		try {
			UploadStatus status = upload.uploadOutstanding(USER2);
			assertFalse(status.isSuccess());
			// The reply cannot be read as XML, so the error's cause is Simple XML's
			// PersistenceException. The log stays queued.
			assertTrue(status.getError().getCause() instanceof PersistenceException);
			assertFalse(logs.fetchOutstandingProcedureResults().isEmpty());
		} finally {
			other.stop(0);
			URLPortalHelper.setBaseUrl(app.portal.baseUrl());
		}
	}

	/**
	 * Searches form items for the checklist item id and fails the test if none matches. equals
	 * compares the boxed Long values, not their references.
	 */
	private static FormItemSummary item(Long formId, Long checklistItemId) {
		for (FormItemSummary item : FormItemServiceImpl.INSTANCE.fetchItemListByForm(formId, null)) {
			if (item.getChecklistItemId().equals(checklistItemId)) {
				return item;
			}
		}
		throw new AssertionError("No item " + checklistItemId);
	}

	/**
	 * Saves the answer "1" for the item at premise 2 as user2 with the given entry date. Since
	 * that date decides whether a log is outstanding again, the tests pass it in.
	 */
	private static void answer(Long formId, Long checklistItemId, long date) {
		ProcedureLogEntryServiceImpl.INSTANCE.saveChecklistAnswer(item(formId, checklistItemId), "1", date, "user2", 2L);
	}
}
