/*
 * Implements the public push API by delegating. Registration and channel switches go to the
 * AgooChannel singleton, the device id comes from the registration cache in SecurityBoxService,
 * and the log level goes to AmsLogger. The channel and notification calls use
 * PushRuntime.appContext, which PushServiceFactory.init sets, while register uses the context it
 * is given.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.agoo.AgooChannel;

import runtime.PushRuntime;

/** The SDK's CloudPushService on AgooChannel; PushServiceFactory.init must have run. */
class CloudPushServiceImpl implements CloudPushService {
    @Override
    public void register(Context context, CommonCallback callback) {
        AgooChannel.getInstance().initChannel(context, callback);
    }

    @Override
    public String getDeviceId() {
        // Reads the cached agoo device id. It stays null until a registration stores one and
        // becomes null again after resetRegisterCache.
        return SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId();
    }

    @Override
    public void turnOnPushChannel(CommonCallback callback) {
        AgooChannel.getInstance().enablePush(PushRuntime.appContext, callback);
    }

    @Override
    public void turnOffPushChannel(CommonCallback callback) {
        AgooChannel.getInstance().disablePush(PushRuntime.appContext, callback);
    }

    @Override
    public void clearNotifications() {
        // Every notification this app shows comes from the SDK's MessageReceiver.
        ((NotificationManager) PushRuntime.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    public void setLogLevel(int level) {
        AmsLogger.setLogLevel(level);
    }
}
