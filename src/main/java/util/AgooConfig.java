/*
 * Asks the package manager which service in the app's own package handles the REPORT action, and
 * takes the first match's class name when several are declared.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class AgooConfig {
    /** Class name of the app's service declared for org.agoo.android.intent.action.REPORT, or null. */
    public static String getCustomServiceName(Context context) {
        Intent intent = new Intent("org.agoo.android.intent.action.REPORT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        return services == null || services.isEmpty() ? null : services.get(0).serviceInfo.name;
    }
}
