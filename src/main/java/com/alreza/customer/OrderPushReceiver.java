/*
 * Receives push callbacks and relays them to the web layer through the most recently loaded
 * order-updates plugin, if one is still alive. A tapped notification with a valid order number and
 * numeric user id is saved to shared preferences as a pending item, then the main activity is
 * brought forward. The web side later reads and removes that item through consumeNotification.
 */
package com.alreza.customer;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public class OrderPushReceiver extends MessageReceiver {
  @Override
  public void onMessage(Context context, CPushMessage message) {
  }

  @Override
  public void onNotification(Context context, String title, String summary, Map<String, String> extras) {
    OrderUpdatesPlugin plugin = OrderUpdatesPlugin.current.get();
    if (plugin != null) plugin.event("orderUpdated");
  }

  @Override
  public void onNotificationOpened(Context context, String title, String summary, Map<String, String> extras) {
    try {
      String orderNo = extras.getOrDefault("order_no", "");
      String userId = extras.getOrDefault("user_id", "");
      // Either check failing drops the tap silently; for example, a missing user_id defaults to
      // empty, which fails the digits pattern.
      if (!orderNo.matches("[A-Za-z0-9_-]{1,100}") || !userId.matches("[0-9]+")) return;
      context.getSharedPreferences(OrderUpdatesPlugin.PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("pendingNo", orderNo)
        .putString("pendingUser", userId)
        .apply();
      Intent intent = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(intent);
      OrderUpdatesPlugin plugin = OrderUpdatesPlugin.current.get();
      if (plugin != null) plugin.event("notificationOpened");
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onNotificationRemoved(Context context, String messageId) {
  }
}
