/*
 * A single enum instance manages a classic Bluetooth socket to the probe. connect starts one
 * BluetoothConnectionTask on the thread pool, and the connecting flag blocks overlapping attempts.
 * onConnect takes the resulting socket, replaces any earlier connection, opens its streams, starts
 * a BluethermReader on a new thread and posts a BluethermWriter to a Handler, then reports success
 * or failure to BluethermServiceImpl.finishedConnect. disconnect cancels both workers and closes
 * the streams and socket, and fastRead and slowRead switch the writer's speed.
 */
package ca.raltenix.worksheets.service.impl;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.service.BluethermConnectionService;
import ca.raltenix.worksheets.task.BluethermReader;
import ca.raltenix.worksheets.task.BluethermWriter;
import ca.raltenix.worksheets.task.BluetoothConnectionTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public enum BluethermConnectionServiceImpl implements BluethermConnectionService {
    INSTANCE;

    private static final String LOG = "BluethermConnectionServiceImpl";

    private BluetoothSocket socket = null;

    private InputStream socketInput = null;

    private OutputStream socketOutput = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that first initialises this enum,
     * so that thread must have one, and posted work runs there.
     */
    private Handler readCallbackHandler = new Handler();
    private Handler writeHandler = new Handler();

    private Thread thread;

    private boolean connecting;

    private BluethermReader reader = null;

    private BluethermWriter writer = null;

    @Override
    public synchronized void connect(MainActivity mainActivity) {
        // The flag is cleared only by onConnect or disconnect; until one of them runs, further
        // connect calls do nothing.
        if (!connecting) {
            Log.i(LOG, "Attempting bluetooth connection...");
            connecting = true;
            BluetoothConnectionTask task = new BluetoothConnectionTask(mainActivity);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public synchronized void sendPacket(byte[] requestPacket) {
    }

    @Override
    public synchronized void requestTemperature() {
    }

    @Override
    public synchronized void onConnect(BluetoothSocket socket) {
        connecting = false;
        // The earlier connection is torn down first, which also cancels its reader and writer.
        if (this.socket != null) {
            disconnect();
        }
        this.socket = socket;
        if (this.socket != null) {
            try {
                socketInput = socket.getInputStream();
                socketOutput = socket.getOutputStream();

                if (reader != null) {
                    reader.cancel();
                }

                reader = new BluethermReader(socketInput, readCallbackHandler);
                writer = new BluethermWriter(socketOutput, writeHandler);

                // The reader blocks on the input stream, so it gets its own thread; the writer
                // runs on the Handler's thread.
                thread = new Thread(reader);
                thread.start();

                writeHandler.post(writer);

                // Success is reported only after both streams are open and the reader thread
                // started; an IOException here reports a failure.
                BluethermServiceImpl.INSTANCE.finishedConnect(true);
            } catch (IOException e) {
                Log.e(LOG, "Error getting bluetooth data streams");
                e.printStackTrace();
                BluethermServiceImpl.INSTANCE.finishedConnect(false);
            }
        } else {
            // A null socket means the attempt failed, and it is reported as a failure.
            BluethermServiceImpl.INSTANCE.finishedConnect(false);
        }
    }

    @Override
    public synchronized void disconnect() {
        // Clearing the flag lets a new connect attempt start after a teardown.
        connecting = false;

        Log.i(LOG,"Starting to disconnect");

        if (reader != null) {
            reader.cancel();
        }
        if (writer != null) {
            writer.cancel();
        }

        if (socketInput != null) {
            try {
                socketInput.close();
            } catch (IOException e) {
                Log.e(LOG, "Error closing bluetooth socket input stream.  Whatever.");
            }
        }
        if (socketOutput != null) {
            try {
                socketOutput.close();
            } catch (IOException e) {
                Log.e(LOG, "Error closing bluetooth socket output stream.  Whatever.");
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(LOG, "Error closing bluetooth socket.  Whatever.");
            }
        }

        // The fields are nulled so that a later onConnect does not tear down this connection a
        // second time.
        socketInput = null;
        socketOutput = null;
        socket = null;
    }

    @Override
    public void fastRead() {
        // This has no effect until a first connection has created a writer.
        if(writer != null) {
            writer.setFast(true);
        }
    }

    @Override
    public void slowRead() {
        if(writer != null) {
            writer.setFast(false);
        }
    }
}
