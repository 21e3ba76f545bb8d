package uk.co.galnorio.thermalib.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CommandQueueTest {

    private final List<String> log = new ArrayList<>();
    private final CommandQueue queue = new CommandQueue();

    private CommandQueue.AsyncCommand async(final String name, final boolean starts) {
        return new CommandQueue.AsyncCommand() {
            @Override
            public boolean execute() {
                log.add("start " + name);
                return starts;
            }

            @Override
            public void onStatus(CommandQueue.Status status) {
                log.add(name + " " + status);
            }
        };
    }

    private CommandQueue.SyncCommand sync(final String name) {
        return new CommandQueue.SyncCommand() {
            @Override
            public boolean execute() {
                log.add("run " + name);
                return true;
            }

            @Override
            public void onComplete(CommandQueue.Status status) {
                log.add(name + " " + status);
            }
        };
    }

    @Test
    public void oneAsynchronousCommandRunsAtATimeInSubmissionOrder() {
        queue.submit(async("a", true));
        queue.submit(async("b", true));
        queue.submit(sync("s"));
        queue.submit(async("c", false));
        queue.submit(async("d", true));
        assertEquals(Arrays.asList("start a", "a SUCCEEDED", "b QUEUE_ACCEPTED", "c QUEUE_ACCEPTED", "d QUEUE_ACCEPTED"), log);

        // Each callback releases the next; a synchronous command and one that fails to start do
        // not hold the queue.
        log.clear();
        queue.submitNext();
        assertEquals(Arrays.asList("start b", "b SUCCEEDED"), log);
        log.clear();
        queue.submitNext();
        assertEquals(Arrays.asList("run s", "s SUCCEEDED", "start c", "c FAILED", "start d", "d SUCCEEDED"), log);

        // Reset drops what waits and frees the queue.
        log.clear();
        queue.submit(async("e", true));
        queue.submit(sync("t"));
        queue.reset();
        queue.submit(async("f", true));
        assertEquals(Arrays.asList("e QUEUE_ACCEPTED", "e QUEUE_REJECTED", "t QUEUE_REJECTED", "start f", "f SUCCEEDED"), log);
    }
}
