/*
 * Static helpers used for reports and checks: notification permission as text, the device utdid,
 * current connectivity and free disk space.
 */
package com.alibaba.sdk.android.push.oldagoo.utl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;

import device.UtdidHelper;

public class AdapterUtilityImpl {
    /** "true" or "false", as reported to the server. */
    public static String isNotificationEnabled(Context context) {
        return String.valueOf(NotificationManagerCompat.from(context).areNotificationsEnabled());
    }

    public static String getDeviceId(Context context) {
        return UtdidHelper.getUtdid(context);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No ConnectivityManager or no active network counts as not connected.
        return info != null && info.isConnected();
    }

    /** True when the file system holding path has at least bytes free. */
    public static boolean checkIsWritable(String path, int bytes) {
        // getUsableSpace returns 0 for a path that does not exist, so such a path passes only when
        // bytes is 0 or less.
        return new File(path).getUsableSpace() >= bytes;
    }
}
