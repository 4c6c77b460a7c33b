/*
 * Tests UniElsConnection against the server that StubServer drives. build passes fixed values for
 * every buildConnection argument except host, appKey and secret. send turns a string body into a
 * JSON-serialized biz message and turns the reply bytes back into a string. The main test goes
 * through the connection's life in order: callbacks, connect events, requests, a server push
 * answered from inside the message callback, and finally disconnect, after which every call must
 * fail.
 */
package uniffi.els

import els.StubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UniElsConnectionTest {
    private fun build(host: String = "127.0.0.1", appKey: Long = 1001, secret: String = "secret") =
        UniElsConnection.buildConnection(host, appKey, false, "utdid-1", "1.0", "com.example", "15", "wifi", secret,
            "brand", "model", 2, 10u, "1.0.0")

    private suspend fun UniElsConnection.send(bizId: UByte, body: String, mode: UniBizMode = UniBizMode.REQUEST, id: UInt = 1u) =
        sendBizMessage(bizId, body.toByteArray(), UniSerializeAlg.JSON, mode, id, 5u, 5u)?.let { String(it) }

    @Test
    fun buildConnectionRejectsEmptyHostOrSecretAndBadAppKey() {
        // Each triple breaks exactly one rule (empty host, appKey 0, empty secret) and keeps the
        // other two valid, so the exception can only come from that one field.
        for ((host, appKey, secret) in listOf(Triple("", 1001L, "s"), Triple("h", 0L, "s"), Triple("h", 1001L, ""))) {
            assertThrows(UniElsException.InvalidArgument::class.java) { build(host, appKey, secret) }
        }
    }

    @Test
    fun callsReachTheServerAndEventsComeBack(): Unit = runBlocking {
        // Callbacks append one text line here from whatever thread they run on, and each poll with
        // a 5-second timeout checks both their order and that they arrived.
        val events = LinkedBlockingQueue<String>()
        val connection = build()
        connection.setUniMsgCallBack(object : UniMsgCallback {
            override fun onBizMessageReceived(messageId: UInt, bizId: UByte, data: ByteArray, bizMode: String) {
                events.add("message $bizId $bizMode ${String(data)}")
                // Answers in RESPONSE mode under the pushed messageId, and StubServer.push returns
                // this body as the client's reply.
                runBlocking { connection.send(bizId, """{"i":"7"}""", UniBizMode.RESPONSE, messageId) }
            }
        })
        val testThread = Thread.currentThread()
        connection.setUniEventCallBack(object : UniEventCallback {
            override fun onClosed(reason: UniCloseEvent) { events.add("closed $reason") }
            override fun onDisconnected(reason: UniDisconnectEvent) { events.add("disconnected") }
            override fun onConnecting() { events.add("connecting, other thread: ${Thread.currentThread() != testThread}") }
            override fun onConnected() { events.add("connected") }
        })
        // The first event must arrive on a thread other than the test thread.
        assertEquals("connecting, other thread: true", events.poll(5, SECONDS))
        assertEquals("connected", events.poll(5, SECONDS))
        assertEquals(UniElsEvent.CONNECTED, connection.queryCurrentEvent())
        val id = connection.genMessageId()
        assertNotEquals(id, connection.genMessageId())

        val registered = connection.send(4u, """{"cmd":"register","appKey":"1001","utdid":"u1"}""", id = id)!!
        assertTrue(registered, registered.startsWith("""{"resultCode":"success","deviceId":"""))
        assertNotEquals("""{"resultCode":"success"}""", connection.send(4u, """{"cmd":"unknown"}"""))
        connection.sendAck(2u, id, 5u)
        connection.sendPing(5u, 5u)
        connection.reportAppEvent(UniAppEventType.FOREGROUND, 5u)

        // A pushed message reaches the message callback; its response goes back to the server.
        assertEquals("""{"i":"7"}""", StubServer.push("""[{"i":"7&&1"}]"""))
        // The callback sees bizId 1 in request mode, with the pushed body unchanged.
        assertEquals("""message 1 request [{"i":"7&&1"}]""", events.poll(5, SECONDS))

        connection.disconnect()
        // The next event must be onClosed with CLOSED_BY_USER; a "disconnected" line here would
        // fail the check.
        assertEquals("closed CLOSED_BY_USER", events.poll(5, SECONDS))
        assertEquals(UniElsEvent.CLOSED, connection.queryCurrentEvent())
        val calls = listOf<suspend () -> Unit>(
            { connection.send(4u, """{"cmd":"enablePush"}""") }, { connection.sendAck(2u, id, 5u) },
            { connection.sendPing(5u, 5u) }, { connection.reportAppEvent(UniAppEventType.BACKGROUND, 5u) })
        // After disconnect each call must throw UniElsException.Connection, and runBlocking lets
        // the suspend lambdas run inside assertThrows.
        for (call in calls) assertThrows(UniElsException.Connection::class.java) { runBlocking { call() } }
        connection.close()
    }
}
