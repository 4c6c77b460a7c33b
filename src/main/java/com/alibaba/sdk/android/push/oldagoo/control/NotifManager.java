/*
 * Sends one MsgDO to the server through AgooChannel.reportPushStatus. On any non-null reply, it
 * marks the matching cached log reported in MessageLocalStore, keyed by id, source and status. A
 * null reply or an exception leaves the log unreported, so AgooFactory.reportCacheMsg can send it
 * again.
 */
package com.alibaba.sdk.android.push.oldagoo.control;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.oldagoo.common.MsgDO;
import com.alibaba.sdk.android.push.oldagoo.message.MessageLocalStore;

/** Reports message states to the server; a log answered by the server is marked reported. */
public class NotifManager {
    private static final AmsLogger LOGGER = AmsLogger.getLogger("NotifManager");

    private final Context context;
    private final MessageLocalStore messageLocalStore;

    NotifManager(Context context, MessageLocalStore messageLocalStore) {
        this.context = context;
        this.messageLocalStore = messageLocalStore;
    }

    /** Blocks on the request: call it off the main thread. */
    public void report(MsgDO msg) {
        // The log cache stores an empty source as "accs"; the report uses the same key.
        String source = TextUtils.isEmpty(msg.messageSource) ? "accs" : msg.messageSource;
        try {
            // The last argument is true only for type "cache"; every other field is passed as it
            // is, nulls included.
            byte[] reply = AgooChannel.getInstance().reportPushStatus(context, msg.msgIds, source,
                    msg.msgStatus, msg.extData, msg.errorCode, msg.type, msg.fromPkg, msg.fromAppkey,
                    msg.notifyEnable, msg.isStartProc, "cache".equals(msg.type));
            if (reply != null) {
                messageLocalStore.markReportLogSuccess(msg.msgIds, source, msg.msgStatus);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a caller never sees a failed report.
            LOGGER.e("report " + msg.msgIds + " failed", e);
        }
    }
}
