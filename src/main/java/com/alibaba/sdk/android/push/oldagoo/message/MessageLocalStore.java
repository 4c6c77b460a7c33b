/*
 * Keeps two kinds of push records in a local SQLite database: report-log rows that wait to be
 * reported, and message rows used to detect duplicate deliveries. init must run first, because it
 * sets the static context, the in-memory task-id map and the MessageDbHelper that every database
 * method uses. Report flow: cacheReportLog and cacheActionReportLog insert rows with reported = 0,
 * getUnReportedLogs turns them back into MsgDO objects through createMsg, markReportLogSuccess
 * sets reported = 1, and deleteExpiredLogs prunes old rows. Dedup flow: addMessageForDedup records
 * the id and task id in memory and in the message table, and hasMessageDuplicate checks both. Each
 * database method opens its own handle, closes it in a finally block and logs failures instead of
 * throwing them.
 */
package com.alibaba.sdk.android.push.oldagoo.message;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.oldagoo.common.MsgDO;
import com.alibaba.sdk.android.push.oldagoo.utl.AdapterUtilityImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageLocalStore {
    private static final AmsLogger LOGGER = AmsLogger.getLogger("MessageLocalStore");
    /**
     * Static, so it is shared by every instance and replaced by each init call; createMsg uses it
     * to check installed packages and to compare against this app's package name.
     */
    private static Context mContext;
    /**
     * Null until init runs, and every database method dereferences it without a null check.
     */
    private volatile SQLiteOpenHelper sqliteOpenHelper = null;
    private final static String SPACE_NAME = "message";
    private final static String DATABASE_NAME = "emas_message_accs_db";
    /**
     * onUpgrade runs one step for each version between the stored version and this value.
     */
    private final static int DATABASE_VERSION = 5;
    private final static String MESSAGE_TARGET_TIME = "target_time";
    private final static String MESSAGE_TARGET_TIME_INTERVAL = "interval";
    private final static String TASK_ID = "task_id";
    private final static String TYPE = "type";
    private final static String MESSAGE = "message";
    private final static String EXT_DATA = "ext_data";
    private final static String NOTIFY = "notify";
    private static final int NOTICE = 1;
    private final static String REPORT_LOG_TABLE = "push_report_log";
    //report log enum
    public static final String MSG_DB_READY_REPORT = "0";
    public static final String MSG_DB_NOTIFY_REACHED = "1";
    public static final String MSG_DB_NOTIFY_CLICK = "2";
    public static final String MSG_DB_NOTIFY_DISMISS = "3";

    public static final String MSG_DB_COMPLETE = "100";
    final private static String BODY_CODE = "body_code";
    private final static String CHANNEL = "channel";
    /**
     * Separates a message id into parts, and the second part is the task id: "m1&&t9" gives "t9".
     */
    private final static String MESSAGE_ID_CONTENT_SPLIT = "&&";
    private final static String MESSAGE_ID = "message_id";
    private final static String REPORTED = "reported";
    final private static String CREATE_TIME = "create_time";
    final private static String REPORT = "report";

    public static final String MSG_ACCS_READY_REPORT = "4";
    public static final String MSG_ACCS_NOTIFY_CLICK = "8";
    public static final String MSG_ACCS_NOTIFY_DISMISS = "9";

    private final static String ID = "id";

    final private static String STATE = "state";

    /**
     * Maps a task id to the hashCode of its message body. init replaces it, so in-memory dedup
     * covers only messages added since the last init.
     */
    private static Map<String, Integer> messageStores = null;//add for dedup

    /**
     * Opens emas_message_accs_db at DATABASE_VERSION and builds or migrates both tables.
     */
    private static class MessageDbHelper extends SQLiteOpenHelper {

        public MessageDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        private String createBodyCodeIndexSql() {
            return "CREATE INDEX body_code_index ON message(body_code)";
        }

        private String createIdIndexSql() {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE INDEX id_index ON ")
                    .append(SPACE_NAME)
                    .append("(id)");
            return sql.toString();
        }

        /**
         * IF NOT EXISTS lets the upgrade steps run this statement again on a database that already
         * has the index.
         */
        private String createReportLogIndexSql() {
            return "CREATE INDEX IF NOT EXISTS report_log_reported_index ON " + REPORT_LOG_TABLE + "(" + REPORTED + ")";
        }

        /**
         * The unique (message_id, channel, type) constraint works with CONFLICT_IGNORE in
         * insertReportLog, so a repeated log for the same triple is dropped and the first row
         * keeps its reported flag.
         */
        private String createReportLogTableSql() {
            StringBuilder sql = new StringBuilder();
            sql.append("create table if not exists ")
                    .append(REPORT_LOG_TABLE)
                    .append("(")
                    .append(MESSAGE_ID).append(" ").append("text").append(" not null").append(",")
                    .append(CHANNEL).append(" ").append("text").append(" not null").append(",")
                    .append(TYPE).append(" ").append("text").append(" not null").append(",")
                    .append(MESSAGE).append(" ").append("text").append(",")
                    .append(EXT_DATA).append(" ").append("text").append(",")
                    .append(REPORTED).append(" ").append("integer").append(" default 0").append(",")
                    .append(CREATE_TIME).append(" ").append("date").append(",")
                    .append("unique(").append(MESSAGE_ID).append(",").append(CHANNEL).append(",").append(TYPE).append(")")
                    .append(");");
            return sql.toString();
        }

        /**
         * Has no IF NOT EXISTS, so it only runs from onCreate. create_time holds "yyyy-MM-dd"
         * text, which the cleanup queries compare with date('now', ...) output in the same format.
         */
        private String createMessageTableSql() {
            StringBuilder sql = new StringBuilder();
            sql.append("create table ")
                    .append(SPACE_NAME)
                    .append("(")
                    .append(ID).append(" ").append("text").append(" UNIQUE not null").append(",")
                    .append(STATE).append(" ").append("integer").append(",")
                    .append(BODY_CODE).append(" ").append("integer").append(",")
                    .append(REPORT).append(" ").append("long").append(",")
                    .append(MESSAGE_TARGET_TIME).append(" ").append("long").append(",")
                    .append(MESSAGE_TARGET_TIME_INTERVAL).append(" ").append("integer").append(",")
                    .append(TYPE).append(" ").append("text").append(",")
                    .append(MESSAGE).append(" ").append("text").append(",")
                    .append(NOTIFY).append(" ").append("integer").append(",")
                    .append(CREATE_TIME).append(" ").append("date").append(",")
                    .append(TASK_ID).append(" ").append("text")
                    .append(");");
            return sql.toString();
        }


        /**
         * Opens the database and then passes its path and 102400 (100 * 1024) to
         * AdapterUtilityImpl.checkIsWritable. When the check fails it returns null instead of a
         * handle, so every caller treats null as "skip this operation".
         */
        @Override
        public SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase sqLiteDatabase = super.getWritableDatabase();
            if (AdapterUtilityImpl.checkIsWritable(sqLiteDatabase.getPath(), 100 * 1024)) {
                return super.getWritableDatabase();
            } else {
                return null;
            }
        }

        /**
         * All five statements share one try block, so a failure stops the remaining statements and
         * is only logged.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            if (db != null) {
                try {
                    db.execSQL(createMessageTableSql());
                    db.execSQL(createIdIndexSql());
                    db.execSQL(createBodyCodeIndexSql());
                    db.execSQL(createReportLogTableSql());
                    db.execSQL(createReportLogIndexSql());
                } catch (Throwable e) {
                    LOGGER.e("MessageDBHelper onCreate error", e);
                }
            }

        }

        /**
         * Applies one step per version. Example for 3 to 5: i = 3 adds task_id, then i = 4 creates
         * the report-log table. For 2 to 5: i = 2 runs the cleanup branch, which also creates the
         * report-log table, then i = 3 adds the column, and i = 4 repeats the create as a no-op.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (int i = oldVersion; i < newVersion; i++) {
                if (i == 3) {
                    addTaskIdColumn(db);
                } else if (i == 4) {
                    createReportLogTable(db);
                } else {
                    try {
                        if (null != db) {
                            // Removes rows with state 1 whose create_time text sorts before the
                            // date seven days ago.
                            String deleteOld7dayMsgSql = "delete from " + SPACE_NAME + " where " + CREATE_TIME + "< date('now','-7 day') and state=1";
                            db.execSQL(deleteOld7dayMsgSql);
                        }
                    } catch (Throwable e) {
                        LOGGER.e("MessageDBHelper onUpgrade error", e);
                    } finally {
                        // Runs in finally, so the old table is dropped and the report-log table
                        // created even when the delete fails or db is null; a null db then throws
                        // here and is logged.
                        try {
                            String sql = "DROP TABLE IF EXISTS accs_message";//旧表清理
                            db.execSQL(sql);
                            createReportLogTable(db);
                        } catch (Throwable e) {
                            LOGGER.e("MessageDBHelper onUpgrade recreate table error", e);
                        }

                    }
                }

            }
        }

        /**
         * Both statements use IF NOT EXISTS, so calling this more than once during a multi-step
         * upgrade changes nothing after the first call.
         */
        private void createReportLogTable(SQLiteDatabase db) {
            if (null != db) {
                try {
                    db.execSQL(createReportLogTableSql());
                    db.execSQL(createReportLogIndexSql());
                } catch (Throwable e) {
                    LOGGER.e("createNewReportLogTable fail ", e);
                }
            }
        }

        /**
         * ALTER TABLE fails when the column already exists, and that failure is only logged.
         */
        private void addTaskIdColumn(SQLiteDatabase db) {
            try {
                String addTaskIdColumn = "ALTER TABLE " + SPACE_NAME + " ADD COLUMN " + TASK_ID + " TEXT";
                db.execSQL(addTaskIdColumn);
            } catch (Throwable e) {
                LOGGER.e("insert task_id column fail ", e);
            }
        }
    }

    /**
     * Returns true when the package manager finds the package; a lookup failure such as an
     * uninstalled package is swallowed and gives false.
     */
    public static boolean checkPackage(Context context, String packageName) {
        ApplicationInfo applicationInfo;
        try {
            PackageManager pm = context.getPackageManager();
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Rebuilds a MsgDO from a report-log row. It returns null when the id or the mapped status is
     * empty, which happens for log types that have no ACCS status. Otherwise the defaults are set
     * first, and each JSON element then overwrites them, so the last element wins.
     */
    private MsgDO createMsg(final String msgId, final String message, final String reportStatus, final String channel, final String extData) {
        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(reportStatus)) {
            return null;
        }
        String msgBody = "";
        String pack = "";
        String msgIds = "";
        long flag = -1;
        String ext = "";
        MsgDO msgData = new MsgDO();
        msgData.msgIds = msgId;
        msgData.extData = extData;
        // Rows stored without a source are reported as "accs", the same default that
        // insertReportLog and markReportLogSuccess use.
        msgData.messageSource = TextUtils.isEmpty(channel) ? "accs" : channel;
        msgData.type = "cache";
        msgData.reportStr = "1";
        try {
            // Action logs keep their payload in ext_data and leave message null, so only the
            // status is applied.
            if (TextUtils.isEmpty(message)) {
                msgData.msgStatus = reportStatus;
            } else {
                JSONArray jsonArray = new JSONArray(message);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        // getString and getLong throw when p, i, b or f is missing; the outer
                        // catch then stops the loop, and the MsgDO is returned as built so far.
                        pack = jsonObject.getString("p");
                        msgIds = jsonObject.getString("i");
                        msgBody = jsonObject.getString("b");
                        flag = jsonObject.getLong("f");
                        if (!jsonObject.isNull("ext")) {
                            ext = jsonObject.getString("ext");
                        }
                        msgData.msgIds = msgIds;
                        if (!TextUtils.isEmpty(ext)) {
                            msgData.extData = ext;
                        }
                        msgData.type = "cache";
                        //对消息其他信息的判断和处理
                        if (TextUtils.isEmpty(msgBody)) {
                            msgData.errorCode = "11";
                        } else if (TextUtils.isEmpty(pack)) {
                            msgData.errorCode = "12";
                        } else if (flag == -1) {
                            msgData.errorCode = "13";
                        } else {
                            // An element for an uninstalled package is skipped, and its package
                            // name is kept in removePacks.
                            if (!checkPackage(mContext, pack)) {
                                LOGGER.d("ondata checkpackage is del,pack=" + pack);
                                msgData.removePacks = pack;
                                continue;
                            }

                            // getFlag may also set reportStr, and its "encrypted" entry is missing
                            // when the flag has fewer than eight bits, which fails the own-package
                            // check below.
                            Bundle localBundle = getFlag(flag, msgData);
                            String encrypted = localBundle.getString("encrypted");
                            // messages for this app must carry encrypted type 0 or 4
                            if (mContext.getPackageName().equals(pack)) {
                                if (TextUtils.equals(Integer.toString(0), encrypted) || TextUtils.equals(Integer.toString(4), encrypted)) {
                                    msgData.agooFlag = false;
                                } else {
                                    msgData.errorCode = "15";
                                    LOGGER.e("error encrypted: " + encrypted);
                                    continue;
                                }
                            } else {
                                msgData.agooFlag = true;
                            }

                            if (!TextUtils.isEmpty(reportStatus)) {
                                msgData.msgStatus = reportStatus;
                            }
                        }
                    }
                }
            }

        } catch (Throwable throwable) {
            LOGGER.e("createMsg error, e: " + throwable);
        }
        return msgData;
    }

    /**
     * Reads "ext" only from the first array element. It gives null for an empty message, a
     * non-array payload, or a missing or JSON-null ext.
     */
    private String getExtDataFromMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(message);
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                if (jsonObject != null) {
                    if (!jsonObject.isNull("ext")) {
                        return jsonObject.getString("ext");
                    }
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Long.toBinaryString writes the bits from the highest set bit down without leading zeros, and
     * indexes count from that left end. Flags below 128 have fewer than eight bits and give an
     * empty bundle. Example: 139 is "10001011", so bits 1 to 4, "0001", make encrypted "1", bit 6
     * sets report, and bit 7 sets notify.
     */
    public static Bundle getFlag(long flag, MsgDO msgData) {
        Bundle bundle = new Bundle();
        try {
            char[] bits = Long.toBinaryString(flag).toCharArray();
            //从左向右编号
            if (bits != null && 8 <= bits.length) {
                if ((8 <= bits.length)) {
                    String encrypted = bits[1] + "" + bits[2] + bits[3] + bits[4];
                    bundle.putString("encrypted", "" + Integer.parseInt(encrypted, 2));
                    // A null msgData fails only when bit 6 is set. The catch swallows that
                    // exception and returns the bundle filled so far, without notify or later
                    // keys.
                    if (bits[6] == '1') {
                        bundle.putString("report", "1");
                        msgData.reportStr = "1";
                    }
                    if (bits[7] == '1') {
                        bundle.putString("notify", "1");
                    }
                }

                // Each optional bit is read only when the string is long enough, so a flag of
                // exactly eight bits never sets has_test, duplicate or popup.
                if ((9 <= bits.length) && (bits[8] == '1')) {
                    bundle.putString("has_test", "1");
                }

                if ((10 <= bits.length) && (bits[9] == '1')) {
                    bundle.putString("duplicate", "1");
                }

                if ((11 <= bits.length) && (bits[10] == '1')) {
                    bundle.putInt("popup", NOTICE);
                }

            }
        } catch (Throwable e) {
        }
        return bundle;
    }

    /**
     * Maps "4" to "0", "8" to "2" and "9" to "3"; any other status gives null, which makes
     * insertReportLog and markReportLogSuccess return without writing.
     */
    private String getLogTypeFromReportStatus(String report) {
        if (TextUtils.equals(MSG_ACCS_READY_REPORT, report)) {
            return MSG_DB_READY_REPORT;
        } else if (TextUtils.equals(MSG_ACCS_NOTIFY_CLICK, report)) {
            return MSG_DB_NOTIFY_CLICK;
        } else if (TextUtils.equals(MSG_ACCS_NOTIFY_DISMISS, report)) {
            return MSG_DB_NOTIFY_DISMISS;
        }
        return null;
    }

    /**
     * The inverse mapping. Any other type, including "1" and "100", gives null, so createMsg
     * returns null and getUnReportedLogs drops that row.
     */
    private String getReportStatusFromLogType(String logType) {
        if (TextUtils.equals(MSG_DB_READY_REPORT, logType)) {
            return MSG_ACCS_READY_REPORT;
        } else if (TextUtils.equals(MSG_DB_NOTIFY_CLICK, logType)) {
            return MSG_ACCS_NOTIFY_CLICK;
        } else if (TextUtils.equals(MSG_DB_NOTIFY_DISMISS, logType)) {
            return MSG_ACCS_NOTIFY_DISMISS;
        }
        return null;
    }

    /**
     * Puts each stack frame on its own line; a throwable with no frames gives an empty string.
     */
    private String getStackMsg(Throwable ex) {
        StringBuilder stringBuilder = new StringBuilder();
        StackTraceElement[] stackArray = ex.getStackTrace();
        if (stackArray != null && stackArray.length > 0) {
            for (StackTraceElement element : stackArray) {
                stringBuilder.append(element.toString()).append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * An empty id or log type writes nothing. The unique triple combined with CONFLICT_IGNORE
     * keeps only the first row, so inserting the same message, channel and type again leaves its
     * reported flag unchanged.
     */
    private void insertReportLog(String messageId, String source, String logType, String message, String extData) {
        SQLiteDatabase db = null;
        try {
            if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(logType)) {
                return;
            }

            // Matches the "accs" default in markReportLogSuccess, so the later update finds rows
            // that were stored without a source.
            if (TextUtils.isEmpty(source)) {
                source = "accs";
            }

            db = this.sqliteOpenHelper.getWritableDatabase();
            if (db == null) {
                return;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put(MESSAGE_ID, messageId);
            contentValues.put(CHANNEL, source);
            contentValues.put(TYPE, logType);
            contentValues.put(MESSAGE, message);
            contentValues.put(EXT_DATA, extData);
            contentValues.put(REPORTED, 0);
            // Stores only the day, which is what the one-day expiry in deleteExpiredLogs compares.
            contentValues.put(CREATE_TIME, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
            db.insertWithOnConflict(REPORT_LOG_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Throwable throwable) {
            LOGGER.e("cacheReportLog error,e--->[" + throwable + "],ex=" + getStackMsg(throwable));
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * report is stored unchanged as the log type, so it must already be "0", "2" or "3" for
     * getUnReportedLogs to return the row; ext_data comes from the first element of message.
     */
    public void cacheReportLog(String messageId, String message, String report, String source) {
        LOGGER.i("cacheReportLog--->[" + messageId + ",state=" + report + ",source=" + source + "]");
        insertReportLog(messageId, source, report, message, getExtDataFromMessage(message));
    }

    /**
     * reportStatus is an ACCS status ("8" or "9"), stored as its log type. Here message is stored as
     * ext_data and the message column stays null, so createMsg only sets the status for these rows.
     */
    public void cacheActionReportLog(String messageId, String message, String reportStatus, String source) {
        LOGGER.i("cacheActionReportLog--->[" + messageId + ",state=" + reportStatus + ",source=" + source + "]");
        // A status other than "4", "8" or "9" maps to null, and then nothing is stored.
        insertReportLog(messageId, source, getLogTypeFromReportStatus(reportStatus), null, message);
    }

    /**
     * Returns null when the database handle is null, an empty list when nothing is pending, and a
     * partial list if reading fails partway. Rows stay unreported until markReportLogSuccess runs
     * for them.
     */
    public ArrayList<MsgDO> getUnReportedLogs() {
        ArrayList<MsgDO> unReportList = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.sqliteOpenHelper.getReadableDatabase();
            if (db == null) {
                return null;
            }
            unReportList = new ArrayList<MsgDO>();
            cursor = db.rawQuery("select * from " + REPORT_LOG_TABLE + " where reported = 0", null);
            if (cursor != null) {
                int index_message_id = cursor.getColumnIndex(MESSAGE_ID);
                int index_channel = cursor.getColumnIndex(CHANNEL);
                int index_type = cursor.getColumnIndex(TYPE);
                int index_message = cursor.getColumnIndex(MESSAGE);
                int index_ext_data = cursor.getColumnIndex(EXT_DATA);
                int index_create_time = cursor.getColumnIndex(CREATE_TIME);
                while (cursor.moveToNext()) {
                    String messageId = cursor.getString(index_message_id);
                    String channel = cursor.getString(index_channel);
                    String logType = cursor.getString(index_type);
                    String message = cursor.getString(index_message);
                    String extData = cursor.getString(index_ext_data);
                    LOGGER.i("type: " + logType + " ,channel:" + channel + " ,cursor.id:" + messageId + " ,cursor.time:" + cursor.getString(index_create_time));
                    // The stored type is converted back to an ACCS status, so createMsg receives
                    // the same kind of value that markReportLogSuccess later converts again.
                    MsgDO msgDo = createMsg(messageId, message, getReportStatusFromLogType(logType), channel, extData);
                    if (msgDo != null) {
                        unReportList.add(msgDo);
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.e("getUnReportedLogs error, e: " + e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (Throwable e1) {
                LOGGER.e("getUnReportedLogs close cursor or db, e: " + e1);
            }
        }
        return unReportList;
    }

    /**
     * report is an ACCS status. It is converted to a log type and must match the stored type,
     * channel and id exactly for any row to change.
     */
    public void markReportLogSuccess(String messageId, String channel, String report) {
        String reportType = this.getLogTypeFromReportStatus(report);
        LOGGER.i("markReportLogSuccess--->[" + messageId + ",source=" + channel + ",type=" + reportType + "]");
        SQLiteDatabase db = null;
        try {
            if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(reportType)) {
                return;
            }
            if (TextUtils.isEmpty(channel)) {
                channel = "accs";
            }
            db = this.sqliteOpenHelper.getWritableDatabase();
            if (db == null) {
                return;
            }
            db.execSQL("UPDATE " + REPORT_LOG_TABLE + " set " + REPORTED + " = 1 where " + MESSAGE_ID + " = ? and " + CHANNEL + " = ? and " + TYPE + " = ?",
                    new Object[]{messageId, channel, reportType});
        } catch (Throwable throwable) {
            LOGGER.e("markReportLogSuccess error,e--->[" + throwable + "],ex=" + throwable.getStackTrace().toString());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Message rows with state 1 expire after seven days, while report-log rows expire after one
     * day whether or not they were reported. Example: a report log stored two days ago is deleted
     * even while reported is still 0.
     */
    public void deleteExpiredLogs() {
        SQLiteDatabase db = null;
        try {
            db = this.sqliteOpenHelper.getWritableDatabase();
            if (db == null) {
                return;
            }
            db.execSQL("delete from message where create_time< date('now','-7 day') and state=1");
            db.execSQL("delete from " + REPORT_LOG_TABLE + " where " + CREATE_TIME + "< date('now','-1 day') ");
        } catch (Throwable th) {
            LOGGER.e("deleteExpiredLogs error", th);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Checks the in-memory task-id map first, then the message table by full id or non-empty task
     * id. init must have run, because messageStores is null before it.
     */
    public boolean hasMessageDuplicate(String messageId) {
        // getTaskIdFromMessageId gives "" for ids without a second part, and the map never holds
        // "" because addMessageForDedup only stores non-empty task ids.
        String taskId = getTaskIdFromMessageId(messageId);
        if (messageStores.containsKey(taskId)) {
            LOGGER.e("hasMessageDuplicate,taskId=" + taskId);
            return true;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.sqliteOpenHelper.getReadableDatabase();
            if (db == null) {
                return false;
            }
            //根据msgid去重
            cursor = db.query(SPACE_NAME, new String[]{ID}, ID + " = ? OR (" + TASK_ID + " = ? AND " + TASK_ID + " != '')", new String[]{messageId, taskId}, null, null, null);
            // A match counts only when its first row has a non-empty id; a null handle or a query
            // failure gives false.
            return cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(ID)));
        } catch (Throwable th) {
            LOGGER.e("hasMessageDuplicate error,e--->[" + th + "]");
        } finally {
            try {
                if (null != cursor) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * split treats "&&" as a regular expression, which matches it literally. "m1&&t9" gives "t9",
     * while "m1" and "m1&&" (the trailing empty part is dropped) both give "".
     */
    private String getTaskIdFromMessageId(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return "";
        }
        String[] parts = messageId.split(MESSAGE_ID_CONTENT_SPLIT);
        if (parts.length > 1)
            return parts[1];
        else
            return "";
    }

    /**
     * Must run before every other instance method. It clears the in-memory dedup map and replaces
     * the static context, and SQLiteOpenHelper opens the database file only on the first
     * get*Database call.
     */
    public void init(Context context) {
        messageStores = new HashMap<String, Integer>();
        mContext = context;
        this.sqliteOpenHelper = new MessageDbHelper(context);
    }

    /**
     * The task id goes into the map before the database is opened, so the in-memory check works
     * even when no writable handle is available.
     */
    public void addMessageForDedup(String messageId, String message, String type, int notificationFlag) {
        LOGGER.d("addMessageForDedup--->[" + messageId + "]");
        SQLiteDatabase db = null;
        int bodyCode;
        // An empty message is stored as "" with body code -1, and any other body stores its
        // String.hashCode.
        if (TextUtils.isEmpty(message)) {
            message = "";
            bodyCode = -1;
        } else {
            bodyCode = message.hashCode();
        }
        if (TextUtils.isEmpty(type)) {
            type = "";
        }

        String taskId = getTaskIdFromMessageId(messageId);
        try {
            if (!TextUtils.isEmpty(taskId)) {
                messageStores.put(taskId, bodyCode);
                LOGGER.i("addMessageForDedup,taskId=" + taskId + ",messageStores=" + messageStores.toString());
            }
            db = this.sqliteOpenHelper.getWritableDatabase();
            if (db == null) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(ID, messageId);
            // State 1 makes the row subject to the seven-day cleanup in deleteExpiredLogs and in
            // onUpgrade.
            contentValues.put(STATE, 1);
            contentValues.put(BODY_CODE, bodyCode);
            contentValues.put(REPORT, 0);
            contentValues.put(MESSAGE_TARGET_TIME, -1);
            contentValues.put(MESSAGE_TARGET_TIME_INTERVAL, -1);
            contentValues.put(TYPE, type);
            contentValues.put(MESSAGE, message);
            contentValues.put(NOTIFY, notificationFlag);
            contentValues.put(CREATE_TIME, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
            contentValues.put(TASK_ID, taskId);
            // insert reports a conflict on the unique id by returning -1 instead of throwing, so a
            // repeated message id leaves the first row in place.
            db.insert(SPACE_NAME, null, contentValues);
        } catch (Throwable th) {
            LOGGER.e("addMessageForDedup error,e--->[" + th + "]");
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Throwable e) {
                LOGGER.e("addMessageForDedup db.close() error,e--->[" + e + "]");
            }
        }
    }
}
