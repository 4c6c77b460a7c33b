/*
 * Generates the utdid as a random UUID's 32 hex digits without dashes and keeps it in a private
 * preferences file named push_utdid.
 */
package device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's utdid, kept in SharedPreferences and read once per process: a regenerated value is
 * stored at once but used from the next cold start.
 */
public final class UtdidHelper {
    private static final String PREFS = "push_utdid";
    private static final String KEY = "utdid";
    private static volatile String utdid;

    /**
     * Synchronized, so two first calls cannot each generate and store a different value; commit
     * writes to disk before the value is cached.
     */
    public static synchronized String getUtdid(Context context) {
        if (utdid == null) {
            String stored = prefs(context).getString(KEY, null);
            if (stored == null) {
                stored = newUtdid();
                prefs(context).edit().putString(KEY, stored).commit();
            }
            utdid = stored;
        }
        return utdid;
    }

    public static boolean regenerateUtdid(Context context) {
        // Returns commit's result, true once the new value is on disk; the cached field is not
        // touched.
        return prefs(context).edit().putString(KEY, newUtdid()).commit();
    }

    private static String newUtdid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
