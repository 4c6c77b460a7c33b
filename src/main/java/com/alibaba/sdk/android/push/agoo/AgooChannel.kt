/*
 * Keeps one ELS long connection named "agoo" per process and uses it to register the device,
 * receive push messages and answer them with ACKs, report vendor tokens, and switch push on or
 * off. initChannel builds the connection and sets state to INITIALIZING. The onConnected callback
 * then registers the device on a worker thread, and only a successful registration marks the
 * channel INITIALIZED and available, notifies the init callback, sends queued token requests and
 * triggers the cached-message report. The available flag gates every public operation and is
 * cleared on disconnect, close and reset. Incoming messages pass through onBizMessageReceived to
 * the AgooFactory message chain, and the reply echoes the first message's "i" field.
 */
package com.alibaba.sdk.android.push.agoo

import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.error.ErrorCode
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch
import device.UtdidHelper
import els.BizMessage
import els.CloseReason
import els.ConnectionCallback
import els.ConnectionConfig
import els.ElsConnectionManager
import els.ElsException
import els.LogConfig
import els.LogLevel
import els.ServiceCallback
import errors.ErrorCodes
import runtime.PushRuntime
import agoo.service.AgooAckService
import agoo.service.AgooPushSwitchService
import agoo.service.AgooRegisterService
import agoo.service.AgooTokenReportService
import util.AgooConfig
import util.PackageInfoProvider
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * AGOO 客户端通道管理类
 *
 * 单例模式，负责：
 * - 初始化和管理 ELS 长连接通道
 * - 设备注册
 * - 消息接收和回调
 */
class AgooChannel private constructor() : ConnectionCallback, ServiceCallback {

    companion object {
        private val LOGGER = AmsLogger.getLogger("AgooChannel")

        /**
         * Volatile so the unlocked first read in the getter below sees an instance fully published
         * by another thread.
         */
        @Volatile private var INSTANCE: AgooChannel? = null

        /**
         * Exposed to Java as a static getInstance() on AgooChannel.
         */
        @JvmStatic
        val instance: AgooChannel
            get() = INSTANCE ?: synchronized(this) {
                // Checked again under the lock so two threads racing past the first null check
                // still create only one channel.
                INSTANCE ?: AgooChannel().also { INSTANCE = it }
            }
    }

    /**
     * 通道状态
     */
    enum class ChannelState {
        /**
         * The only state from which initChannel will build a connection.
         */
        UNINITIALIZED,
        /**
         * Set from the start of a build until registration succeeds or the channel is closed; a
         * finishing registration opens the channel only while this holds.
         */
        INITIALIZING,
        /**
         * Reached only after registerDevice returns SUCCESS.
         */
        INITIALIZED
    }

    // 待发送的 token 请求
    data class TokenRequest(
        val tokenType: String,
        val token: String,
        val sdkVersion: String?,
        val vendorSdkVersion: String?
    )

    @Volatile private var state = ChannelState.UNINITIALIZED
    /**
     * Read by isChannelOpened; true only from a successful registration until a disconnect, close
     * or reset.
     */
    @Volatile private var available = AtomicBoolean(false)
    /**
     * Held from initChannel until the init outcome is reported, then set to null after notifying.
     */
    private var initCallback: CommonCallback? = null

    private val registerService = AgooRegisterService()
    private val tokenReportService = AgooTokenReportService()
    private val pushSwitchService = AgooPushSwitchService()
    private val ackService = AgooAckService()

    // 待发送的 token 请求队列（按 tokenType 区分，相同类型只保留最新的）
    private val pendingTokenRequests = ConcurrentHashMap<String, TokenRequest>()

    // -------------------------------------------------------------------------
    // 公开 API
    // -------------------------------------------------------------------------

    /**
     * 初始化 AGOO 通道
     *
     * @param context Android Context
     * @param callback 初始化结果回调
     */
    @Synchronized
    fun initChannel(context: Context, callback: CommonCallback?) {
        // Synchronization means two concurrent calls cannot both pass this check; a second call
        // fails without touching the existing connection.
        if (state != ChannelState.UNINITIALIZED) {
            LOGGER.w("AgooChannel initialization completed or in progress.")
            callback?.onFailed(
                ErrorCodes.CHANNEL_ALREADY_INITIALIZED.code,
                ErrorCodes.CHANNEL_ALREADY_INITIALIZED.msg
            )
            return
        }

        // Must be set before build, because the registration thread started by onConnected opens
        // the channel only if the state is still INITIALIZING.
        state = ChannelState.INITIALIZING
        initCallback = callback

        try {
            // 构建配置
            val config = buildConnectionConfig(context)
            val logConfig = LogConfig(convertToElsLogLevel())
            // Registers this object as the ServiceCallback under key 1, which routes biz messages
            // to onBizMessageReceived.
            val serviceMap = mapOf(1 to this@AgooChannel)

            LOGGER.i("Building ELS connection...")
            // 使用 ELS SDK 创建连接
            ElsConnectionManager.getInstance().build(
                context,
                "agoo",
                config,
                logConfig,
                this@AgooChannel,
                serviceMap
            )
            // A returned build only means setup started; the channel stays unavailable until
            // onConnected completes registration.
            LOGGER.i("ELS connection built successfully, waiting for onConnected callback...")
        } catch (e: ElsException) {
            LOGGER.e("Failed to build ELS connection: ${e.message}")
            state = ChannelState.UNINITIALIZED
            callback?.onFailed(e.errorCode.name, e.message ?: "Unknown error")
        } catch (e: Exception) {
            LOGGER.e("Failed to build ELS connection: ${e.message}")
            state = ChannelState.UNINITIALIZED
            callback?.onFailed(ErrorCodes.CONNECTION_BUILD_FAILED.code, ErrorCodes.CONNECTION_BUILD_FAILED.msg)
        }
    }

    /**
     * 关闭 AGOO 通道
     */
    @Synchronized
    fun closeChannel() {
        LOGGER.i("Closing AgooChannel...")
        // Close errors are logged and swallowed so the state below is reset even if ELS fails.
        try {
            ElsConnectionManager.getInstance().closeConnection("agoo")
        } catch (e: Exception) {
            LOGGER.w("Error closing ELS connection: ${e.message}")
        }
        // A registration still running will now see a state other than INITIALIZING and leave the
        // channel closed.
        state = ChannelState.UNINITIALIZED
        available.set(false)
    }

    /**
     * 检查通道是否已打开
     */
    val isChannelOpened: Boolean
        get() = available.get()

    /**
     * 关闭通道并清除注册缓存
     */
    @Synchronized
    fun reset() {
        closeChannel()
        // Beyond closing, clears the registration cache kept by the security box service.
        SecurityBoxServiceFactory.getSecurityBoxService().resetRegisterCache()
    }

    // -------------------------------------------------------------------------
    // 提供给外部的 API
    // -------------------------------------------------------------------------

    /**
     * 消息 ACK 上报
     *
     * @param context Android Context
     * @param messageId 消息 ID
     * @param source 消息来源
     * @param status 消息状态
     * @param extData 扩展数据
     * @param errorCode 错误码
     * @param type 消息类型
     * @param fromPkg 来源包名
     * @param fromAppkey 来源 AppKey
     * @param notifyEnable 通知开关状态
     * @param isStartProc 是否启动进程
     * @param isFromCache 是否来自缓存
     * @return 发送的 ACK 数据包，通道未就绪时为 null
     */
    @JvmOverloads
    @Throws(JSONException::class)
    fun reportPushStatus(
        context: Context,
        messageId: String,
        source: String,
        status: String,
        extData: String? = null,
        errorCode: String? = null,
        type: String? = null,
        fromPkg: String? = null,
        fromAppkey: String? = null,
        notifyEnable: String? = null,
        isStartProc: Boolean = false,
        isFromCache: Boolean = false
    ): ByteArray? {
        // Returns null when the channel is closed; otherwise returns whatever ackService builds
        // and sends.
        if (!isChannelOpened) {
            LOGGER.e("Channel not ready, cannot report push status")
            return null
        }
        return ackService.reportPushStatus(
            context,
            messageId,
            source,
            status,
            extData,
            errorCode,
            type,
            fromPkg,
            fromAppkey,
            notifyEnable,
            isStartProc,
            isFromCache
        )
    }

    /**
     * 上报第三方厂商注册的 token
     *
     * @param context Android Context
     * @param tokenType token 类型
     * @param token token 值
     * @param sdkVersion SDK 版本
     * @param vendorSdkVersion 厂商 SDK 版本
     */
    @JvmOverloads
    fun reportThirdToken(
        context: Context,
        tokenType: String,
        token: String,
        sdkVersion: String? = null,
        vendorSdkVersion: String? = null
    ) {
        LOGGER.i("reportThirdToken: type=$tokenType, token=$token, sdkVer=$sdkVersion, vendorVer=$vendorSdkVersion")
        val tokenRequest = TokenRequest(tokenType, token, sdkVersion, vendorSdkVersion)

        // 如果通道未就绪，将请求放入队列
        if (!isChannelOpened) {
            LOGGER.i("Channel not ready, enqueuing token request: $tokenType")
            // Stored under its tokenType, replacing any earlier request of the same type.
            enqueueTokenRequest(tokenRequest)
            // The channel may have opened and drained the queue since the check above.
            if (isChannelOpened) processAllPendingTokenRequests(context)
            return
        }

        // 通道已就绪，立即执行上报
        performTokenReport(context, tokenRequest)
    }

    /**
     * 关闭推送
     */
    @JvmOverloads
    fun disablePush(context: Context, callback: CommonCallback? = null) {
        LOGGER.i("disablePush: disabling push")
        // A closed channel is reported synchronously on the caller's thread; otherwise the result
        // arrives later on a new thread.
        if (!isChannelOpened) {
            LOGGER.e("Channel not ready, cannot disable push")
            callback?.onFailed(ErrorCodes.CHANNEL_NOT_READY.code, ErrorCodes.CHANNEL_NOT_READY.msg)
            return
        }

        Thread {
            val errorCode = pushSwitchService.disablePush(context)
            // Any code other than SUCCESS goes to onFailed with that code's own code and msg.
            if (ErrorCodes.SUCCESS == errorCode) {
                LOGGER.i("Disable push success")
                callback?.onSuccess("success")
            } else {
                LOGGER.e("Disable push failed")
                callback?.onFailed(errorCode.code, errorCode.msg)
            }
        }.start()
    }

    /**
     * 打开推送
     */
    @JvmOverloads
    fun enablePush(context: Context, callback: CommonCallback? = null) {
        LOGGER.i("enablePush: enabling push")
        // Same flow as disablePush, calling enablePush on the switch service.
        if (!isChannelOpened) {
            LOGGER.e("Channel not ready, cannot enable push")
            callback?.onFailed(ErrorCodes.CHANNEL_NOT_READY.code, ErrorCodes.CHANNEL_NOT_READY.msg)
            return
        }

        Thread {
            val errorCode = pushSwitchService.enablePush(context)
            if (ErrorCodes.SUCCESS == errorCode) {
                LOGGER.i("Enable push success")
                callback?.onSuccess("success")
            } else {
                LOGGER.e("Enable push failed")
                callback?.onFailed(errorCode.code, errorCode.msg)
            }
        }.start()
    }

    // -------------------------------------------------------------------------
    // ConnectionCallback 实现
    // -------------------------------------------------------------------------

    override fun onConnecting() {
        LOGGER.i("ELS connection connecting...")
    }

    override fun onConnected() {
        LOGGER.i("ELS connection established, starting AGOO device registration...")
        // Uses the runtime's application context, not the one given to initChannel; without it the
        // init fails with CONTEXT_NULL.
        val context = PushRuntime.appContext
        if (context == null) {
            LOGGER.e("Context is null, cannot register AGOO device")
            state = ChannelState.UNINITIALIZED
            available.set(false)
            initCallback?.onFailed(ErrorCodes.CONTEXT_NULL.code, ErrorCodes.CONTEXT_NULL.msg)
            initCallback = null
            return
        }

        // 在子线程中执行注册
        Thread {
            // Registration runs on its own thread so the ELS callback thread is not blocked.
            val errorCode = registerService.registerDevice(context)

            if (ErrorCodes.SUCCESS == errorCode) {
                // Locks the same monitor as initChannel, closeChannel and reset, so this check and
                // the state change cannot interleave with them.
                synchronized(this@AgooChannel) {
                    // closeChannel or reset while registering leaves the channel closed.
                    if (state != ChannelState.INITIALIZING) return@Thread
                    state = ChannelState.INITIALIZED
                    available.set(true)
                }
                // Callbacks and follow-up work run after the lock is released.
                val agooDeviceId = SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId()
                LOGGER.i("AgooChannel initialized successfully, agooDeviceId=$agooDeviceId")
                // A missing device id is passed to the caller as an empty string.
                initCallback?.onSuccess(agooDeviceId ?: "")

                // 处理所有等待的 token 请求
                processAllPendingTokenRequests(context)

                // 通道就绪后，触发缓存消息补报
                triggerCacheMessageReport(context)
            } else {
                // A failed registration tears down the connection so initChannel can start over;
                // queued token requests stay queued.
                ElsConnectionManager.getInstance().closeConnection("agoo")
                state = ChannelState.UNINITIALIZED
                available.set(false)
                LOGGER.e("AgooChannel initialization failed")
                initCallback?.onFailed(errorCode.code, errorCode.msg)
            }
            // Clears the callback after the success or failure notification above.
            initCallback = null
        }.start()
    }

    override fun onDisconnected(reason: String) {
        LOGGER.w("ELS connection disconnected: $reason")
        // Only availability drops; the state is kept, so initChannel still refuses while public
        // calls see a closed channel and token reports queue.
        available.set(false)
    }

    override fun onClosed(reason: CloseReason) {
        LOGGER.i("ELS connection closed: $reason")
        available.set(false)
        // Resetting the state lets initChannel build a new connection later.
        state = ChannelState.UNINITIALIZED

        // 将关闭原因映射为错误码
        val errorCode: ErrorCode? = when (reason) {
            // A user close maps to null, so no failure is reported.
            CloseReason.CLOSED_BY_USER -> {
                LOGGER.i("Connection closed by user")
                // 用户主动关闭，不需要通知
                null
            }
            CloseReason.KICKED_OUT -> {
                LOGGER.w("Duplicated device ID, kicked out")
                ErrorCodes.DEVICE_KICKED_OUT
            }
            CloseReason.BLACK_DEVICE_ID -> {
                LOGGER.w("Device ID is blacklisted")
                ErrorCodes.DEVICE_BLACKLISTED
            }
            // The utdid is regenerated only when an application context exists; the outcome is
            // only logged.
            CloseReason.INVALID_DEVICE_ID -> {
                LOGGER.w("InvalidDeviceId received, regenerating utdid locally...")
                // 在本地重新生成 utdid，下次冷启动生效
                PushRuntime.appContext?.let { appContext ->
                    val success = UtdidHelper.regenerateUtdid(appContext)
                    if (success) {
                        LOGGER.i("Utdid regenerated, will take effect on next cold start")
                    } else {
                        LOGGER.e("Failed to regenerate utdid")
                    }
                }
                // INVALID_DEVICE_ID is reported whether or not regeneration succeeded.
                ErrorCodes.INVALID_DEVICE_ID
            }
            else -> null
        }

        // 如果有需要通知的错误码，且 initCallback 仍然存在，则回调
        if (errorCode != null && initCallback != null) {
            initCallback?.onFailed(errorCode.code, errorCode.msg)
            initCallback = null
        }
    }

    /**
     * 处理消息并返回 ACK 响应
     *
     * 响应格式为：{"i":"msg_id"}
     */
    override fun onBizMessageReceived(message: BizMessage): ByteArray? {
        // A null payload is logged as length 0.
        LOGGER.i("Received biz message: bizId=${message.bizId}, dataLength=${message.data?.size ?: 0}")
        try {
            // A null or empty payload is answered with "{}" and never dispatched.
            val data = message.data?.takeIf { it.isNotEmpty() } ?: run {
                LOGGER.w("Received empty message")
                return buildEmptyResponse()
            }

            LOGGER.i("Message content: ${String(data, StandardCharsets.UTF_8)}")

            // 处理消息
            handlePushMessage(data)

            // 构建 ACK 响应：{"i":"msg_id"}
            return buildResponse(data)
        } catch (e: Exception) {
            // Any exception while processing still produces the "{}" ACK instead of propagating to
            // ELS.
            LOGGER.e("Failed to process biz message: ${e.message}")
            return buildEmptyResponse()
        }
    }

    /**
     * 构建连接配置
     */
    private fun buildConnectionConfig(context: Context): ConnectionConfig {
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()
        val url = PushRuntime.elsHost
        // A missing or non-numeric app key becomes 0; for example "12345" gives 12345 and "abc"
        // gives 0.
        val appKey = securityBoxService.getAppKey()?.toLongOrNull() ?: 0L
        val packageInfo = PackageInfoProvider.getInstance(context).packageInfo
        // Missing package info yields an empty version name.
        val version = packageInfo?.versionName ?: ""
        val secret = securityBoxService.getAppSecret() ?: ""
        val bundleId = context.packageName
        val deviceId = UtdidHelper.getUtdid(context) ?: ""

        LOGGER.i("Building ELS config: host=$url, appKey=$appKey, bundleId=$bundleId")

        // The host comes from PushRuntime.elsHost; a null host throws here, which initChannel
        // reports as CONNECTION_BUILD_FAILED.
        return ConnectionConfig.builder()
            .host(url!!)
            .appKey(appKey)
            .appVersion(version)
            .appSecret(secret)
            .bundleId(bundleId)
            .deviceId(deviceId)
            .build()
    }

    /**
     * 构建空 ACK 响应
     */
    private fun buildEmptyResponse(): ByteArray {
        // Used as the ACK whenever no message id can be extracted.
        return "{}".toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * 从消息 [{"i":"msg_id"}] 构建 ACK 响应：{"i":"msg_id"}
     */
    private fun buildResponse(data: ByteArray): ByteArray {
        // Only the first array element is read: [{"i":"m1","x":1},{"i":"m2"}] yields {"i":"m1"}. A
        // non-array payload, an empty array, a first element that is not an object, or a missing
        // or empty "i" all yield "{}".
        try {
            val messageStr = String(data, StandardCharsets.UTF_8)
            val jsonArray = JSONArray(messageStr)
            if (jsonArray.length() > 0) {
                val messageBody = jsonArray.getJSONObject(0)
                val messageId = messageBody.optString("i", "")
                if (messageId.isNotEmpty()) {
                    val ackJson = JSONObject()
                    ackJson.put("i", messageId)
                    return ackJson.toString().toByteArray(StandardCharsets.UTF_8)
                }
            }
        } catch (e: Exception) {
            LOGGER.e("Failed to build response: ${e.message}")
        }
        return buildEmptyResponse()
    }

    /**
     * 转换日志等级到 ELS Level
     */
    private fun convertToElsLogLevel(): LogLevel {
        // -1, 0, 1 and 2 map to NONE, WARN, INFO and DEBUG; any other level falls back to INFO.
        return when (AmsLogger.getLogLevel()) {
            -1 -> LogLevel.NONE
            0 -> LogLevel.WARN
            1 -> LogLevel.INFO
            2 -> LogLevel.DEBUG
            else -> LogLevel.INFO
        }
    }

    /**
     * 将 token 请求放入队列
     */
    private fun enqueueTokenRequest(request: TokenRequest) {
        // put returns the replaced entry, so each type keeps only its newest request: enqueuing
        // type "x" with token "A" and then "B" leaves only "B" to send.
        val existing = pendingTokenRequests.put(request.tokenType, request)
        if (existing != null) {
            LOGGER.i("Token request with type '${request.tokenType}' already exists, replacing with new request")
        }
        LOGGER.i("Enqueued token request: ${request.tokenType}, total pending: ${pendingTokenRequests.size}")
    }

    /**
     * 核心消息处理方法
     *
     * 将 Push 消息通过 msgReceive 路由到消息处理链。
     */
    private fun handlePushMessage(data: ByteArray) {
        // Without a context the message is dropped here, but the caller still builds and returns
        // the ACK.
        val context = PushRuntime.appContext
        if (context == null) {
            LOGGER.e("Context is null, cannot handle push message")
            return
        }

        try {
            val factory = AgooFactory.getInstance(context)
            // Exceptions from the message chain are logged and not rethrown, so the ACK is still
            // returned.
            factory.msgReceive(data, "accs")
            LOGGER.i("Push message handled successfully")
        } catch (e: Exception) {
            LOGGER.e("handlePushMessage error: ${e.message}")
        }
    }

    /**
     * 执行 token 上报
     */
    private fun performTokenReport(context: Context, request: TokenRequest) {
        // Each report runs on its own new thread; a failure or exception is only logged and the
        // request is not queued again.
        Thread {
            try {
                val success = tokenReportService.reportToken(
                    context,
                    request.tokenType,
                    request.token,
                    request.sdkVersion,
                    request.vendorSdkVersion
                )
                if (success) {
                    LOGGER.i("Token report success: ${request.tokenType}")
                } else {
                    LOGGER.e("Token report failed: ${request.tokenType}")
                }
            } catch (e: Exception) {
                LOGGER.e("Token report error: ${e.message}")
            }
        }.start()
    }

    /**
     * 处理所有等待的 token 请求
     */
    private fun processAllPendingTokenRequests(context: Context) {
        // Returns early so an empty queue makes no copy and logs no count.
        if (pendingTokenRequests.isEmpty()) {
            LOGGER.i("No pending token requests to process")
            return
        }

        LOGGER.i("Processing ${pendingTokenRequests.size} pending token requests")

        // Copies the queue and takes out only the copied requests: one enqueued meanwhile stays
        // queued, and a request taken by another drain is not sent twice.
        val requests = pendingTokenRequests.values.toList()
            .filter { pendingTokenRequests.remove(it.tokenType, it) }

        // Each request removed from the queue is sent on its own thread by performTokenReport.
        for (request in requests) {
            performTokenReport(context, request)
        }
    }

    /**
     * 触发缓存消息补报
     * 向 agooCustomServiceName 发送 REPORT Action，
     * 让客户端从本地缓存中取出消息补报后台
     */
    private fun triggerCacheMessageReport(context: Context) {
        try {
            LOGGER.i("Triggering cache message report...")
            val serviceName = AgooConfig.getCustomServiceName(context)
            // A null or empty configured service name skips the report entirely.
            if (serviceName == null || serviceName.isEmpty()) {
                LOGGER.w("agooCustomServiceName is empty, skip cache message report")
                return
            }
            // 构建 REPORT Action 的 Intent，携带 Service 组件名
            val reportIntent = Intent()
            // The action, package and class name all target the app's own configured service.
            reportIntent.setAction("org.agoo.android.intent.action.REPORT")
            reportIntent.setPackage(context.packageName)
            reportIntent.setClassName(context.packageName, serviceName)
            // 使用 IntentDispatch 分发 REPORT Intent
            IntentDispatch.dispatchIntent(context, reportIntent, serviceName)
        } catch (e: Exception) {
            // Errors here are logged and do not affect the channel, which is already open.
            LOGGER.e("triggerCacheMessageReport error: ${e.message}")
        }
    }
}
