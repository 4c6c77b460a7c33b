/*
 * The public push API: register the device, read its id, switch the push channel on or off, clear
 * shown notifications and set the log level.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    /** Opens the push channel and registers the device; the callback gets the device id. */
    void register(Context context, CommonCallback callback);

    /** The registered device id, or null before the first registration. */
    String getDeviceId();

    /**
     * The result arrives through the callback's onSuccess or onFailed.
     */
    void turnOnPushChannel(CommonCallback callback);

    void turnOffPushChannel(CommonCallback callback);

    /** Removes the notifications the SDK has shown. */
    void clearNotifications();

    /** -1 none, 0 warn, 1 info, 2 debug. */
    void setLogLevel(int level);
}
