/*
 * Sends a third-party push token to the server over the "agoo" ELS connection, together with the
 * app key, the utdid and the SDK versions. reportToken gets the connection and has
 * buildTokenReportJson build the body. It returns true once sendRequest returns without an
 * ElsException.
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

class AgooTokenReportService {
    private fun buildTokenReportJson(
        context: Context,
        tokenType: String,
        token: String?,
        sdkVersion: String?,
        vendorSdkVersion: String?
    ): String {
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()

        val appKey = securityBoxService.appKey ?: ""
        val utdid = UtdidHelper.getUtdid(context) ?: ""

        val jsonObject = JSONObject().apply {
            // A null sdkVersion is sent as "4.0.0", while a null vendorSdkVersion leaves its key
            // out.
            put("sdkVer", sdkVersion ?: "4.0.0")
            put("thirdTokenType", tokenType)
            put("token", token)
            put("appkey", appKey)
            put("utdid", utdid)

            if (vendorSdkVersion != null) {
                put("vendorSdkVersion", vendorSdkVersion)
            }
        }

        return jsonObject.toString()
    }

    /**
     * token is non-null here, so the token key is always present in the body that gets sent.
     */
    fun reportToken(
        context: Context,
        tokenType: String,
        token: String,
        sdkVersion: String?,
        vendorSdkVersion: String?
    ): Boolean {
        val serviceConnection = ElsConnectionManager.getInstance().getConnection("agoo")
        if (serviceConnection == null) {
            logger.e("ELS connection not found")
            return false
        }

        // The response is not inspected, so any completed send counts as success. False comes only
        // from a missing connection or an ElsException.
        var success = false

        val jsonBody = buildTokenReportJson(
            context = context,
            tokenType = tokenType,
            token = token,
            sdkVersion = sdkVersion,
            vendorSdkVersion = vendorSdkVersion
        )
        logger.i("Sending token report request: $jsonBody")

        val request = serviceConnection.createRequest(3, jsonBody.toByteArray(StandardCharsets.UTF_8))

        try {
            serviceConnection.sendRequest(request, 5, 5)
            success = true
        } catch (e: ElsException) {
            logger.e("Token report failed: ${e.message}")
        }

        return success
    }

    companion object {
        private val logger = AmsLogger.getLogger(AgooTokenReportService::class.java.simpleName)
    }
}
