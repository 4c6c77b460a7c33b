/*
 * Initializes the cloud push SDK at app start from build-time credentials and records success in a
 * static flag that other classes check before touching push services.
 */
package com.alreza.customer;

import android.app.Application;

import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class BiaojuApplication extends Application {
  static boolean pushReady = false;

  @Override
  public void onCreate() {
    super.onCreate();
    String appKey = BuildConfig.BIAOJU_ALIYUN_PUSH_APP_KEY;
    String appSecret = BuildConfig.BIAOJU_ALIYUN_PUSH_APP_SECRET;
    if (appKey.isEmpty() || appSecret.isEmpty()) return;

    PushServiceFactory.init(new PushInitConfig.Builder()
      .application(this)
      .appKey(appKey)
      .appSecret(appSecret)
      .build());
    // Verbose SDK logging in debug builds, logging off otherwise.
    PushServiceFactory.getCloudPushService().setLogLevel(
      BuildConfig.DEBUG ? 2 : -1
    );
    // Set only after init returns normally; it stays false when either credential is empty.
    pushReady = true;
  }
}
