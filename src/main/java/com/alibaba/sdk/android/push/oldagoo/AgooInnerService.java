/*
 * Receives push intents through two routes, a bound Messenger and startService, and hands each one
 * to onHandleIntent on TaskExecutor. For the RECEIVE action it decrypts the message body, caches
 * and reports the message, drops duplicates by message id, and forwards the rest to the app by
 * broadcast or by a configured custom service. For the REPORT action it uploads cached report logs
 * when the network is connected and deletes expired logs when MessageClearPolicy says so. The
 * store, notifier and factory fields are filled by a background task started in onCreate, and
 * mContext is set again for each handled intent.
 */
package com.alibaba.sdk.android.push.oldagoo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.oldagoo.common.MsgDO;
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory;
import com.alibaba.sdk.android.push.oldagoo.control.NotifManager;
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch;
import com.alibaba.sdk.android.push.oldagoo.message.MessageLocalStore;
import com.alibaba.sdk.android.push.oldagoo.utl.AdapterUtilityImpl;

import runtime.PushRuntimeState;
import util.MessageClearPolicy;
import util.TaskExecutor;

public class AgooInnerService extends Service {

    private static final AmsLogger LOGGER = AmsLogger.getLogger(AgooInnerService.class.getSimpleName());

    /**
     * Assigned the application context at the start of each onHandleIntent call;
     * handleRemoteMessage reads it for the notification-enabled check.
     */
    private Context mContext = null;
    /**
     * This field and the two below stay null until the task posted in onCreate has run.
     */
    private MessageLocalStore messageLocalStore;
    private NotifManager notifyManager;
    private AgooFactory agooFactory;

    //广播action
    public final static String AGOO_RECEIVE_ACTION = "com.alibaba.sdk.android.push.RECEIVE";

    //Handler接受消息的地方
    private Messenger messenger = new Messenger (new Handler(){
        // Runs for each Message a bound client sends through the binder returned by onBind.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null){
                return;
            }
            LOGGER.i("handleMessage on receive msg msg:" + msg.toString());
            Bundle data = msg.getData();
            // The client must put the Intent under the bundle key "intent"; a message without one
            // is dropped silently.
            final Intent intent = data.getParcelable("intent");
            if (intent == null){
                return;
            }
            LOGGER.i("handleMessage get intent success intent:" + intent.toString());
            // The work is moved to TaskExecutor so that decryption, storage and dispatch do not
            // run on the handler's thread.
            TaskExecutor.execute(new Runnable(){
                @Override
                public void run() {
                    onHandleIntent(intent);
                }
            });
        }
    });

    /**
     * Logs items contained in a Bundle on specified number of tabs.
     * Contents of Bundles contained in that Bundle are also logged.
     */
    @SuppressWarnings({ "StringConcatenationInLoop" })
    private static String printBundle(Bundle bundle, int level) {
        // Writes one line per entry in the form indent, type, key, value, with one tab per level;
        // for example, level 1 with the String entry id="abc" gives "\tString\tid\tabc\n". A
        // nested Bundle prints a header line and then its own entries at level + 1.
        StringBuilder ret = new StringBuilder();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            for (int i = 0; i < level; i++) {
                ret.append('\t');
            }
            if (value instanceof String) {
                ret.append("String").append('\t').append(key).append('\t')
                        .append(value).append('\n');
            } else if (value instanceof Integer) {
                ret.append("int").append('\t').append(key).append('\t')
                        .append(value).append('\n');
            } else if (value instanceof Long) {
                ret.append("long").append('\t').append(key).append('\t')
                        .append(value).append('\n');
            } else if (value instanceof Boolean) {
                ret.append("boolean").append('\t').append(key).append('\t')
                        .append(value).append('\n');
            } else if (value instanceof Bundle) {
                ret.append("Bundle").append('\t').append(key).append('\t')
                        .append('\n');
                ret.append(printBundle((Bundle) value, level + 1));
            } else {
                ret.append("unknown").append('\t').append(key).append('\t')
                        .append(value).append('\n');
            }
        }

        return ret.toString();
    }

    private void onMessage(final Context context, Intent intent) {
        String msgBody = intent.getStringExtra("body");
        String messageId = intent.getStringExtra("id");
        String taskId = intent.getStringExtra("task_id");
        LOGGER.i("onMessage:id:" + messageId + ", task_id:" + taskId + ", body:" + msgBody);
        // Logs every extra at indent level 1, including the body, which handleRemoteMessage has
        // already replaced with the decrypted text.
        LOGGER.i(printBundle(intent.getExtras(), 1));

        //接下来是广播发送逻辑
        Intent receiverIntent = new Intent();
        // Copies every extra of the incoming intent, so the receiver gets the plaintext body along
        // with id, task_id and the other fields.
        receiverIntent.putExtras(intent.getExtras());
        receiverIntent.setAction(AGOO_RECEIVE_ACTION);
        // Limiting the intent to this app's package keeps the broadcast inside the app, and the
        // permission argument also requires receivers to hold packageName + ".AGOO".
        receiverIntent.setPackage(context.getPackageName());
        try {
            // If a custom service class is configured, the intent is made explicit for that class
            // and sent through IntentDispatch; otherwise it is broadcast.
            Class<? extends Service> customIntentService = PushConfigHolder.getCustomMessageIntentService();
            if(customIntentService==null){
                LOGGER.d("Send broadcast");
                context.sendBroadcast(receiverIntent, context.getPackageName() + ".AGOO");
            } else {
                LOGGER.d("Start service:"+customIntentService.getName());
                receiverIntent.setClass(context, customIntentService);
                IntentDispatch.dispatchIntent(context, receiverIntent, customIntentService.getName());
            }
        } catch (Throwable t) {
            // Dispatch failures are only logged, and the message has already been stored for dedup
            // at that point.
            LOGGER.e("Send message failed.", t);
        }

    }

    private void handleRemoteMessage(Context context, Intent agooIntent) {
        try {
            String messageId = agooIntent.getStringExtra("id");//消息id
            String msgBody = agooIntent.getStringExtra("body");//消息内容，如果是加密消息，则是加密后的消息内容
            String msgType = agooIntent.getStringExtra("type");//msgtype
            String messageSource = agooIntent.getStringExtra("message_source");//msgsource
            String msgReport = agooIntent.getStringExtra("report");//msgreport
            String msgEncryptFlag = agooIntent.getStringExtra("encrypted");//msgEncryptedFlag
            String msgExt = agooIntent.getStringExtra("extData");//msgExt

            String msgOriData = agooIntent.getStringExtra("oriData");//原始数据
            String fromPkg = null;
            String fromAppKey = null;
            try {
                fromPkg = agooIntent.getStringExtra("source");
                // A missing or empty source is recorded as "oldsdk".
                if(TextUtils.isEmpty(fromPkg)){
                    fromPkg="oldsdk";
                }
                fromAppKey = agooIntent.getStringExtra("fromAppkey");
            } catch (Throwable e) {
                LOGGER.e("_trace,t=" + e);
            }
            LOGGER.i("handleRemoteMessage message:" + msgBody + " source:" + messageSource +
                    " msgId:" + messageId + " utdid:" + AdapterUtilityImpl.getDeviceId(context)
                            + " fromPkg:" + fromPkg+ " fromAppkey:" + fromAppKey);

            //上报消息统计
            MsgDO reportMsg = new MsgDO();
            reportMsg.msgIds = messageId;
            reportMsg.extData = msgExt;
            reportMsg.messageSource = messageSource;
            // The report record starts in the ready-to-report state, and the checks below add an
            // errorCode when the body is rejected.
            reportMsg.msgStatus = MessageLocalStore.MSG_ACCS_READY_REPORT;
            reportMsg.reportStr = msgReport;
            reportMsg.fromPkg = fromPkg;
            reportMsg.fromAppkey = fromAppKey;
            reportMsg.isStartProc = PushRuntimeState.isStartProc();
            reportMsg.notifyEnable = AdapterUtilityImpl.isNotificationEnabled(mContext);
            // A non-empty body is accepted only when the encrypted flag equals "4"; any other flag
            // sets errorCode "24" and returns.
            if (!TextUtils.isEmpty(msgBody)) {
                if(Integer.toString(4).equals(msgEncryptFlag)){
                    //加密消息，需解密;解密失败代表消息校验非法
                    LOGGER.i("message is encrypted, attempt to decrypt msg");
                    // An empty result from parseEncryptedMsg means decryption or validation
                    // failed; that sets errorCode "22" and stops processing.
                    msgBody = AgooFactory.parseEncryptedMsg(msgBody);
                    if (TextUtils.isEmpty(msgBody)){
                        reportMsg.errorCode = "22";  //设置错误码
                        LOGGER.e("handleRemoteMessage error: decrypt failed, msgId=" + messageId + ", errorCode=" + reportMsg.errorCode);
                        return;
                    }
                }else{
                    //明文消息，视为非法
                    LOGGER.e("msg encrypted flag not exist~~");
                    try {
                        reportMsg.errorCode = "24"; //设置错误码
                    } catch (Throwable e) {
                    }
                    return;

                }
            }

            // This catches a body that was empty or missing from the start and sets errorCode
            // "21".
            if (TextUtils.isEmpty(msgBody)) {
                try {
                    reportMsg.errorCode="21"; //设置错误码
                } catch (Throwable e) {
                }
                LOGGER.e("handleMessage--->[null]");
                return;
            } else {
                // Overwrites the body extra with the decrypted text so that onMessage forwards
                // plaintext instead of ciphertext.
                agooIntent.putExtra("body", msgBody);
            }

            try{

                // An empty message_source is cached under "accs".
                String cacheSource = TextUtils.isEmpty(messageSource) ? "accs" : messageSource;

                // Caching and reporting happen before the duplicate check, so a repeated message
                // id is still logged and reported. A failure in either step is caught here and
                // does not stop delivery.
                messageLocalStore.cacheReportLog(messageId, msgOriData, MessageLocalStore.MSG_DB_READY_REPORT, cacheSource);

                notifyManager.report(reportMsg);
            }catch (Throwable t){
                LOGGER.e("report message Throwable--->t=" + t.toString());
            }

            // A message id that was already recorded by addMessageForDedup ends processing here,
            // so the app never sees it twice.
            if (messageLocalStore.hasMessageDuplicate(messageId)) {//消息重复，需要丢弃
                LOGGER.i("handleRemoteMessage hasMessageDuplicate,messageId=" + messageId + ",utdid=" + AdapterUtilityImpl.getDeviceId(context));
                return;
            }
            LOGGER.i("handleMessage--->[" + msgBody + "]," + "[" + messageSource + "]");

            //记录消息用于去重
            int notificationFlag=-1;
            try {
                // A missing "notify" extra makes parseInt throw on null, and a non-numeric one
                // throws too; in both cases the flag stays -1.
                notificationFlag = Integer.parseInt(agooIntent.getStringExtra("notify"));
            } catch (Throwable e) {
            }
            // The message is recorded before it is forwarded, so a later copy with the same id is
            // rejected at the duplicate check even if dispatch fails.
            messageLocalStore.addMessageForDedup(messageId, msgBody, msgType, notificationFlag);
            Log.d("AgooInnerService","before onMessage");
            onMessage(context, agooIntent);    //解密后的消息透传给应用

        } catch (Throwable e) {
            // Any unexpected error in this method is logged and swallowed, so a bad intent cannot
            // break the executor task.
            Log.d("AgooInnerService","handleRemoteMessage error: " + Log.getStackTraceString(e));
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Setup runs on TaskExecutor instead of the main thread; it bumps the shared activeCounter
        // and takes the notifier and store from the AgooFactory singleton.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PushRuntimeState.activeCounter.incrementAndGet();
                agooFactory = AgooFactory.getInstance(getApplicationContext());
                notifyManager = agooFactory.getNotifyManager();
                messageLocalStore = agooFactory.getMessageLocalStore();
            }
        });


    }

    protected void onHandleIntent(Intent intent) {
        mContext = getApplicationContext();
        // A null intent or an empty action returns before the try block, so such calls skip the
        // finally step below.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        LOGGER.i("onHandleIntent,action=" + action);

        try {

            // Only the RECEIVE and REPORT actions are handled, and any other action is ignored
            // after logging.
            if (action.equals("org.agoo.android.intent.action.RECEIVE")) {
                handleRemoteMessage(mContext, intent);
            } else if (TextUtils.equals(action, "org.agoo.android.intent.action.REPORT")) {
                try {
                    // Cached report messages are uploaded only while a network connection is
                    // present.
                    if (AdapterUtilityImpl.isNetworkConnected(mContext)) {
                        agooFactory.reportCacheMsg();
                    }
                    // The timestamp is read once and passed to both shouldClearAll and
                    // recordClearTime, so the recorded clear time matches the time that was
                    // checked.
                    long currentTime = System.currentTimeMillis();

                    LOGGER.i("is clear all msg=" + MessageClearPolicy.shouldClearAll(mContext, currentTime));
                    if (MessageClearPolicy.shouldClearAll(mContext, currentTime)){
                        MessageClearPolicy.recordClearTime(mContext, currentTime);
                        messageLocalStore.deleteExpiredLogs();
                    }
                } catch (Throwable e) {
                    LOGGER.e("reportCacheMsg",e);
                }
            }
        } catch (Throwable t) {
            LOGGER.e("onHandleIntent deal error", t);
        } finally {
            // Increments the shared activeCounter for every intent that reaches the try block,
            // whether handling succeeded or threw.
            PushRuntimeState.activeCounter.incrementAndGet();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the Messenger's binder and deliver intents as Messages whose bundle
        // holds the key "intent".
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Each start request runs onHandleIntent on TaskExecutor, so onStartCommand returns at
        // once.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AgooInnerService.this.onHandleIntent(intent);
            }
        });
        // START_NOT_STICKY means the system does not recreate the service after it is killed, so
        // no null-intent restart has to be handled.
        return START_NOT_STICKY;
    }
}
