/*
 * Keeps the app key and secret in memory and keeps the registration triple in a private
 * preferences file named ams_security_box. init sets all three fields, so every preference getter
 * and store needs init first, because prefs is null until then; the key and secret getters only
 * return null before init.
 */
package com.alibaba.sdk.android.ams.common.securitybox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App key and secret as given at init (memory only), and the registration cache (agoo device id,
 * the utdid it was registered with, the SDK version) in SharedPreferences. init must run first.
 */
public class SecurityBoxService {
    private static final String KEY_DEVICE_ID = "agoo_device_id";
    private static final String KEY_UTDID = "agoo_utdid";
    private static final String KEY_SDK_VERSION = "agoo_sdk_version";

    private volatile String appKey;
    private volatile String appSecret;
    /**
     * Volatile, so a thread other than the one that ran init sees the same preferences instance.
     */
    private volatile SharedPreferences prefs;

    public void init(Context context, String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.prefs = context.getSharedPreferences("ams_security_box", Context.MODE_PRIVATE);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAgooDeviceId() {
        return prefs.getString(KEY_DEVICE_ID, null);
    }

    public String getUTDIDForAgoo() {
        return prefs.getString(KEY_UTDID, null);
    }

    public String getSDKVersionForAgoo() {
        return prefs.getString(KEY_SDK_VERSION, null);
    }

    /**
     * Each store uses apply, so the disk write is asynchronous, while a getter in the same process
     * already sees the new value.
     */
    public void storeAgooDeviceId(String deviceId) {
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public void storeUTDIDForAgoo(String utdid) {
        prefs.edit().putString(KEY_UTDID, utdid).apply();
    }

    public void storeSDKVersionForAgoo(String sdkVersion) {
        prefs.edit().putString(KEY_SDK_VERSION, sdkVersion).apply();
    }

    /** Forgets the registration, so the next registerDevice registers again. */
    public void resetRegisterCache() {
        // A single editor removes all three keys, so no getter sees a partial registration
        // afterwards and each returns null.
        prefs.edit().remove(KEY_DEVICE_ID).remove(KEY_UTDID).remove(KEY_SDK_VERSION).apply();
    }
}
