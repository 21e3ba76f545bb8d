package ca.raltenix.worksheets.task;

import android.os.Handler;
import android.util.Log;

import ca.raltenix.worksheets.util.BluethermPacketUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Posted on the main thread: sends the probe the reading request packet, then posts itself again
 * after the fast delay (while an item is being measured) or the slow one.
 */
public class BluethermWriter implements Runnable {
	/**
	 * Tag for this writer's log lines.
	 */
	private static final String LOG = "BluethermWriter";

	private static final long FAST_DELAY_MS = 500;
	private static final long SLOW_DELAY_MS = 2000;

	private final OutputStream output;
	private final Handler handler;
	private volatile boolean fast = false;
	private volatile boolean cancelled = false;

	public BluethermWriter(OutputStream output, Handler handler) {
		this.output = output;
		this.handler = handler;
	}

	@Override
	public void run() {
		// A cancelled writer neither writes nor posts itself again.
		if (cancelled) {
			return;
		}
		try {
			output.write(BluethermPacketUtils.getRequestPacket());
			output.flush();
		} catch (IOException e) {
			Log.e(LOG, "Error writing to probe, stopping requests", e);
			// Returning without posting ends the request loop; nothing here starts it again.
			return;
		}
		// The delay is read on each run, so setFast takes effect from the next request.
		handler.postDelayed(this, fast ? FAST_DELAY_MS : SLOW_DELAY_MS);
	}

	public void setFast(boolean fast) {
		this.fast = fast;
	}

	public void cancel() {
		cancelled = true;
		handler.removeCallbacks(this);
	}
}
