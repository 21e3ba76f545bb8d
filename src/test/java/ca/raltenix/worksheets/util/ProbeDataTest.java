/*
 * Builds a 128-byte packet with a checksum stored at its end and checks that validatePacket
 * accepts it only while payload, checksum byte order and length are intact, then checks the
 * UnitConversionUtils conversions and the half-degree rounding.
 */
package ca.raltenix.worksheets.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.raltenix.worksheets.enums.MeasurementSystem;
import ca.raltenix.worksheets.exception.AssertException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The classic probe's packet checks and the temperature unit conversions.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeDataTest {

	@Test
	public void packetsPassOnlyWithTheirChecksum() {
		assertTrue(BluethermPacketUtils.validatePacket(BluethermPacketUtils.getRequestPacket()));

		byte[] reply = new byte[128];
		reply[0] = 1;
		// Writes (4 + 300) * 100000 = 30,400,000 as four little-endian bytes at offsets 54 to 57.
		System.arraycopy(ByteUtils.longToLittleEndianBytes((4 + 300) * 100000L, 4), 0, reply, 54, 4);
		int crc = BluethermPacketUtils.calculateChecksum(reply);
		// The checksum is computed over the packet and then stored little-endian in its last two
		// bytes, 126 and 127.
		System.arraycopy(ByteUtils.intToLittleEndianBytes(crc, 2), 0, reply, 126, 2);
		assertTrue(BluethermPacketUtils.validatePacket(reply));

		byte[] corrupted = reply.clone();
		// Flipping one bit inside the written value must make validation fail.
		corrupted[55] ^= 0x01;
		assertFalse(BluethermPacketUtils.validatePacket(corrupted));
		byte[] swapped = reply.clone();
		// Swapping the two checksum bytes must fail, so byte order matters.
		swapped[126] = reply[127];
		swapped[127] = reply[126];
		assertFalse(BluethermPacketUtils.validatePacket(swapped));
		// A packet one byte short is rejected even though its bytes otherwise match.
		assertFalse(BluethermPacketUtils.validatePacket(Arrays.copyOf(reply, 127)));
		try {
			// calculateChecksum throws AssertException for 129 bytes, one more than the packet
			// size.
			BluethermPacketUtils.calculateChecksum(new byte[129]);
			fail();
		} catch (AssertException expected) {
		}
	}

	@Test
	public void temperaturesConvertBetweenUnits() {
		// 100 °C × 9/5 + 32 = 212 °F; -40 is the one value equal in both scales.
		assertEquals(212f, UnitConversionUtils.degreesCelsiusToFahrenheit(100f), 1e-4);
		assertEquals(-40f, UnitConversionUtils.degreesCelsiusToFahrenheit(-40f), 1e-4);
		assertEquals(100f, UnitConversionUtils.degreesFahrenheitToCelsius(212f), 1e-4);
		assertEquals(4f, UnitConversionUtils.convertDegreesCelsius(MeasurementSystem.METRIC, 4f), 1e-4);
		assertEquals(39.2f, UnitConversionUtils.convertDegreesCelsius(MeasurementSystem.IMPERIAL, 4f), 1e-4);
		// A null measurement system converts like IMPERIAL: 4 × 1.8 + 32 = 39.2.
		assertEquals(39.2f, UnitConversionUtils.convertDegreesCelsius(null, 4f), 1e-4);
		// manual entries: Fahrenheit to Celsius in half degrees
		assertEquals(4.5f, UnitConversionUtils.convertFahrenheitToCelsiusAndRound(40f), 0);
		// 39 °F is about 3.89 °C, nearest half degree 4.0; 40 °F is about 4.44 °C, so 4.5 above.
		assertEquals(4.0f, UnitConversionUtils.convertFahrenheitToCelsiusAndRound(39f), 0);
		assertEquals(37.0f, UnitConversionUtils.convertFahrenheitToCelsiusAndRound(98.6f), 0);
		assertEquals(-20.0f, UnitConversionUtils.convertFahrenheitToCelsiusAndRound(-4f), 0);
		// 30 °F is about -1.11 °C; the nearest half degree is -1.0, not -1.5.
		assertEquals(-1.0f, UnitConversionUtils.convertFahrenheitToCelsiusAndRound(30f), 0);
	}
}
