/*
 * Callback types for the ELS connection: lifecycle events, per-bizId services, a biz message with
 * its id and raw bytes, and the reasons a connection closes.
 */
package els

/** A connection's life: connecting, connected, disconnected (with a reason) and closed. */
interface ConnectionCallback {
    fun onConnecting()
    fun onConnected()
    fun onDisconnected(reason: String)
    fun onClosed(reason: CloseReason)
}

/** A service of one bizId: answers the server's biz messages; a non-null reply goes back to the server. */
interface ServiceCallback {
    fun onBizMessageReceived(message: BizMessage): ByteArray?
}

class BizMessage(val bizId: Int, val data: ByteArray?)

/**
 * The names must match the native close event names, because ElsConnection maps them with valueOf.
 */
enum class CloseReason { CLOSED_BY_USER, KICKED_OUT, BLACK_DEVICE_ID, INVALID_DEVICE_ID }
