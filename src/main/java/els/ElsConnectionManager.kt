/*
 * Keeps one process-wide map from name to ElsConnection. build first closes and drops whatever is
 * held under the name, then hands ElsConnection.build a lambda that stores the new connection.
 * closeConnection removes an entry before closing it.
 */
package els

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * The one registry of ELS connections: builds them, holds each under a name and closes them.
 */
class ElsConnectionManager private constructor() {

    companion object {
        private val INSTANCE = ElsConnectionManager()

        @JvmStatic
        fun getInstance(): ElsConnectionManager = INSTANCE
    }

    private val connections = ConcurrentHashMap<String, ElsConnection>()

    /**
     * Builds a connection and holds it under [name], closing one held there before. The callback hears
     * onConnecting and onConnected once the connection is up; biz messages go to the service of their bizId.
     */
    @Throws(ElsException::class)
    fun build(
        context: Context,
        name: String,
        config: ConnectionConfig,
        logConfig: LogConfig,
        callback: ConnectionCallback,
        serviceMap: Map<Int, ServiceCallback>
    ): ElsConnection {
        closeConnection(name)
        return ElsConnection.build(context, config, logConfig, callback, serviceMap) { connections[name] = it }
    }

    fun getConnection(name: String): ElsConnection? = connections[name]

    /**
     * Disconnects and frees the connection; if it was still open its callback hears onClosed(CLOSED_BY_USER).
     */
    fun closeConnection(name: String) {
        // Removing before closing means a repeated close, or a later build under the same name,
        // finds nothing here and closes nothing twice.
        connections.remove(name)?.close()
    }
}
