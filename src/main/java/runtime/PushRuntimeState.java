/*
 * Keeps one process-wide atomic counter, starting at 0, whose value isStartProc compares with 1;
 * incrementing it is left to its callers.
 */
package runtime;

import java.util.concurrent.atomic.AtomicInteger;

public final class PushRuntimeState {
    /** Counts AgooInnerService's creation and each handled intent. */
    public static final AtomicInteger activeCounter = new AtomicInteger();

    /** True while the service handles the first intent since it was created in this process. */
    public static boolean isStartProc() {
        return activeCounter.get() == 1;
    }
}
