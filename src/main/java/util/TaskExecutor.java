/*
 * Queues the SDK's background work on one daemon thread, so tasks never overlap and run in
 * submission order; PushTestKit.drainTasks relies on that order.
 */
package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One serial background executor: tasks run one at a time, in submission order. */
public final class TaskExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "push-task");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
