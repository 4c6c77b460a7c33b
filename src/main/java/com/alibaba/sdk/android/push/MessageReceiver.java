/*
 * Turns the SDK's push broadcasts into callbacks for an app subclass. onReceive parses the JSON
 * body and its ext object for every action, then branches. A RECEIVE broadcast with notify "1"
 * posts a notification and calls onNotification, and any other RECEIVE becomes a CPushMessage for
 * onMessage. The notification's content and delete PendingIntents target the same subclass with
 * the original extras. A tap or swipe therefore returns here as OPENED or REMOVED, is cached and
 * reported on a background task, and then reaches the app callback.
 */
package com.alibaba.sdk.android.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.oldagoo.AgooInnerService;
import com.alibaba.sdk.android.push.oldagoo.common.MsgDO;
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory;
import com.alibaba.sdk.android.push.oldagoo.message.MessageLocalStore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import util.TaskExecutor;

/**
 * Receives AgooInnerService's broadcast (extras: id, decrypted body {"title","content","channel","ext"},
 * notify, message_source, extData). With the notify flag it shows a notification whose tap and
 * dismissal come back here; otherwise the body is handed over as a message.
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    private static final AmsLogger LOGGER = AmsLogger.getLogger("MessageReceiver");

    public static final String NOTIFICATION_OPENED_ACTION = "com.alibaba.sdk.android.push.NOTIFICATION_OPENED";
    public static final String NOTIFICATION_REMOVED_ACTION = "com.alibaba.sdk.android.push.NOTIFICATION_REMOVED";

    public abstract void onMessage(Context context, CPushMessage message);

    public abstract void onNotification(Context context, String title, String summary, Map<String, String> extras);

    public abstract void onNotificationOpened(Context context, String title, String summary, Map<String, String> extras);

    public abstract void onNotificationRemoved(Context context, String messageId);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The id is also the notification key: showNotification calls hashCode on it, so a RECEIVE
        // with notify "1" needs a non-null id.
        String id = intent.getStringExtra("id");
        JSONObject body;
        try {
            // Any parse failure, including a body that is not a JSON object, logs and drops the
            // broadcast before any callback runs.
            body = new JSONObject(intent.getStringExtra("body"));
        } catch (Exception e) {
            LOGGER.e("bad message body, id=" + id);
            return;
        }
        // optString gives an empty string for an absent field, so title and content are never
        // null.
        String title = body.optString("title");
        String content = body.optString("content");
        Map<String, String> extras = new HashMap<>();
        // Every ext value is flattened to its string form, so a nested object or a number arrives
        // as text; an absent ext leaves extras empty.
        JSONObject ext = body.optJSONObject("ext");
        if (ext != null) {
            for (Iterator<String> keys = ext.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, ext.optString(key));
            }
        }
        // Opened and removed intents carry the original broadcast's extras (see back), so the body
        // parsed above is available for them as well.
        if (AgooInnerService.AGOO_RECEIVE_ACTION.equals(action)) {
            if ("1".equals(intent.getStringExtra("notify"))) {
                showNotification(context, intent, id, title, content, body.optString("channel"));
                onNotification(context, title, content, extras);
            } else {
                onMessage(context, new CPushMessage(id, title, content));
            }
        } else if (NOTIFICATION_OPENED_ACTION.equals(action)) {
            // The report runs before the app callback but on a background task, so the callback
            // does not wait for the network.
            report(context, intent, MessageLocalStore.MSG_ACCS_NOTIFY_CLICK);
            onNotificationOpened(context, title, content, extras);
        } else if (NOTIFICATION_REMOVED_ACTION.equals(action)) {
            report(context, intent, MessageLocalStore.MSG_ACCS_NOTIFY_DISMISS);
            onNotificationRemoved(context, id);
        }
    }

    private void showNotification(Context context, Intent intent, String id, String title, String content, String channel) {
        // The same id always gives the same notification id, so a repeated message replaces its
        // notification. The value is also the request code that keeps each message's
        // PendingIntents apart.
        int notifyId = id.hashCode();
        // The body's channel value is used as the channel id and the application icon as the small
        // icon; auto cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(back(context, intent, NOTIFICATION_OPENED_ACTION, notifyId))
                .setDeleteIntent(back(context, intent, NOTIFICATION_REMOVED_ACTION, notifyId));
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
    }

    /** An intent to this receiver carrying the message's extras. */
    private PendingIntent back(Context context, Intent message, String action, int requestCode) {
        // putExtras copies every extra of the received broadcast, so OPENED and REMOVED still see
        // id, body, message_source and extData; getClass() aims the intent at the concrete
        // subclass.
        Intent intent = new Intent(action).setClass(context, getClass()).putExtras(message);
        // FLAG_UPDATE_CURRENT refreshes the extras when a PendingIntent with the same request code
        // and action already exists; FLAG_IMMUTABLE stops senders from changing them.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Caches the tap or dismissal, then reports it; a failed report is sent again by REPORT. */
    private void report(Context context, Intent intent, final String status) {
        // The task captures the application context and a filled MsgDO, not the receiver's own
        // context.
        final Context app = context.getApplicationContext();
        final MsgDO msg = new MsgDO();
        msg.msgIds = intent.getStringExtra("id");
        msg.messageSource = intent.getStringExtra("message_source");
        msg.extData = intent.getStringExtra("extData");
        msg.msgStatus = status;
        // Caching comes first, so a report that throws or gets no reply stays unreported in the
        // store for AgooFactory.reportCacheMsg to send again.
        TaskExecutor.execute(() -> {
            AgooFactory factory = AgooFactory.getInstance(app);
            factory.getMessageLocalStore().cacheActionReportLog(msg.msgIds, msg.extData, status, msg.messageSource);
            factory.getNotifyManager().report(msg);
        });
    }
}
