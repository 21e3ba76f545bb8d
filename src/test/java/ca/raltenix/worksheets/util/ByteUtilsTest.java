/*
 * Checks ByteUtils single-bit lookup and hex dumps of whole arrays or a slice.
 */
package ca.raltenix.worksheets.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ByteUtilsTest {

	@Test
	public void singleOnBitIndexFailsOnAnySecondOnBit() {
		// 0x10 has only bit 4 set, so the index is 4.
		assertEquals(4, ByteUtils.getSingleOnBitIndex((byte) 0x10, true));
		assertEquals(0, ByteUtils.getSingleOnBitIndex((byte) 0x81, false));
		assertThrows(IllegalArgumentException.class, () -> ByteUtils.getSingleOnBitIndex((byte) 0x06, true));
		// The flag changes the outcome for 0x81: false returns 0, true throws; 0x06 and 0x11 each
		// have two bits set.
		assertThrows(IllegalArgumentException.class, () -> ByteUtils.getSingleOnBitIndex((byte) 0x81, true));
		assertThrows(IllegalArgumentException.class, () -> ByteUtils.getSingleOnBitIndex((byte) 0x11, true));
	}

	@Test
	public void hexDumpOfPartOfAnArray() {
		byte[] bytes = {0x01, 0x2A, (byte) 0xFF, 0x10};
		assertEquals("01 2A FF 10", ByteUtils.hexDump(bytes, ' '));
		assertEquals("2A:FF", ByteUtils.hexDump(bytes, 1, 2, ':'));
		// Offset 2, length 2 covers FF and 10; a null separator joins them directly.
		assertEquals("FF10", ByteUtils.hexDump(bytes, 2, 2, null));
	}
}
