/*
 * Wraps the native UniElsConnection in a blocking Kotlin API. build creates the native connection
 * and installs the message handler. It then lets the caller hold the wrapper and only after that
 * installs the event handler. Incoming biz messages are routed by bizId to ServiceCallback
 * instances, and their replies go back as responses. Every native call passes through call, which
 * turns UniElsException into ElsException, and close disconnects and always releases the native
 * handle.
 */
package els

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import kotlinx.coroutines.runBlocking
import uniffi.els.UniBizMode
import uniffi.els.UniCloseEvent
import uniffi.els.UniDisconnectEvent
import uniffi.els.UniElsConnection
import uniffi.els.UniElsException
import uniffi.els.UniEventCallback
import uniffi.els.UniMsgCallback
import uniffi.els.UniSerializeAlg

/**
 * A request made by [ElsConnection.createRequest]: a body for a service, under a fresh message id.
 */
class ElsRequest internal constructor(internal val bizId: Int, internal val body: ByteArray, internal val msgId: UInt)

/**
 * One ELS long connection. The blocking calls wait on the native calls (runBlocking, on the caller's thread).
 */
class ElsConnection private constructor(private val connection: UniElsConnection) {

    /**
     * The message id comes from this native connection, so a request is meant to be sent on the
     * connection that created it.
     */
    fun createRequest(bizId: Int, body: ByteArray): ElsRequest =
        ElsRequest(bizId, body, call { connection.genMessageId() })

    /**
     * Sends the request and returns the server's reply. Both timeouts are in seconds.
     */
    @Throws(ElsException::class)
    fun sendRequest(request: ElsRequest, writeTimeout: Int, readTimeout: Int): ByteArray =
        call {
            connection.sendBizMessage(
                request.bizId.toUByte(), request.body, UniSerializeAlg.JSON, UniBizMode.REQUEST,
                request.msgId, writeTimeout.toUInt(), readTimeout.toUInt()
            )
        } ?: throw ElsException(ElsErrorCode.NO_RESPONSE, "No response to message ${request.msgId}")

    internal fun close() {
        // finally releases the native handle even when disconnect throws, and that exception still
        // propagates.
        try {
            call { connection.disconnect() }
        } finally {
            connection.close()
        }
    }

    // Hands the connection's events to the ConnectionCallback.
    private class EventHandler(private val callback: ConnectionCallback) : UniEventCallback {
        /**
         * valueOf throws IllegalArgumentException for a native reason that has no CloseReason of
         * the same name.
         */
        override fun onClosed(reason: UniCloseEvent) = callback.onClosed(CloseReason.valueOf(reason.name))
        override fun onDisconnected(reason: UniDisconnectEvent) = callback.onDisconnected(reason.reason)
        override fun onConnecting() = callback.onConnecting()
        override fun onConnected() = callback.onConnected()
    }

    // Hands a biz message to the service of its bizId and sends the service's reply back as the
    // response to that message.
    private class MsgHandler(
        private val connection: UniElsConnection,
        private val services: Map<Int, ServiceCallback>
    ) : UniMsgCallback {
        override fun onBizMessageReceived(messageId: UInt, bizId: UByte, data: ByteArray, bizMode: String) {
            // Messages for a bizId without a service, and null replies, end here without any
            // response.
            val service = services[bizId.toInt()] ?: return
            val reply = service.onBizMessageReceived(BizMessage(bizId.toInt(), data)) ?: return
            // The reply reuses the incoming messageId and bizId with mode RESPONSE, so the server
            // can pair it with its request; an ElsException from this send is not caught here.
            call {
                connection.sendBizMessage(
                    bizId, reply, UniSerializeAlg.JSON, UniBizMode.RESPONSE, messageId, REPLY_TIMEOUT, REPLY_TIMEOUT
                )
            }
        }
    }

    internal companion object {
        // Seconds, as the timeouts of sendRequest.
        private const val CONNECT_TIMEOUT = 10u
        private const val REPLY_TIMEOUT = 5u
        private const val WRAPPER_VERSION = "1.0.0"

        @Throws(ElsException::class)
        fun build(
            context: Context,
            config: ConnectionConfig,
            logConfig: LogConfig,
            callback: ConnectionCallback,
            serviceMap: Map<Int, ServiceCallback>,
            hold: (ElsConnection) -> Unit
        ): ElsConnection {
            // Build fields that may be null fall back to empty strings, and the log level is
            // passed as its ordinal.
            val connection = call {
                UniElsConnection.buildConnection(
                    config.host, config.appKey, false, config.deviceId, config.appVersion, config.bundleId,
                    Build.VERSION.RELEASE ?: "", networkType(context), config.appSecret, Build.BRAND ?: "",
                    Build.MODEL ?: "", logConfig.level.ordinal, CONNECT_TIMEOUT, WRAPPER_VERSION
                )
            }
            call { connection.setUniMsgCallBack(MsgHandler(connection, serviceMap)) }
            // Held (by the manager, under its name) before the connect events can reach the callback.
            val els = ElsConnection(connection).also(hold)
            call { connection.setUniEventCallBack(EventHandler(callback)) }
            return els
        }

        @Suppress("DEPRECATION")
        private fun networkType(context: Context): String = try {
            // A lowercased type name such as "wifi" or "mobile"; no service, no active network or
            // a missing permission gives "unknown".
            context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.typeName?.lowercase()
        } catch (e: SecurityException) {
            null
        } ?: "unknown"

        // Runs a native call to its end on this thread; its UniElsException becomes an ElsException.
        private fun <T> call(block: suspend () -> T): T = try {
            // runBlocking holds the calling thread until the suspend block finishes, so a call
            // from the main thread stalls it.
            runBlocking { block() }
        } catch (e: UniElsException) {
            // InvalidArgument maps to INVALID_ARGUMENT and every other native error to
            // CONNECTION_ERROR; a missing message falls back to the code's name.
            val code = if (e is UniElsException.InvalidArgument) ElsErrorCode.INVALID_ARGUMENT else ElsErrorCode.CONNECTION_ERROR
            throw ElsException(code, e.message ?: code.name)
        }
    }
}
