package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.TemperatureReadValueSummary;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.task.BluethermReader;
import ca.raltenix.worksheets.util.BluethermPacketUtils;
import ca.raltenix.worksheets.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * The classic Bluetherm probe: the paired device named by the serial setting, over Robolectric's
 * Bluetooth socket, fed real 128-byte packets.
 */
@RunWith(RobolectricTestRunner.class)
public class BluethermServiceImplTest {

	private FormScreen screen;
	private int requestsSeen = 0;

	@After
	public void tearDown() throws Exception {
		BluethermConnectionServiceImpl.INSTANCE.disconnect();
		if (screen != null) {
			screen.close();
		}
	}

	/** A packet as the probe sends it: type in byte 0, sensor 1 at 54-57, battery at 94-95, CRC last. */
	static byte[] packet(int type, double celsius, int battery) {
		byte[] packet = new byte[128];
		packet[0] = (byte) type;
		// The temperature is sent as (celsius + 300) * 100000 in 4 little-endian bytes; for
		// example, 3.2 C becomes 30320000.
		System.arraycopy(ByteUtils.longToLittleEndianBytes(Math.round((celsius + 300) * 100000), 4), 0, packet, 54, 4);
		System.arraycopy(ByteUtils.intToLittleEndianBytes(battery, 2), 0, packet, 94, 2);
		// The checksum is computed only after every other field is written, so any later change to
		// the packet breaks it, as at 596.
		System.arraycopy(ByteUtils.intToLittleEndianBytes(BluethermPacketUtils.calculateChecksum(packet), 2), 0, packet, 126, 2);
		return packet;
	}

	/** Waits for the probe's threads, running what they post to the main thread when idle. */
	private static void waitFor(BooleanSupplier condition, boolean idle) throws InterruptedException {
		// Waits at most 1000 × 10 ms, about 10 s of real time, since the probe's threads run
		// outside the looper.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			if (idle) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Whether the main thread's queue holds what the reader thread posted. */
	private static boolean readerPosted() {
		// The queue is locked because the reader thread enqueues into it at the same time.
		// mMessages is the head of its linked list.
		synchronized (Looper.getMainLooper().getQueue()) {
			for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
				// Matching by class-name prefix catches callbacks of BluethermReader's nested and
				// lambda classes.
				if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(BluethermReader.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Sends the probe's packet and waits until the reader has handed it to the main thread. */
	private void send(OutputStream probe, InputStream requests, byte[] packet) throws Exception {
		probe.write(packet);
		probe.flush();
		// No idling while waiting, so the posted message stays in the queue until it is seen.
		// FormScreen.idle then runs it.
		waitFor(BluethermServiceImplTest::readerPosted, false);
		FormScreen.idle();
		// what the app asked for meanwhile: whole request packets
		byte[] request = new byte[128];
		// Every request the app wrote must be a whole 128-byte request packet.
		while (requests.available() > 0) {
			assertEquals(128, requests.read(request, 0, 128));
			assertArrayEquals(BluethermPacketUtils.getRequestPacket(), request);
			requestsSeen++;
		}
	}

	/** The paired probe of serial 12345. */
	private static void pairProbe() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The device name ends in the serial stored in the preference below; the bonded device is
		// found by that serial.
		BluetoothDevice probeDevice = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(probeDevice).setName("BlueTherm 12345");
		shadowOf(adapter).setBondedDevices(Collections.singleton(probeDevice));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("kbfsm_probe_serial", "12345").putString("kbfsm_probe_mode", "1").commit();
	}

	/** A connected socket whose input stream cannot be had. */
	@Implements(BluetoothSocket.class)
	public static class SocketWithoutStreams extends ShadowBluetoothSocket {
		@Implementation
		@Override
		protected InputStream getInputStream() {
			// The generic throw lets the checked IOException escape a method that does not declare
			// it.
			return SocketWithoutStreams.<RuntimeException>fail(new IOException("no stream"));
		}

		@SuppressWarnings("unchecked")
		private static <E extends Exception> InputStream fail(Exception e) throws E {
			throw (E) e;
		}
	}

	@Test
	@Config(shadows = SocketWithoutStreams.class)
	public void connectionWithoutStreamsIsReportedAsFailed() throws Exception {
		pairProbe();
		screen = new FormScreen("1", true);
		// the connecting dialog gives way to the connection error
		waitFor(() -> ReflectionHelpers.getField(BluethermServiceImpl.INSTANCE, "connectionDialog") == null, true);
		assertEquals("Retry", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertFalse(BluethermServiceImpl.INSTANCE.isConnected());
	}

	@Test
	public void stableProbeReadingIsSaved() throws Exception {
		pairProbe();
		screen = new FormScreen("1", true);
		waitFor(() -> BluethermServiceImpl.INSTANCE.isConnected(), true);
		BluetoothSocket socket = ReflectionHelpers.getField(BluethermConnectionServiceImpl.INSTANCE, "socket");
		OutputStream probe = shadowOf(socket).getInputStreamFeeder();
		InputStream requests = shadowOf(socket).getOutputStreamSink();

		screen.openForm(null, "Daily Kitchen Checks");
		FormItemSummary fridge = screen.tap("Walk-in fridge");
		// the live reading, in the user's Fahrenheit, and the battery in the action bar
		send(probe, requests, packet(1, 3.2, 80));
		// 3.2 C is 37.76 F, shown as 38.
		assertEquals("38", ((TextView) screen.activity.findViewById(R.id.tempReading)).getText().toString());
		// The battery title appears only after the looper advances a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("80%", shadowOf(screen.activity).getOptionsMenu().findItem(R.id.action_probe).getTitle().toString());

		// the button starts capture; three steady reads (low mode) are stable at the next one
		send(probe, requests, packet(3, 0, 0));
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.drawDelta).getVisibility());
		// The saved value is 3.2, not the last read sent (3.1).
		for (double read : new double[] { 3.6, 3.3, 3.2, 3.1 }) {
			send(probe, requests, packet(1, read, 80));
		}
		List<TemperatureReadValueSummary> saved = TemperatureItemReadServiceImpl.INSTANCE.fetchReadValues(fridge.getTemperatureItemId(), fridge.getProcedureLogId());
		assertEquals(1, saved.size());
		assertEquals(3.2, saved.get(0).getTemperature().doubleValue(), 1e-6);
		assertEquals(ChecklistEntrySourceEnum.PROBE, saved.get(0).getSource());
		assertTrue(saved.get(0).isInRange());

		// a packet whose checksum fails is dropped; a shutdown ends the connection
		byte[] corrupt = packet(1, 30, 20);
		// Flips one bit after the checksum was computed, so the check fails and the packet is
		// dropped.
		corrupt[60] ^= 1;
		// Written without waiting because a dropped packet posts nothing to wait for.
		probe.write(corrupt);
		send(probe, requests, packet(5, 0, 0));
		// The battery is still 80%: the corrupt packet's 20 was never applied.
		assertEquals("80%", BluethermServiceImpl.INSTANCE.getBatteryState().getBatteryLife());
		assertFalse(BluethermServiceImpl.INSTANCE.isConnected());
		assertTrue(requestsSeen > 0);
	}
}
