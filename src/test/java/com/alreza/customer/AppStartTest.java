/*
 * Launches the app through BridgeHarness and checks that the application class, the OrderUpdates
 * plugin and its push status agree with the build's push key and secret. It then prints the
 * package, activity, bridge URL, plugin names and status.
 */
package com.alreza.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

/** README's start command: launches the manifest's application and MainActivity and prints what loaded. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startsBridgeWithOrderUpdates() throws Exception {
    BridgeHarness app = new BridgeHarness().launch();
    assertTrue(RuntimeEnvironment.getApplication() instanceof BiaojuApplication);
    // The SDK is initialised exactly when the build carries a push key and secret.
    assertEquals(!BuildConfig.BIAOJU_ALIYUN_PUSH_APP_KEY.isEmpty()
      && !BuildConfig.BIAOJU_ALIYUN_PUSH_APP_SECRET.isEmpty(), BiaojuApplication.pushReady);
    assertNotNull(app.bridge.getPlugin("OrderUpdates"));
    JSONObject status = app.call("getStatus", "{}").getJSONObject("data");
    // getStatus reports configured exactly when the application set pushReady.
    assertEquals(BiaojuApplication.pushReady, status.getBoolean("configured"));

    // Bridge keeps its plugin map private, so reflection reads it; the TreeSet prints the names
    // sorted.
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("package:  " + app.activity.getPackageName());
    System.out.println("activity: " + app.activity.getClass().getName());
    System.out.println("bridge:   " + app.bridge.getAppUrl());
    System.out.println("plugins:  " + new TreeSet<>(((Map<?, ?>) plugins.get(app.bridge)).keySet()));
    System.out.println("push:     " + status);
  }
}
