package ca.raltenix.worksheets.task;

import android.os.Handler;
import android.util.Log;

import ca.raltenix.worksheets.dto.BluethermReading;
import ca.raltenix.worksheets.service.BluethermService;
import ca.raltenix.worksheets.service.impl.BluethermServiceImpl;
import ca.raltenix.worksheets.util.BluethermPacketUtils;
import ca.raltenix.worksheets.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Runs on its own thread: collects 128-byte packets from the probe's socket, checks each with
 * BluethermPacketUtils.validatePacket and posts what it holds to BluethermServiceImpl through the
 * handler (main thread). Packet type is byte 0: 1 a reading reply, 3 the probe button, 5 a
 * shutdown.
 */
public class BluethermReader implements Runnable {
	private static final String LOG = "BluethermReader";

	private static final int PACKET_LENGTH = 128;
	private static final int TYPE_READING = 1;
	private static final int TYPE_BUTTON = 3;
	private static final int TYPE_SHUTDOWN = 5;
	/** Sensor 1 temperature, unsigned little endian, (degrees C + 300) x 100000 */
	private static final int SENSOR1_OFFSET = 54;
	/** Battery, little endian */
	private static final int BATTERY_OFFSET = 94;
	private static final long NO_READING_LIMIT = 0xFFFFFFFDL;

	private final InputStream input;
	private final Handler handler;
	private final BluethermService bluethermService = BluethermServiceImpl.INSTANCE;
	private volatile boolean cancelled = false;

	public BluethermReader(InputStream input, Handler handler) {
		this.input = input;
		this.handler = handler;
	}

	@Override
	public void run() {
		byte[] packet = new byte[PACKET_LENGTH];
		int filled = 0;
		try {
			while (!cancelled) {
				// The read asks only for the rest of the packet, so bytes of the next packet never
				// land in this one.
				int read = input.read(packet, filled, PACKET_LENGTH - filled);
				// End of stream stops the reader, and a partly filled packet is dropped.
				if (read < 0) {
					break;
				}
				filled += read;
				if (filled == PACKET_LENGTH) {
					if (BluethermPacketUtils.validatePacket(packet)) {
						// handlePacket gets a copy, because the buffer is reused for the next
						// packet.
						handlePacket(packet.clone());
						filled = 0;
					} else {
						// out of step with the probe: drop one byte and look again
						System.arraycopy(packet, 1, packet, 0, PACKET_LENGTH - 1);
						// The buffer is left one byte short of a packet, so the next read fetches
						// one byte and the check runs again one offset later.
						filled = PACKET_LENGTH - 1;
					}
				}
			}
		} catch (IOException e) {
			// After cancel, a read error is not logged.
			if (!cancelled) {
				Log.e(LOG, "Error reading from probe", e);
			}
		}
		Log.i(LOG, "Reader finished");
	}

	private void handlePacket(byte[] packet) {
		switch (packet[0]) {
		case TYPE_READING:
			long raw = ByteUtils.littleEndianUnsignedBytesToLong(packet, SENSOR1_OFFSET, 4);
			// A raw value of 0, or of 0xFFFFFFFD and above, means there is no sensor reading.
			if (raw == 0 || raw >= NO_READING_LIMIT) {
				Log.w(LOG, "Reading packet without a sensor reading");
				return;
			}
			// For example, raw 32500000 gives (32500000 - 30000000) / 100000 = 25.0 degrees C.
			final BluethermReading reading = new BluethermReading(new Date(), (raw - 300 * 100000L) / 100000d,
					ByteUtils.littleEndianUnsignedBytesToInt(packet, BATTERY_OFFSET, 2));
			post(new Runnable() {
				public void run() {
					bluethermService.onReceivedReading(reading);
				}
			});
			break;
		case TYPE_BUTTON:
			post(new Runnable() {
				public void run() {
					bluethermService.onProbeButtonPressed();
				}
			});
			break;
		case TYPE_SHUTDOWN:
			post(new Runnable() {
				public void run() {
					bluethermService.onProbeShutdown();
				}
			});
			break;
		default:
			Log.d(LOG, "Ignoring packet of type " + packet[0]);
		}
	}

	private void post(Runnable runnable) {
		// Once cancelled, packets that were already read are not passed on.
		if (!cancelled) {
			handler.post(runnable);
		}
	}

	public void cancel() {
		cancelled = true;
	}
}
