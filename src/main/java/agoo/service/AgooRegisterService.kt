/*
 * Registers the device with the Agoo service and caches the returned device id, so later calls can
 * skip the network. registerDevice first wipes leftover legacy binding preferences. It then
 * compares the cached SDK version, device id and utdid with the current values, and returns
 * success without sending only when all of them match. Otherwise sendRegisterRequest builds the
 * register body and sends it over the "agoo" ELS connection. parseRegisterResponse then stores the
 * new device id, utdid and SDK version in the security box service, which are the same values
 * registerDevice reads on its next call.
 */
package agoo.service

import android.content.Context
import android.os.Build
import util.PackageInfoProvider
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.error.ErrorCode
import com.alibaba.sdk.android.push.oldagoo.utl.AdapterUtilityImpl
import device.DeviceInfoProvider
import device.UtdidHelper
import els.ElsConnectionManager
import els.ElsException
import errors.ErrorCodes
import org.json.JSONObject
import java.nio.charset.StandardCharsets

class AgooRegisterService {
    /**
     * The utdid parameter is not put into the body, because buildRegisterJson reads the utdid
     * again itself. This value is only what gets stored on success.
     */
    private fun sendRegisterRequest(context: Context, utdid: String?): ErrorCode {
        try {
            val jsonBody: String = buildRegisterJson(context)
            logger.i("Sending AGOO register request: $jsonBody")

            val serviceConnection = ElsConnectionManager.getInstance().getConnection("agoo")
            if (serviceConnection == null) {
                logger.e("ELS connection not found")
                return ErrorCodes.ELS_CONNECTION_ERROR
            }

            val request = serviceConnection.createRequest(
                4,
                jsonBody.toByteArray(StandardCharsets.UTF_8)
            )
            val response = serviceConnection.sendRequest(request, 5, 5)

            val body = String(response, StandardCharsets.UTF_8)
            logger.i("AGOO register response: $body")

            // Parsing runs inside the try, so a non-JSON reply is caught by the generic handler
            // and becomes ELS_INTERNAL_ERROR.
            return parseRegisterResponse(body, utdid)
        } catch (e: ElsException) {
            logger.e("AGOO register failed: ${e.message}")
            return ErrorCodes.ELS_CONNECTION_ERROR
        } catch (e: Exception) {
            logger.e("AGOO register failed: ${e.message}")
            return ErrorCodes.ELS_INTERNAL_ERROR
        }
    }

    private fun clearLegacyCache(context: Context) {
        // SharedPreferences files left behind by the legacy ACCS-based Agoo binding
        val AGOO_LEGACY_SP_NAMES = listOf<String>(
            "EMAS_AGOO_BINDAliyunPushmsgacs.cn-zhangjiakou.aliyuncs.com",
            "EMAS_AGOO_BINDAliyunPushpre-msgacs.cn-zhangjiakou.aliyuncs.com"
        )
        try {
            for (spName in AGOO_LEGACY_SP_NAMES) {
                val sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
                // Only files that hold a bind_status key are wiped. clear removes every key in
                // such a file, not just bind_status.
                if (sp.contains("bind_status")) {
                    sp.edit().clear().apply()
                    logger.i("Cleared legacy agoo cache: $spName")
                }
            }
        } catch (e: Exception) {
            logger.w("Error clearing legacy agoo cache: ${e.message}")
        }
    }

    private fun hasLegacyCache(context: Context): Boolean {
        val AGOO_LEGACY_SP_NAMES = listOf<String>(
            "EMAS_AGOO_BINDAliyunPushmsgacs.cn-zhangjiakou.aliyuncs.com",
            "EMAS_AGOO_BINDAliyunPushpre-msgacs.cn-zhangjiakou.aliyuncs.com"
        )
        try {
            for (spName in AGOO_LEGACY_SP_NAMES) {
                val sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
                val bindStatus = sp.getString("bind_status", null)

                // A bind_status stored as an empty string does not count as legacy cache. A
                // non-string value makes getString throw, which is caught here and reported as no
                // cache.
                if (!bindStatus.isNullOrEmpty()) {
                    logger.i("Found legacy agoo cache in SP: $spName")
                    return true
                }
            }
        } catch (e: Exception) {
            logger.w("Error checking legacy agoo cache: ${e.message}")
        }
        return false
    }


    fun registerDevice(context: Context): ErrorCode {
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()
        val currentUtdid = UtdidHelper.getUtdid(context) ?: ""

        // Any legacy cache forces a fresh registration below, even when the cached device id and
        // utdid would otherwise match.
        val hasLegacyCache = hasLegacyCache(context)

        if (hasLegacyCache) {
            logger.i("Legacy ACCS agoo cache detected, clearing")
            clearLegacyCache(context)
        }

        val sdkVersion = securityBoxService.sdkVersionForAgoo ?: ""
        // Any stored version other than "4.0.0" counts as changed, including a missing value read
        // as "". A first run therefore always reaches registration.
        val sdkVersionChanged = sdkVersion != "4.0.0"
        if (sdkVersionChanged) {
            logger.i("SDK version changed: $sdkVersion -> 4.0.0")
        }

        val cachedDeviceId = securityBoxService.agooDeviceId
        val cachedUTDID = securityBoxService.utdidForAgoo
        // For example, a stored version of "4.0.0", a non-blank cached device id and a cached
        // utdid equal to the current one return SUCCESS with no request. If the utdid has changed
        // since it was stored, the device registers again.
        if (!hasLegacyCache && !sdkVersionChanged && !cachedDeviceId.isNullOrBlank() &&
            !cachedUTDID.isNullOrBlank() && cachedUTDID ==  currentUtdid
        ) {
            logger.i("Got agooDeviceId from cache: $cachedDeviceId")
            return ErrorCodes.SUCCESS
        }

        logger.i("Need to register AGOO device, hasLegacyCache=$hasLegacyCache, " +
                "cachedDeviceId=$cachedDeviceId, cachedUTDID=$cachedUTDID, currentUTDID=$currentUtdid")

        return sendRegisterRequest(context, currentUtdid)
    }

    private fun parseRegisterResponse(response: String, utdid: String?): ErrorCode {
        val json = JSONObject(response)
        val resultCode = json.optString("resultCode", "")

        if ("success" == resultCode) {
            // With a null fallback, a success reply without deviceId yields null. In that case
            // nothing is stored and the cache stays as it was, yet SUCCESS is still returned.
            val deviceId: String? = json.optString("deviceId", null)
            logger.i("AGOO register success, deviceId=$deviceId")

            if (deviceId != null) {
                val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()
                securityBoxService.storeAgooDeviceId(deviceId)
                securityBoxService.storeUTDIDForAgoo(utdid)
                // Storing "4.0.0" here is what lets the version check in registerDevice pass on
                // later calls.
                securityBoxService.storeSDKVersionForAgoo("4.0.0")
            }

            return ErrorCodes.SUCCESS
        } else {
            logger.e("AGOO register failed, resultCode=$resultCode")
            return ErrorCodes.ELS_SERVER_ERROR
        }
    }

    private fun buildRegisterJson(context: Context): String {
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()

        val appKey = securityBoxService.appKey ?: ""
        val utdid = UtdidHelper.getUtdid(context) ?: ""
        val packageName = context.packageName
        val appVersion = PackageInfoProvider.getInstance(context).getPackageInfo()?.versionName ?: ""
        val notifyEnable = AdapterUtilityImpl.isNotificationEnabled(context)
        val romInfo = DeviceInfoProvider.getInstance().getRomInfo() ?: ""
        val brand = Build.BRAND
        val model = Build.MODEL

        val jsonObject = JSONObject().apply {
            put("cmd", TYPE_REGISTER)
            put("appKey", appKey)
            put("utdid", utdid)
            put("appVersion", appVersion)
            put("sdkVersion", "4.0.0")
            put("ttid", "aliyun")
            put("packageName", packageName)
            put("notifyEnable", notifyEnable)
            put("romInfo", romInfo)
            put("c0", brand)
            put("c1", model)
        }

        return jsonObject.toString()
    }

    companion object {
        private val logger = AmsLogger.getLogger(AgooRegisterService::class.java.simpleName)
        private const val TYPE_REGISTER = "register"
    }
}
