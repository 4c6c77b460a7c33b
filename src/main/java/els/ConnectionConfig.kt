/*
 * Immutable connection settings, built only through its Builder; the Builder's constructor is
 * internal, so outside code starts from builder().
 */
package els

/**
 * What an ELS connection is built with: `ConnectionConfig.builder().host(..).appKey(..)...build()`.
 */
class ConnectionConfig private constructor(
    val host: String,
    val appKey: Long,
    val appVersion: String,
    val appSecret: String,
    val bundleId: String,
    val deviceId: String
) {
    class Builder internal constructor() {
        /**
         * Unset fields stay empty strings or 0, and build does no checking, so such defaults reach
         * the native connection as they are.
         */
        private var host = ""
        private var appKey = 0L
        private var appVersion = ""
        private var appSecret = ""
        private var bundleId = ""
        private var deviceId = ""

        fun host(host: String) = apply { this.host = host }
        fun appKey(appKey: Long) = apply { this.appKey = appKey }
        fun appVersion(appVersion: String) = apply { this.appVersion = appVersion }
        fun appSecret(appSecret: String) = apply { this.appSecret = appSecret }
        fun bundleId(bundleId: String) = apply { this.bundleId = bundleId }
        fun deviceId(deviceId: String) = apply { this.deviceId = deviceId }
        fun build() = ConnectionConfig(host, appKey, appVersion, appSecret, bundleId, deviceId)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/** The native side's log level; handed over as its ordinal (0 none .. 3 debug). */
enum class LogLevel { NONE, WARN, INFO, DEBUG }

/**
 * Carries the level into ElsConnection.build.
 */
class LogConfig(val level: LogLevel)
