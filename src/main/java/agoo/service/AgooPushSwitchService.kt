/*
 * Turns push delivery on or off for this device on the server. enablePush and disablePush differ
 * only in the command they send. sendPushSwitch fetches the "agoo" ELS connection and has
 * buildSwitchJson identify the device by the stored Agoo device id, or else by the utdid. It then
 * sends the body and maps the reply onto an ErrorCode.
 */
package agoo.service

import android.content.Context
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.error.ErrorCode
import device.UtdidHelper
import els.ElsConnectionManager
import els.ElsException
import errors.ErrorCodes
import org.json.JSONObject
import java.nio.charset.StandardCharsets

class AgooPushSwitchService {
    fun disablePush(context: Context): ErrorCode {
        return sendPushSwitch(context, false)
    }

    fun enablePush(context: Context): ErrorCode {
        return sendPushSwitch(context, true)
    }

    private fun buildSwitchJson(
        context: Context,
        enablePush: Boolean
    ): String {
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()

        val appKey = securityBoxService.appKey ?: ""
        val deviceId = securityBoxService.getAgooDeviceId() ?: ""
        val utdid = UtdidHelper.getUtdid(context) ?: ""

        val cmd = if (enablePush) "enablePush" else "disablePush"

        // Exactly one of deviceId or utdid is sent. When both ids are missing, utdid is sent as an
        // empty string.
        val jsonObject = JSONObject().apply {
            put("cmd", cmd)
            put("appKey", appKey)
            // Prefer the registered Agoo device id, fall back to the utdid
            if (deviceId.isNotBlank()) {
                put("deviceId", deviceId)
            } else {
                put("utdid", utdid)
            }
        }

        return jsonObject.toString()
    }

    private fun sendPushSwitch(
        context: Context,
        enablePush: Boolean
    ): ErrorCode {
        val serviceConnection = ElsConnectionManager.getInstance().getConnection("agoo")
        if (serviceConnection == null) {
            logger.e("ELS connection not found")
            return ErrorCodes.ELS_CONNECTION_ERROR
        }

        var resultCode: ErrorCode

        val jsonBody = buildSwitchJson(
            context = context,
            enablePush = enablePush
        )
        logger.i("Sending push switch request: $jsonBody")

        val request = serviceConnection.createRequest(4, jsonBody.toByteArray(StandardCharsets.UTF_8))

        try {
            val response = serviceConnection.sendRequest(request, 5, 5)

            val body = String(response, StandardCharsets.UTF_8)
            logger.i("Push switch response: $body")

            val json = JSONObject(body)
            // A reply without resultCode reads as "", which falls into the failure branch below.
            val resultCodeStr = json.optString("resultCode", "")

            // Only the exact lowercase text "success" counts. Any other value, including "SUCCESS"
            // or "", maps to ELS_SERVER_ERROR.
            if ("success" == resultCodeStr) {
                logger.i("Push switch success, enablePush=$enablePush")
                resultCode = ErrorCodes.SUCCESS
            } else {
                logger.e("Push switch failed, resultCode=$resultCodeStr")
                resultCode = ErrorCodes.ELS_SERVER_ERROR
            }
        } catch (e: ElsException) {
            logger.e("Push switch failed: ${e.message}")
            resultCode = ErrorCodes.ELS_CONNECTION_ERROR
        } catch (e: Exception) {
            logger.e("Push switch failed: ${e.message}")
            resultCode = ErrorCodes.ELS_INTERNAL_ERROR
        }

        return resultCode
    }

    companion object {
        private val logger = AmsLogger.getLogger(AgooPushSwitchService::class.java.simpleName)
    }
}
