/*
 * Reports the status of one push message to the server over the shared "agoo" ELS connection.
 * reportPushStatus first looks up the connection. It then has buildAckJson build a flat JSON
 * object from the caller's fields plus the app key and utdid, sends that as UTF-8 bytes and
 * returns the raw response bytes. No state is kept between calls, so each report is built and sent
 * on its own.
 */
package agoo.service

import android.content.Context
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import device.UtdidHelper
import els.ElsConnectionManager
import els.ElsException
import org.json.JSONObject
import java.nio.charset.StandardCharsets

class AgooAckService {
    private fun buildAckJson(
        context: Context,
        messageId: String?,
        source: String,
        status: String,
        ext: String?,
        errorCode: String?,
        type: String?,
        fromPkg: String?,
        fromAppkey: String?,
        notifyEnable: String?,
        isStartProc: Boolean,
        isCacheType: Boolean
    ): String {
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()

        val appKey = securityBoxService.appKey ?: ""
        val utdid = UtdidHelper.getUtdid(context) ?: ""

        val jsonObject = JSONObject().apply {
            put("api", "agooReport")
            // The id joins the message id and the source with "@". For example, messageId "abc"
            // and source "x" give "abc@x".
            put("id", "$messageId@$source")
            put("status", status)
            put("appkey", appKey)
            put("utdid", utdid)

            // Each optional field is added only when it is non-blank, so null, "" and "  " all
            // leave the key out rather than sending an empty value.
            if (!ext.isNullOrBlank()) {
                put("ext", ext)
            }
            if (!errorCode.isNullOrBlank()) {
                put("ec", errorCode)
            }
            if (!type.isNullOrBlank()) {
                put("type", type)
            }
            if (!fromPkg.isNullOrBlank()) {
                put("fromPkg", fromPkg)
            }
            if (!fromAppkey.isNullOrBlank()) {
                put("fromAppkey", fromAppkey)
            }
            if (!notifyEnable.isNullOrBlank()) {
                put("notifyEnable", notifyEnable)
            }
            // Sent as the text "true" or "false", not as a JSON boolean.
            put("isStartProc", isStartProc.toString())

            // put replaces an existing key, so a cache report always ends with type "cache", even
            // when a non-blank type was added above.
            if (isCacheType) {
                put("type", "cache")
            }
        }

        return jsonObject.toString()
    }

    fun reportPushStatus(
        context: Context,
        messageId: String,
        source: String,
        status: String,
        ext: String?,
        errorCode: String?,
        type: String?,
        fromPkg: String?,
        fromAppkey: String?,
        notifyEnable: String?,
        isStartProc: Boolean,
        isCacheType: Boolean
    ): ByteArray? {
        // Checked before the body is built, so a missing connection skips the JSON work and
        // returns null, the same as a failed send.
        val serviceConnection = ElsConnectionManager.getInstance().getConnection("agoo")
        if (serviceConnection == null) {
            logger.e("ELS connection not found")
            return null
        }

        val jsonBody = buildAckJson(
            context = context,
            messageId = messageId,
            source = source,
            status = status,
            ext = ext,
            errorCode = errorCode,
            type = type,
            fromPkg = fromPkg,
            fromAppkey = fromAppkey,
            notifyEnable = notifyEnable,
            isStartProc = isStartProc,
            isCacheType = isCacheType
        )

        logger.i("reportPushStatus: $jsonBody")

        val request = serviceConnection.createRequest(2, jsonBody.toByteArray(StandardCharsets.UTF_8))

        // Null covers every failure path, so callers cannot tell a missing connection from an ELS
        // error or any other exception. A non-null result is whatever bytes the server returned,
        // unparsed.
        return try {
            val response = serviceConnection.sendRequest(request, 5, 5)
            logger.i("reportPushStatus response: ${String(response, StandardCharsets.UTF_8)}")
            response
        } catch (e: ElsException) {
            logger.e("reportPushStatus failed: ${e.message}")
            null
        } catch (e: Exception) {
            logger.e("reportPushStatus error: ${e.message}")
            null
        }
    }

    companion object {
        private val logger = AmsLogger.getLogger(AgooAckService::class.java.simpleName)
    }
}
