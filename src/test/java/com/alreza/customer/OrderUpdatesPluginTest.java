/*
 * Calls the OrderUpdates plugin through BridgeHarness with push left unconfigured, and checks its
 * answers and the SharedPreferences it keeps. Each test launches a fresh activity, then seeds or
 * reads values in the plugin's PREFS file to observe its state directly. The last test calls
 * OrderPushReceiver's tap handler directly with malformed extras.
 */
package com.alreza.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plugin's calls that need no push SDK, through the bridge as the web side makes them. */
@RunWith(RobolectricTestRunner.class)
public class OrderUpdatesPluginTest {
  private BridgeHarness app;
  private SharedPreferences prefs;

  @Before
  public void launch() {
    // As a build without a push key starts, even when this one has one.
    BiaojuApplication.pushReady = false;
    app = new BridgeHarness().launch();
    // The same preferences file the plugin uses, so tests can seed and inspect its state.
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences(OrderUpdatesPlugin.PREFS, Context.MODE_PRIVATE);
  }

  @Test
  public void configureNeedsAnAccountAndResolvesTheStatus() throws Exception {
    // An empty userId is refused with success false and an error message.
    JSONObject rejected = app.call("configure", "{\"userId\":\"\"}");
    assertFalse(rejected.getBoolean("success"));
    assertEquals("缺少账号", rejected.getJSONObject("error").getString("message"));

    // With push off the account is still stored, but configured stays false.
    JSONObject status = app.call("configure", "{\"userId\":\"42\",\"notificationsEnabled\":false}").getJSONObject("data");
    assertFalse(status.getBoolean("configured"));
    assertEquals("42", prefs.getString("userId", ""));
    // Default true, so a false here proves the flag was written.
    assertFalse(prefs.getBoolean("enabled", true));
  }

  @Test
  public void getStatusReportsTheAppWithoutPush() throws Exception {
    // A cached token is reported even without push.
    prefs.edit().putString("token", "cached-token").apply();
    JSONObject status = app.call("getStatus", "{}").getJSONObject("data");
    assertFalse(status.getBoolean("configured"));
    assertEquals("android", status.getString("platform"));
    assertEquals("com.alreza.customer.dev", status.getString("bundleId"));
    assertEquals("sandbox", status.getString("environment"));
    assertEquals("cached-token", status.getString("token"));
    // No POST_NOTIFICATIONS grant yet, so the permission reads as prompt.
    assertEquals("prompt", status.getString("permission"));
    assertFalse(status.getBoolean("liveActivitiesAvailable"));
    // Without push, requestPermissions answers the status and records no consent.
    assertEquals("prompt", app.call("requestPermissions", "{}").getJSONObject("data").getString("permission"));
    assertFalse(prefs.getBoolean("consent", false));
  }

  @Test
  public void openSettingsStartsTheAppNotificationSettings() throws Exception {
    assertTrue(app.call("openSettings", "{}").getBoolean("success"));
    Intent started = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    assertEquals("com.alreza.customer.dev", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void consumeNotificationReturnsThePendingOrderOnce() throws Exception {
    prefs.edit().putString("pendingNo", "A-1001").putString("pendingUser", "42").apply();
    // The first call hands over the pending order and its user.
    JSONObject first = app.call("consumeNotification", "{}").getJSONObject("data");
    assertEquals("A-1001", first.getString("order_no"));
    assertEquals("42", first.getString("user_id"));
    // The second finds nothing pending and answers with empty strings, not missing fields.
    JSONObject second = app.call("consumeNotification", "{}").getJSONObject("data");
    assertEquals("", second.getString("order_no"));
    assertEquals("", second.getString("user_id"));
  }

  @Test
  public void syncActivityIsUnsupported() throws Exception {
    assertFalse(app.call("syncActivity", "{}").getJSONObject("data").getBoolean("supported"));
  }

  @Test
  public void clearDropsTheAccountAndKeepsPendingOnlyWhenAsked() throws Exception {
    prefs.edit().putString("userId", "42").putString("pendingNo", "A-1001").putString("pendingUser", "42").apply();
    // keepPending removes only the account.
    assertTrue(app.call("clear", "{\"keepPending\":true}").getBoolean("success"));
    assertFalse(prefs.contains("userId"));
    assertEquals("A-1001", prefs.getString("pendingNo", ""));

    // Without the option both pending fields go as well.
    assertTrue(app.call("clear", "{}").getBoolean("success"));
    assertFalse(prefs.contains("pendingNo"));
    assertFalse(prefs.contains("pendingUser"));
  }

  @Test
  public void tapWithABadOrderNumberOrUserIdStoresAndOpensNothing() {
    OrderPushReceiver receiver = new OrderPushReceiver();
    // A space in the order number, then a non-digit user id: each tap must be rejected.
    receiver.onNotificationOpened(RuntimeEnvironment.getApplication(), "t", "s", java.util.Map.of("order_no", "A 1001", "user_id", "42"));
    receiver.onNotificationOpened(RuntimeEnvironment.getApplication(), "t", "s", java.util.Map.of("order_no", "A-1001", "user_id", "4x"));
    assertFalse(prefs.contains("pendingNo"));
    // Neither tap starts an activity.
    assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
