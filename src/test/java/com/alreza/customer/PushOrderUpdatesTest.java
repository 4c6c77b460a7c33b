/*
 * Exercises the OrderUpdates plugin with push initialised against StubServer. It covers
 * registration through configure and requestPermissions, a refused key, the push switch following
 * notificationsEnabled and clear, the permission prompt, and a pushed order whose tap opens
 * MainActivity. initPush runs before launch so the plugin sees pushReady, and resetPush after each
 * test closes the channel again. Listeners are added before the calls that fire them, and
 * asynchronous effects are awaited by pumping the bridge.
 */
package com.alreza.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.alibaba.sdk.android.push.PushTestKit;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import els.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The plugin with push configured (as BiaojuApplication starts with a key), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushOrderUpdatesTest {
  private final Application context = RuntimeEnvironment.getApplication();
  private BridgeHarness app;
  private SharedPreferences prefs;

  @Before
  public void launch() {
    // Before launch, so the plugin starts with push configured.
    BridgeHarness.initPush();
    app = new BridgeHarness().launch();
    prefs = context.getSharedPreferences(OrderUpdatesPlugin.PREFS, Context.MODE_PRIVATE);
  }

  @After
  public void stop() {
    // pushReady and AgooChannel outlive the test, so both are reset for whatever runs next.
    BridgeHarness.resetPush();
  }

  /** Consent with the permission granted, then an account: registration through the stand-in. */
  private void register() throws Exception {
    // Listening first, so the registration event fired during configure is kept.
    String registration = app.listen("registration");
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Granted beforehand, so requestPermissions answers granted without prompting.
    assertEquals("granted", app.call("requestPermissions", "{}").getJSONObject("data").getString("permission"));
    assertTrue(app.call("configure", "{\"userId\":\"42\"}").getJSONObject("data").getBoolean("configured"));
    // The registration listener fires with success once the server answers.
    assertTrue(app.reply(registration).getBoolean("success"));
  }

  private boolean delivered() {
    // True while the server still pushes to this device.
    return StubServer.INSTANCE.push("[]") != null;
  }

  /**
   * Keeps pumping the bridge so the plugin's work progresses, failing after 10 s.
   */
  private void waitUntil(String what, java.util.function.BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
      app.pump();
    }
  }

  @Test
  public void configureRegistersAndGetStatusReportsTheDeviceToken() throws Exception {
    register();
    String token = PushServiceFactory.getCloudPushService().getDeviceId();
    assertFalse(token.isEmpty());
    // The plugin caches the device id as its token.
    assertEquals(token, prefs.getString("token", ""));
    JSONObject status = app.call("getStatus", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("configured"));
    assertEquals(token, status.getString("token"));
    assertEquals("granted", status.getString("permission"));
  }

  @Test
  public void aRefusedRegistrationReachesTheWebSideAsRegistrationError() throws Exception {
    // A key the server refuses: the connection is never built.
    PushServiceFactory.init(new PushInitConfig.Builder().application(context).appKey("0")
      .appSecret(BridgeHarness.SECRET).build());
    // Re-initialised above with a refused key, overriding the one initPush set; the listener is
    // added before configure so its event is kept.
    String failed = app.listen("registrationError");
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    app.call("configure", "{\"userId\":\"42\"}");
    app.call("requestPermissions", "{}");
    // The failure reaches the listener with its error code name.
    assertEquals("INVALID_ARGUMENT", app.reply(failed).getJSONObject("data").getString("code"));
  }

  @Test
  public void disablingOrClearingTurnsTheChannelOff() throws Exception {
    register();
    assertTrue(delivered());
    app.call("configure", "{\"userId\":\"42\",\"notificationsEnabled\":false}");
    // Turning off completes asynchronously, so the test pumps until the server stops pushing.
    waitUntil("channel off", () -> !delivered());

    // Enabled again, the registered plugin only turns the channel back on.
    String registration = app.listen("registration");
    app.call("configure", "{\"userId\":\"42\",\"notificationsEnabled\":true}");
    // The registration event fires again on re-enable.
    assertTrue(app.reply(registration).getBoolean("success"));
    assertTrue(delivered());

    assertTrue(app.call("clear", "{}").getBoolean("success"));
    // clear has turned the channel off by the time it answers.
    assertFalse(delivered());
    assertNull(prefs.getString("userId", null));
  }

  @Test
  public void requestPermissionsPromptsAndReportsGrantedOrDenied() throws Exception {
    // post rather than call, so the test can answer the prompt before waiting for the reply.
    String granted = app.post("requestPermissions", "{}");
    // Lets the plugin reach the activity's permission request.
    app.pump();
    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The activity receives the result as the system would deliver it.
    app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] { PackageManager.PERMISSION_GRANTED });
    assertEquals("granted", app.reply(granted).getJSONObject("data").getString("permission"));

    // Turned off later, the prompt is answered with a refusal (Robolectric answers it at once).
    shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(app.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    JSONObject denied = app.call("requestPermissions", "{}").getJSONObject("data");
    assertEquals("denied", denied.getString("permission"));
  }

  @Test
  public void requestPermissionsWithNothingToPromptReportsNotificationsTurnedOffAsDenied() throws Exception {
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The permission grant alone does not decide the answer: the notification switch is checked
    // too.
    shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertEquals("denied", app.call("requestPermissions", "{}").getJSONObject("data").getString("permission"));
  }

  @Test
  public void pushedOrderReachesTheWebSideAndItsTapOpensTheOrder() throws Exception {
    String updated = app.listen("orderUpdated");
    String opened = app.listen("notificationOpened");
    register();
    // Same flag as ENCRYPTED_NOTIFY in PushSdkTest, sealed with the secret initPush used, so the
    // SDK can open it.
    assertNotNull(StubServer.INSTANCE.push(PushTestKit.payload(BridgeHarness.SECRET, "o1&&t1",
      "{\"title\":\"订单\",\"content\":\"已接单\",\"channel\":\"orders\",\"ext\":{\"order_no\":\"A-1001\",\"user_id\":\"42\"}}", 0b10100011)));
    // The SDK hands the payload over only when its RECEIVE intent is run here.
    PushTestKit.runService("org.agoo.android.intent.action.RECEIVE");
    assertTrue(app.reply(updated).getBoolean("success"));

    Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    // Sending the content intent acts as the user's tap.
    shown.contentIntent.send();
    app.pump();
    // The tap leaves the order pending for consumeNotification.
    assertEquals("A-1001", prefs.getString("pendingNo", ""));
    assertEquals("42", prefs.getString("pendingUser", ""));
    Intent started = shadowOf(context).getNextStartedActivity();
    // The tap brings MainActivity up.
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(app.reply(opened).getBoolean("success"));
  }
}
