/*
 * Exposes push-notification controls to the web layer as the OrderUpdates plugin and keeps its
 * state in a private preferences file: userId, consent, enabled, requested, token and the pending
 * tap. configure() and requestPermissions() both end in initialize(), which registers with the
 * push service only when the SDK is ready, consent is recorded, notifications are enabled and a
 * userId is stored. An epoch counter lets late turn-on callbacks be ignored after a disable or
 * clear. Events are sent with retention, so they are kept until a listener takes them.
 */
package com.alreza.customer;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;

@CapacitorPlugin(
  name = "OrderUpdates",
  permissions = @Permission(
    alias = "notifications",
    strings = { Manifest.permission.POST_NOTIFICATIONS }
  )
)
public class OrderUpdatesPlugin extends Plugin {
  static final String PREFS = "biaoju_order_updates";
  // Set in load() so the receiver can reach the plugin without keeping it alive; get() is null
  // before load or after collection.
  static WeakReference<OrderUpdatesPlugin> current = new WeakReference<>(null);

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // registrationStarted limits register() to one call per plugin instance; registered turns true
  // only in its success callback.
  private boolean registrationStarted = false;
  private boolean registered = false;
  // Bumped by configure() when notifications are disabled and by clear(); resumeChannel()
  // snapshots it to discard stale results.
  private int epoch = 0;

  @Override
  public void load() {
    current = new WeakReference<>(this);
  }

  private boolean configured() {
    return BiaojuApplication.pushReady;
  }

  // Creates the high-importance orders channel on Android 8+ before the userId check. Later calls
  // after a successful registration only turn the channel back on. A call made while register() is
  // still pending does nothing.
  private void initialize() {
    if (!configured()) return;
    if (!prefs().getBoolean("consent", false)) return;
    if (!prefs().getBoolean("enabled", true)) return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        "orders", "订单通知", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("订单接单、配送及结果通知");
      getContext().getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    if (prefs().getString("userId", "").isEmpty()) return;
    if (registrationStarted) {
      if (registered) resumeChannel();
      return;
    }
    registrationStarted = true;
    CloudPushService push = PushServiceFactory.getCloudPushService();
    push.register(getContext(), new CommonCallback() {
      @Override
      public void onSuccess(String response) {
        registered = true;
        prefs().edit().putString("token", push.getDeviceId()).apply();
        // Settings may change while register() is pending; if notifications were disabled or the
        // account cleared meanwhile, the channel is turned off instead.
        if (prefs().getBoolean("enabled", true) && !prefs().getString("userId", "").isEmpty()) {
          resumeChannel();
        } else {
          push.turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(String code, String message) {
              registrationError(code, message);
            }
          });
        }
      }

      @Override
      public void onFailed(String code, String message) {
        registrationError(code, message);
      }
    });
  }

  private void resumeChannel() {
    // If configure() disables notifications or clear() runs before the callback arrives, epoch
    // moves on and no registration event is sent.
    final int version = epoch;
    PushServiceFactory.getCloudPushService().turnOnPushChannel(new CommonCallback() {
      @Override
      public void onSuccess(String response) {
        if (version == epoch
          && prefs().getBoolean("enabled", true)
          && !prefs().getString("userId", "").isEmpty()) {
          event("registration");
        }
      }

      @Override
      public void onFailed(String code, String message) {
        registrationError(code, message);
      }
    });
  }

  @PluginMethod
  public void configure(PluginCall call) {
    String userId = call.getString("userId", "");
    if (userId.isEmpty()) { call.reject("缺少账号"); return; }
    String previousUser = prefs().getString("userId", "");
    // When switching from one stored account to another, the notifications already shown for the
    // previous account are cleared, but only once the SDK is ready and consent is recorded.
    if (!previousUser.isEmpty()
      && !previousUser.equals(userId)
      && configured()
      && prefs().getBoolean("consent", false)) {
      PushServiceFactory.getCloudPushService().clearNotifications();
    }
    prefs().edit().putString("userId", userId).apply();
    prefs().edit().putBoolean("enabled", call.getBoolean("notificationsEnabled", true)).apply();
    if (!prefs().getBoolean("enabled", true) && configured() && prefs().getBoolean("consent", false)) {
      // The bump comes before the turn-off, so a pending resumeChannel success no longer emits
      // registration; the turn-off result is ignored.
      epoch++;
      PushServiceFactory.getCloudPushService().turnOffPushChannel(new CommonCallback() {
        @Override
        public void onSuccess(String response) { }

        @Override
        public void onFailed(String code, String message) { }
      });
    }
    // Runs after the prefs are written, so initialize() sees the new userId and enabled flag;
    // getStatus then resolves this call.
    initialize();
    getStatus(call);
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    JSObject status = new JSObject();
    boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    // Permission stays "prompt" until consent is recorded. After that it is "granted" when the
    // system allows notifications and "denied" once a request was made; for example, consent true,
    // notifications off and requested true gives "denied".
    String permission = "prompt";
    if (prefs().getBoolean("consent", false)) {
      if (enabled) permission = "granted";
      else if (prefs().getBoolean("requested", false)) permission = "denied";
    }
    // The stored token is a fallback, replaced by the live device id when the SDK is usable; a
    // null id is reported as an empty string.
    String token = prefs().getString("token", "");
    if (configured() && prefs().getBoolean("consent", false)) {
      token = PushServiceFactory.getCloudPushService().getDeviceId();
    }
    status.put("configured", configured());
    status.put("platform", "android");
    status.put("bundleId", getContext().getPackageName());
    // A package ending in ".dev", e.g. "com.alreza.customer.dev", reports "sandbox".
    status.put("environment", getContext().getPackageName().endsWith(".dev") ? "sandbox" : "production");
    status.put("token", token != null ? token : "");
    status.put("permission", permission);
    status.put("liveActivitiesAvailable", false);
    call.resolve(status);
  }

  @Override
  @PluginMethod
  public void requestPermissions(PluginCall call) {
    if (!configured()) { getStatus(call); return; }
    // Requesting counts as consent and re-enables notifications, so initialize() can proceed.
    prefs().edit().putBoolean("consent", true).putBoolean("enabled", true).apply();
    initialize();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || getPermissionState("notifications") == PermissionState.GRANTED) {
      // Nothing to prompt for: notifications turned off in the settings now read as "denied".
      prefs().edit().putBoolean("requested", true).apply();
      getStatus(call);
      return;
    }
    prefs().edit().putBoolean("requested", true).apply();
    // The result arrives in notificationPermissionResult, which reports status on the same call.
    requestPermissionForAlias("notifications", call, "notificationPermissionResult");
  }

  @PermissionCallback
  private void notificationPermissionResult(PluginCall call) {
    getStatus(call);
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    getActivity().startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void consumeNotification(PluginCall call) {
    JSObject result = new JSObject();
    // Each pending tap is returned once: its values are read and then removed, so a second call
    // yields empty strings.
    result.put("order_no", prefs().getString("pendingNo", ""));
    result.put("user_id", prefs().getString("pendingUser", ""));
    prefs().edit().remove("pendingNo").remove("pendingUser").apply();
    call.resolve(result);
  }

  @PluginMethod
  public void syncActivity(PluginCall call) {
    call.resolve(new JSObject().put("supported", false));
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Invalidate pending channel callbacks started by resumeChannel().
    epoch++;
    // Forgets the account; the pending tap survives only when keepPending is true.
    SharedPreferences.Editor editor = prefs().edit().remove("userId");
    if (!call.getBoolean("keepPending", false)) {
      editor.remove("pendingNo").remove("pendingUser");
    }
    editor.apply();
    if (configured() && prefs().getBoolean("consent", false)) {
      CloudPushService push = PushServiceFactory.getCloudPushService();
      push.clearNotifications();
      // The call resolves after the turn-off finishes, whether it succeeded or failed.
      push.turnOffPushChannel(new CommonCallback() {
        @Override
        public void onSuccess(String response) { call.resolve(); }

        @Override
        public void onFailed(String code, String message) { call.resolve(); }
      });
    } else {
      call.resolve();
    }
  }

  // Package-private so the receiver can emit events, which are kept until a listener takes them.
  void event(String name) {
    notifyListeners(name, new JSObject(), true);
  }

  // Failures from register, turn-on and turn-off callbacks are logged only in debug builds but are
  // always forwarded to JS.
  private void registrationError(String code, String message) {
    if (BuildConfig.DEBUG) {
      Log.w("BiaojuPush", "Registration failed: " + code + ": " + message);
    }
    notifyListeners(
      "registrationError",
      new JSObject().put("code", code).put("message", message),
      true
    );
  }
}
