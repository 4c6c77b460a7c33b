/*
 * Sets up the SDK's process state and hands out its single CloudPushService. init must run before
 * the service is used. It publishes the application as PushRuntime.appContext, initialises the
 * shared SecurityBoxService with the key and secret, and reads the ELS host from the manifest
 * meta-data.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.CloudPushService;

import runtime.PushRuntime;

public class PushServiceFactory {
    private static final CloudPushService SERVICE = new CloudPushServiceImpl();

    /** Keeps the application, key and secret, and the ELS host from the manifest meta-data. */
    public static void init(PushInitConfig config) {
        Context context = config.application;
        PushRuntime.appContext = context;
        SecurityBoxServiceFactory.getSecurityBoxService().init(context, config.appKey, config.appSecret);
        // The host stays null when the package lookup fails, there is no meta-data or the key is
        // absent. That null is stored too, which clears a host left by an earlier init.
        String host = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                host = info.metaData.getString("com.alibaba.sdk.android.push.ELS_HOST");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        PushRuntime.elsHost = host;
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
