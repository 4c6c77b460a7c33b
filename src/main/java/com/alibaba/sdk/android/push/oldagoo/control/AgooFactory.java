/*
 * Decodes the JSON batches received from the push connection and forwards each acceptable message
 * to AgooInnerService as an intent. It also owns the MessageLocalStore and NotifManager shared by
 * the receive and report paths. getInstance builds and initialises the store, wires it into the
 * NotifManager, and keeps one instance per application context. parseEncryptedMsg decrypts bodies
 * with the app secret from SecurityBoxService, and reportCacheMsg resends the reports the store
 * still holds as unreported.
 */
package com.alibaba.sdk.android.push.oldagoo.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.oldagoo.AgooInnerService;
import com.alibaba.sdk.android.push.oldagoo.common.MsgDO;
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch;
import com.alibaba.sdk.android.push.oldagoo.message.MessageLocalStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Entry of the message path: turns pushed payloads into RECEIVE intents for AgooInnerService and
 * holds the process's message store and report manager.
 */
public class AgooFactory {
    private static final AmsLogger LOGGER = AmsLogger.getLogger("AgooFactory");
    /**
     * Guarded by the class lock in getInstance.
     */
    private static AgooFactory instance;

    private final Context context;
    /**
     * Initialised in the constructor before NotifManager receives it, so both share one
     * initialised store.
     */
    private final MessageLocalStore messageLocalStore = new MessageLocalStore();
    private final NotifManager notifyManager;

    private AgooFactory(Context context) {
        this.context = context;
        messageLocalStore.init(context);
        notifyManager = new NotifManager(context, messageLocalStore);
    }

    /** One per process, that is per application context. */
    public static synchronized AgooFactory getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance with a fresh store and manager;
        // the same context keeps the existing ones.
        if (instance == null || instance.context != app) {
            instance = new AgooFactory(app);
        }
        return instance;
    }

    public NotifManager getNotifyManager() {
        return notifyManager;
    }

    public MessageLocalStore getMessageLocalStore() {
        return messageLocalStore;
    }

    /**
     * data is a JSON array of {"p":package,"i":"msgId&&taskId","b":body,"f":flags,"ext":...}. Each
     * element for this app with a body and an encrypted type of 0 or 4 goes to AgooInnerService.
     */
    public void msgReceive(byte[] data, String source) {
        try {
            // Any JSON error, including a payload that is not an array, jumps to the catch below
            // and ends the whole batch, so elements after a bad one are skipped too.
            JSONArray messages = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String pack = message.optString("p");
                String id = message.optString("i");
                String body = message.optString("b");
                // -1 marks an absent or non-numeric flags field, and such a message is dropped
                // below, as is one without id or body or addressed to another package.
                long flag = message.optLong("f", -1);
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(body) || flag == -1
                        || !context.getPackageName().equals(pack)) {
                    LOGGER.e("msgReceive drops message " + id + " for package " + pack);
                    continue;
                }
                // getFlag turns the numeric flags into a Bundle. Only its encrypted entry is
                // checked here, but every entry is copied onto the intent.
                Bundle flags = MessageLocalStore.getFlag(flag, new MsgDO());
                String encrypted = flags.getString("encrypted");
                // Only encrypted "0" and "4" pass; a missing entry gives null and is dropped as
                // well.
                if (!"0".equals(encrypted) && !"4".equals(encrypted)) {
                    LOGGER.e("msgReceive drops message " + id + ", encrypted=" + encrypted);
                    continue;
                }
                Intent intent = new Intent("org.agoo.android.intent.action.RECEIVE");
                intent.setPackage(pack);
                intent.putExtras(flags);
                intent.putExtra("id", id);
                intent.putExtra("body", body);
                // extData is null when ext is absent or JSON null; any other value is passed on as
                // its string form.
                intent.putExtra("extData", message.isNull("ext") ? null : message.optString("ext"));
                // oriData wraps this single message in a one-element array, the same shape as the
                // incoming batch.
                intent.putExtra("oriData", new JSONArray().put(message).toString());
                intent.putExtra("message_source", source);
                intent.putExtra("type", "push");
                intent.putExtra("source", pack);
                intent.putExtra("fromAppkey", SecurityBoxServiceFactory.getSecurityBoxService().getAppKey());
                // The task id is the second "&&" field, so "m1&&t9" gives "t9"; an id without the
                // separator gives an empty task id.
                String[] parts = id.split("&&");
                intent.putExtra("task_id", parts.length > 1 ? parts[1] : "");
                // dispatchIntent aims the intent at AgooInnerService inside this app and binds
                // instead when the system refuses the start.
                IntentDispatch.dispatchIntent(context, intent, AgooInnerService.class.getName());
            }
        } catch (Exception e) {
            LOGGER.e("msgReceive error", e);
        }
    }

    /**
     * Base64(16-byte IV || AES/CBC/PKCS5Padding ciphertext) with key MD5(app secret) to the UTF-8
     * text; null when it cannot be decrypted.
     */
    public static String parseEncryptedMsg(String msg) {
        try {
            // Invalid Base64, a null app secret before init, input shorter than 16 bytes or bad
            // padding all end in the catch and return null.
            byte[] raw = Base64.decode(msg, Base64.DEFAULT);
            String secret = SecurityBoxServiceFactory.getSecurityBoxService().getAppSecret();
            // MD5 always gives 16 bytes, so the key is AES-128 whatever the secret's length.
            byte[] key = MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 decoded bytes are the IV; the ciphertext starts at offset 16 and runs
            // for the remaining raw.length - 16 bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(raw, 0, 16));
            return new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.e("parseEncryptedMsg failed: " + e);
            return null;
        }
    }

    /** Sends every cached log not yet reported again. */
    public void reportCacheMsg() {
        // Null from the store means there is nothing to resend. Each report blocks on the network,
        // so this method belongs off the main thread as well.
        List<MsgDO> logs = messageLocalStore.getUnReportedLogs();
        if (logs == null) {
            return;
        }
        for (MsgDO log : logs) {
            notifyManager.report(log);
        }
    }
}
