/*
 * Tests the connection manager directly against StubServer. A connection built from a config
 * reports its progress through ConnectionCallback into an event queue, which the tests read in
 * order. One test sends a request, serves a push through a service callback and closes from the
 * client. The other checks a bad config, a server close and a send afterwards.
 */
package els

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ElsConnectionManagerTest {
    private val manager = ElsConnectionManager.getInstance()
    /**
     * Callback events in arrival order; each poll waits up to 5 s.
     */
    private val events = LinkedBlockingQueue<String>()
    private val callback = object : ConnectionCallback {
        override fun onConnecting() { events.add("connecting") }
        override fun onConnected() { events.add("connected") }
        override fun onDisconnected(reason: String) { events.add("disconnected") }
        override fun onClosed(reason: CloseReason) { events.add("closed $reason") }
    }

    private fun build(secret: String = "secret", services: Map<Int, ServiceCallback> = emptyMap()): ElsConnection {
        val config = ConnectionConfig.builder().host("127.0.0.1").appKey(1001).appVersion("1.0").appSecret(secret)
            .bundleId("com.alreza.customer.dev").deviceId("utdid-1").build()
        // Built under the name "test", which later looks it up and closes it.
        return manager.build(RuntimeEnvironment.getApplication(), "test", config, LogConfig(LogLevel.INFO), callback, services)
    }

    /**
     * Waits for connecting then connected, and checks the manager now returns this connection by
     * name.
     */
    private fun connect(services: Map<Int, ServiceCallback> = emptyMap()) = build(services = services).also {
        assertEquals("connecting", events.poll(5, SECONDS))
        assertEquals("connected", events.poll(5, SECONDS))
        assertSame(it, manager.getConnection("test"))
    }

    @Test
    fun requestAnsweredPushServedAndClosedByUser() {
        val received = LinkedBlockingQueue<BizMessage>()
        val connection = connect(mapOf(1 to object : ServiceCallback {
            override fun onBizMessageReceived(message: BizMessage): ByteArray? {
                received.add(message)
                return """{"i":"9&&1"}""".toByteArray()
            }
        }))
        val request = connection.createRequest(4, """{"cmd":"enablePush","appKey":"1001"}""".toByteArray())
        assertEquals("""{"resultCode":"success"}""", String(connection.sendRequest(request, 5, 5)))

        // The server gets back whatever the service callback returned for this bizId.
        assertEquals("""{"i":"9&&1"}""", StubServer.push("""[{"i":"9&&1"}]"""))
        val message = received.poll(5, SECONDS)!!
        assertEquals(1, message.bizId)
        // The callback receives the raw pushed batch, not single items.
        assertEquals("""[{"i":"9&&1"}]""", String(message.data!!))

        manager.closeConnection("test")
        assertEquals("closed CLOSED_BY_USER", events.poll(5, SECONDS))
        // Closing by name also unregisters the connection.
        assertNull(manager.getConnection("test"))
    }

    @Test
    fun badConfigAndServerCloseBecomeErrors() {
        val buildError = assertThrows(ElsException::class.java) { build(secret = "") }
        // An empty secret fails the build at once.
        assertEquals(ElsErrorCode.INVALID_ARGUMENT, buildError.errorCode)

        val connection = connect()
        StubServer.close(CloseReason.KICKED_OUT)
        // A server close reports disconnected before closed, carrying the server's reason.
        assertEquals("disconnected", events.poll(5, SECONDS))
        assertEquals("closed KICKED_OUT", events.poll(5, SECONDS))
        val sendError = assertThrows(ElsException::class.java) {
            connection.sendRequest(connection.createRequest(4, """{"cmd":"register"}""".toByteArray()), 5, 5)
        }
        assertEquals(ElsErrorCode.CONNECTION_ERROR, sendError.errorCode)
        manager.closeConnection("test")
        // Closing a connection the server already closed adds no events.
        assertTrue(events.isEmpty())
    }
}
