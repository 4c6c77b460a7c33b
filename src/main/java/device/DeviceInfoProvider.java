/*
 * A singleton that gives a ROM description by joining the manufacturer, product, release and
 * display build fields with slashes.
 */
package device;

import android.os.Build;

public final class DeviceInfoProvider {
    private static final DeviceInfoProvider INSTANCE = new DeviceInfoProvider();

    public static DeviceInfoProvider getInstance() {
        return INSTANCE;
    }

    /** The ROM as the build describes it, e.g. "Google/sdk_gphone64/15/AP3A.241005.015". */
    public String getRomInfo() {
        return Build.MANUFACTURER + "/" + Build.PRODUCT + "/" + Build.VERSION.RELEASE + "/" + Build.DISPLAY;
    }
}
