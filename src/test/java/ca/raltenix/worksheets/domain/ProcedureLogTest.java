/*
 * Checks that a ProcedureLog with an upload date set and no entries added reports that no upload
 * is required.
 */
package ca.raltenix.worksheets.domain;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcedureLogTest {

	@Test
	public void anUploadedLogWithoutEntriesNeedsNoUpload() {
		ProcedureLog log = new ProcedureLog();
		log.setUploadDateMillis(1000L);
		assertFalse(log.isUploadRequired());
	}
}
