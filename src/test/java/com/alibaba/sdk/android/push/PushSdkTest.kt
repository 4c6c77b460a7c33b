/*
 * Robolectric tests that drive the push service end to end against StubServer. They cover
 * registration and its id cache, the push switch, token reports, server closes, and the delivery,
 * acks and tap or dismiss reports of sealed payloads. Every test first re-initialises the service
 * with a numeric key and resets AgooChannel, because both outlive a single test in the JVM. The
 * tests drive work explicitly: helpers wait on the SDK's serial executor, run the service intents
 * the SDK started, then idle the main looper so receiver callbacks land before assertions.
 */
package com.alibaba.sdk.android.push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.os.Looper
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.push.agoo.AgooChannel
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.alibaba.sdk.android.push.oldagoo.AgooInnerService
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory
import device.UtdidHelper
import els.CloseReason
import els.ElsConnectionManager
import els.StubServer
import errors.ErrorCodes
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Used both to initialise the service and to seal payloads, so the SDK can open what sealed()
 * produces.
 */
private const val SECRET = "test-secret"
// Flag bits from the left: leading 1, encrypted type (bits 1-4), report (6), notify (7).
private const val ENCRYPTED_NOTIFY = 0b10100011L
/**
 * Same bits as ENCRYPTED_NOTIFY with the type bits cleared, so the body is taken as unencrypted.
 */
private const val PLAIN_NOTIFY = 0b10000011L
/**
 * Notify bit cleared: the test expects such a body at onMessage rather than as a notification.
 */
private const val ENCRYPTED_MESSAGE = 0b10100010L

/** Records one CommonCallback outcome: the success value, or the failure code. */
private class Outcome : CommonCallback {
    /**
     * Released by whichever callback comes first.
     */
    private val latch = CountDownLatch(1)
    var value: String? = null
    var code: String? = null
    override fun onSuccess(response: String) { value = response; latch.countDown() }
    override fun onFailed(errorCode: String, errorMessage: String) { code = errorCode; latch.countDown() }
    /**
     * Fails the test if neither callback arrives within 10 s, and returns this Outcome so callers
     * chain straight to value or code.
     */
    fun await() = apply { assertTrue("no callback", latch.await(10, TimeUnit.SECONDS)) }
}

/**
 * Logs each callback as one string in arrival order; tests compare these strings, so the formats
 * here fix their expected values.
 */
class TestReceiver : MessageReceiver() {
    /**
     * Synchronized so appends and the test's reads can come from different threads.
     */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    override fun onMessage(context: Context, message: CPushMessage) { calls += "message ${message.messageId}" }
    override fun onNotification(context: Context, title: String, summary: String, extras: Map<String, String>) {
        calls += "notification $title $summary $extras"
    }
    override fun onNotificationOpened(context: Context, title: String, summary: String, extras: Map<String, String>) {
        calls += "opened $title $summary $extras"
    }
    override fun onNotificationRemoved(context: Context, messageId: String) { calls += "removed $messageId" }
}

@RunWith(RobolectricTestRunner::class)
class PushSdkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val push = PushServiceFactory.getCloudPushService()

    @Before
    fun setUp() {
        // Runs before every test, so badAppKeyFailsRegistration's re-init with a bad key never
        // reaches the next test.
        init("24680")
        // AgooChannel and the stand-in live as long as the JVM: start each test closed and unregistered.
        AgooChannel.instance.reset()
        // Two tests assert on SDK log lines captured by ShadowLog, so the level set here must keep
        // those lines.
        push.setLogLevel(2)
    }

    private fun init(appKey: String) = PushServiceFactory.init(
        PushInitConfig.Builder().application(app).appKey(appKey).appSecret(SECRET).build())

    /**
     * A fresh Outcome per call; returns the device id, or null when registration failed.
     */
    private fun register(): String? = Outcome().also { push.register(app, it) }.await().value

    /**
     * Polls every 20 ms and fails with the label once 5 s have passed.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    /**
     * Waits for the tasks queued so far, then runs what they posted to the main looper; idling
     * first could miss main-thread work posted by a late task.
     */
    private fun drain() {
        PushTestKit.drainTasks()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun runService(action: String) {
        PushTestKit.runService(action)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Title and content show up in receiver strings as "T C", ext as "{order_no=A1}", and channel
     * becomes the notification's channel id.
     */
    private val order = """{"title":"T","content":"C","channel":"orders","ext":{"order_no":"A1"}}"""

    private fun sealed(id: String, flag: Long) = PushTestKit.payload(SECRET, id, order, flag)

    /**
     * Statuses of report entries still stored as unreported; an empty list means every report was
     * answered.
     */
    private fun unreported() = AgooFactory.getInstance(app).messageLocalStore.unReportedLogs!!.map { it.msgStatus }

    /**
     * Registered for the SDK's receive action and not exported, so only in-app broadcasts reach
     * it.
     */
    private fun receiver() = TestReceiver().also {
        app.registerReceiver(it, IntentFilter(AgooInnerService.AGOO_RECEIVE_ACTION), Context.RECEIVER_NOT_EXPORTED)
    }

    @Test
    fun registerGetsStandInIdReusesCacheAndRegistersAgainAfterReset() {
        val id = register()!!
        assertTrue(id, id.matches(Regex("[0-9a-f]{16}")))
        assertEquals(id, push.deviceId)

        // With an id cached in the security box and the channel closed, registering again returns
        // the cached id.
        SecurityBoxServiceFactory.getSecurityBoxService().storeAgooDeviceId("cached")
        AgooChannel.instance.closeChannel()
        assertEquals("cached", register())

        // Reset drops the cache, so the next registration asks the server again and gets the first
        // id back.
        AgooChannel.instance.reset()
        assertEquals(id, register())
    }

    @Test
    fun badAppKeyFailsRegistration() {
        init("not-a-number")
        val outcome = Outcome().also { push.register(app, it) }.await()
        // Only the failure side may be set.
        assertTrue(outcome.code != null && outcome.value == null)
        assertNull(push.deviceId)
    }

    @Test
    fun pushSwitchNeedsOpenChannelAndReachesServer() {
        // Before any registration the channel is closed, so the switch fails at once.
        assertEquals(ErrorCodes.CHANNEL_NOT_READY.code, Outcome().also { push.turnOnPushChannel(it) }.await().code)
        register()
        assertEquals("success", Outcome().also { push.turnOffPushChannel(it) }.await().value)
        assertNull(StubServer.push("[]"))   // the server stopped pushing to this device
        assertEquals("success", Outcome().also { push.turnOnPushChannel(it) }.await().value)
        // Once pushing resumes, an empty batch is answered with an empty object.
        assertEquals("{}", StubServer.push("[]"))
    }

    @Test
    fun tokenQueuedWhileClosedIsSentOnOpen() {
        // True once the SDK logged a successful report for "fcm".
        fun sent() = ShadowLog.getLogsForTag("AgooChannel").any { it.msg == "Token report success: fcm" }
        AgooChannel.instance.reportThirdToken(app, "fcm", "tok-1")
        // Gives the closed channel time to act; the token must still be unsent, only queued.
        Thread.sleep(200)
        assertTrue(!sent())
        register()
        // Opening the channel sends the queued token without another call.
        waitFor("token report") { sent() }
    }

    @Test
    fun serverCloseReasonReachesInitCallbackAndInvalidIdRegeneratesUtdid() {
        val utdid = UtdidHelper.getUtdid(app)
        val outcome = Outcome()
        // Registration reads the utdid under this lock: holding it keeps initialisation pending
        // after onConnected, so the server's close arrives while the init callback waits.
        synchronized(UtdidHelper::class.java) {
            push.register(app, outcome)
            // A non-null answer shows the server already pushes to this device, so the connection
            // is up.
            waitFor("connected") { StubServer.push("[]") != null }
            StubServer.close(CloseReason.INVALID_DEVICE_ID)
        }
        assertEquals(ErrorCodes.INVALID_DEVICE_ID.code, outcome.await().code)
        assertEquals(utdid, UtdidHelper.getUtdid(app))   // the new one takes effect at the next start
        // The stored utdid already differs, so the next start picks up a fresh one.
        assertNotEquals(utdid, app.getSharedPreferences("push_utdid", 0).getString("utdid", null))
        // the pending registration fails on the closed connection and drops it
        waitFor("registration ended") { ElsConnectionManager.getInstance().getConnection("agoo") == null }
    }

    @Test
    fun encryptedNotificationReachesReceiverOnceAndIsAcked() {
        // Registered before the message arrives so its broadcasts are caught.
        val receiver = receiver()
        register()
        // The server receives an ack carrying the message id.
        assertEquals("""{"i":"m1&&t1"}""", StubServer.push(sealed("m1&&t1", ENCRYPTED_NOTIFY)))
        // The SDK hands the payload over through a RECEIVE intent, which runs only when started
        // here.
        runService("org.agoo.android.intent.action.RECEIVE")
        assertEquals(listOf("notification T C {order_no=A1}"), receiver.calls)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("orders", shown.channelId)
        // The payload names no icon, so the notification uses the app icon.
        assertEquals(app.applicationInfo.icon, shown.smallIcon.resId)
        assertEquals(listOf<String>(), unreported())   // the report was answered

        // a duplicate, an undecryptable and a plain body are acked but dropped
        for (p in listOf(sealed("m1&&t1", ENCRYPTED_NOTIFY),
                PushTestKit.plainPayload("m2&&t2", "not a sealed body", ENCRYPTED_NOTIFY),
                PushTestKit.plainPayload("m3&&t3", order, PLAIN_NOTIFY))) {
            // Each payload is acked with its own id even though nothing is delivered.
            assertEquals(JSONArray(p).getJSONObject(0).getString("i"), JSONObject(StubServer.push(p)!!).getString("i"))
            runService("org.agoo.android.intent.action.RECEIVE")
        }
        // Still only the first notification from the start of the test.
        assertEquals(1, receiver.calls.size)

        // without the notify bit the body is handed over as a message
        StubServer.push(sealed("m4&&t4", ENCRYPTED_MESSAGE))
        runService("org.agoo.android.intent.action.RECEIVE")
        assertEquals("message m4&&t4", receiver.calls.last())

        // ids without a task id are told apart by the whole id
        for (id in listOf("m6", "m7")) {
            StubServer.push(sealed(id, ENCRYPTED_MESSAGE))
            runService("org.agoo.android.intent.action.RECEIVE")
        }
        // Both reach the receiver in order, so neither is taken as a duplicate of the other.
        assertEquals(listOf("message m6", "message m7"), receiver.calls.takeLast(2))
    }

    @Test
    fun tapAndDismissAreReportedAndReportResendsWhatFailed() {
        val receiver = receiver()
        register()
        StubServer.push(sealed("m5&&t5", ENCRYPTED_NOTIFY))
        runService("org.agoo.android.intent.action.RECEIVE")
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

        // a tap while the channel is closed is cached but cannot be reported
        AgooChannel.instance.closeChannel()
        // Delivers the notification's saved content intent straight to the receiver, as a tap
        // does.
        receiver.onReceive(app, shadowOf(shown.contentIntent).savedIntent)
        drain()
        assertEquals("opened T C {order_no=A1}", receiver.calls.last())
        // The tap stays in the store with the status it was cached under.
        assertEquals(listOf("8"), unreported())

        // opening the channel sends REPORT, which reports the cached tap
        register()
        // REPORT runs only when started here, and resends every entry still unreported.
        runService("org.agoo.android.intent.action.REPORT")
        assertEquals(listOf<String>(), unreported())

        // Sends the saved delete intent, as swiping the notification away does.
        receiver.onReceive(app, shadowOf(shown.deleteIntent).savedIntent)
        drain()
        assertEquals("removed m5&&t5", receiver.calls.last())
        assertEquals(listOf<String>(), unreported())
        // With the channel open the dismissal is reported straight away, which the AgooAckService
        // log shows.
        assertTrue(ShadowLog.getLogsForTag("AgooAckService").any { "\"status\":\"9\"" in it.msg })
    }
}
