/*
 * Wraps the application context and asks the package manager for this app's own package info,
 * turning any failure into null. getInstance builds a new provider on every call.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;

/** The app's own PackageInfo. */
public final class PackageInfoProvider {
    private final Context context;

    private PackageInfoProvider(Context context) {
        this.context = context;
    }

    public static PackageInfoProvider getInstance(Context context) {
        return new PackageInfoProvider(context.getApplicationContext());
    }

    /** Null when the package manager cannot tell. */
    public PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
