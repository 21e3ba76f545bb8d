/*
 * Checks PushDetailType.fromString: a known name gives its constant, and an unknown name or null
 * gives unknown instead of throwing.
 */
package ca.raltenix.worksheets.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PushDetailTypeTest {

	@Test
	public void aMissingOrUnknownNameIsUnknown() {
		assertEquals(PushDetailType.SYNC_REQUEST, PushDetailType.fromString("SYNC_REQUEST"));
		assertEquals(PushDetailType.unknown, PushDetailType.fromString("OTHER"));
		assertEquals(PushDetailType.unknown, PushDetailType.fromString(null));
	}
}
