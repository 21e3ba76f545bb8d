package uk.co.galnorio.thermalib.util;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs commands in the order submitted, with at most one asynchronous command in flight: once an
 * asynchronous command has started, the commands after it wait until its callback calls
 * submitNext. A synchronous command runs as soon as its turn comes and does not hold the queue.
 */
public class CommandQueue {

    public enum Status {
        /** The command was started (asynchronous) or ran and reported success (synchronous). */
        SUCCEEDED,
        /** The command refused to start or reported failure. */
        FAILED,
        /** The command waits behind the one in flight. */
        QUEUE_ACCEPTED,
        /** The command was dropped by reset before its turn came. */
        QUEUE_REJECTED
    }

    /** Runs at its turn without waiting for a callback; told its result through onComplete. */
    public abstract static class SyncCommand {
        public abstract boolean execute();

        public abstract void onComplete(Status status);
    }

    /**
     * Starts an operation whose callback must call submitNext; execute returns false when the
     * operation could not be started, and then no callback will come.
     */
    public abstract static class AsyncCommand {
        public abstract boolean execute();

        public abstract void onStatus(Status status);
    }

    /** SyncCommand and AsyncCommand objects, in submission order. */
    private final Queue<Object> pending = new ArrayDeque<>();
    private boolean inFlight = false;

    /**
     * A synchronous command submitted while one is in flight waits without being told
     * QUEUE_ACCEPTED.
     */
    public synchronized void submit(SyncCommand command) {
        pending.add(command);
        runPending();
    }

    public synchronized void submit(AsyncCommand command) {
        pending.add(command);
        if (inFlight) {
            // Told before its turn comes, so a waiting command later gets a second status,
            // SUCCEEDED or FAILED, when it runs.
            command.onStatus(Status.QUEUE_ACCEPTED);
        }
        runPending();
    }

    /**
     * Called when the command in flight has finished; starts the next one.
     */
    public synchronized void submitNext() {
        // With nothing in flight this only runs whatever is waiting.
        inFlight = false;
        runPending();
    }

    /**
     * Drops every waiting command and forgets the one in flight.
     */
    public synchronized void reset() {
        // The command in flight is told nothing; only the waiting ones get QUEUE_REJECTED.
        inFlight = false;
        for (Object command : pending) {
            if (command instanceof AsyncCommand) {
                ((AsyncCommand) command).onStatus(Status.QUEUE_REJECTED);
            } else {
                ((SyncCommand) command).onComplete(Status.QUEUE_REJECTED);
            }
        }
        pending.clear();
    }

    /**
     * Commands run, and their callbacks are called, on the calling thread while this queue's lock
     * is held.
     */
    private void runPending() {
        while (!inFlight && !pending.isEmpty()) {
            // Taken off before it runs, so anything it submits while running lines up behind it.
            Object command = pending.remove();

            if (command instanceof AsyncCommand) {
                AsyncCommand async = (AsyncCommand) command;
                // Marked before it starts, in case its callback comes back on this thread.
                inFlight = true;
                boolean started = async.execute();
                if (!started) {
                    // A command that did not start gets no callback, so the next one starts now.
                    inFlight = false;
                }
                // The status comes after execute, so a callback that arrives during execute can
                // have started the next command already.
                async.onStatus(started ? Status.SUCCEEDED : Status.FAILED);
            } else {
                SyncCommand sync = (SyncCommand) command;
                sync.onComplete(sync.execute() ? Status.SUCCEEDED : Status.FAILED);
            }
        }
    }
}
