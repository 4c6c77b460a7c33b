/*
 * Holds process-wide values as volatile statics, so that a write on one thread is seen by reads on
 * any other.
 */
package runtime;

import android.content.Context;

/** Process-wide values set by PushServiceFactory.init. */
public final class PushRuntime {
    public static volatile Context appContext;
    /** ELS host from the manifest meta-data com.alibaba.sdk.android.push.ELS_HOST; null when absent. */
    public static volatile String elsHost;
}
