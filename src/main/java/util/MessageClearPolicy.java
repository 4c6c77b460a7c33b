/*
 * Callers pass the current time to shouldClearAll and, after clearing, to recordClearTime; both
 * use one long in a private preferences file.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/** Expired message logs are cleared at most once a day; the last clear time is persisted. */
public final class MessageClearPolicy {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String KEY = "last_clear_time";

    public static boolean shouldClearAll(Context context, long now) {
        // With nothing stored, the last clear time is 0, so the first check returns true; exactly
        // 86400000 ms after a recorded clear also returns true.
        return now - prefs(context).getLong(KEY, 0) >= DAY_MS;
    }

    public static void recordClearTime(Context context, long now) {
        prefs(context).edit().putLong(KEY, now).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("agoo_message_clear", Context.MODE_PRIVATE);
    }
}
