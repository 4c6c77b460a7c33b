/*
 * Plays the push server and the host app around the SDK in tests. It builds payloads the SDK
 * accepts, waits for the SDK's serial executor, and runs the service intents the SDK started.
 * payload encrypts the body and then delegates to plainPayload, which fixes the JSON shape.
 */
package com.alibaba.sdk.android.push

import com.alibaba.sdk.android.push.oldagoo.AgooInnerService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.TaskExecutor
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** What the push server and the host do around the SDK in tests. */
object PushTestKit {
    /** The server's payload of one message for this app: the body sealed as AgooFactory opens it. */
    @JvmStatic
    fun payload(secret: String, id: String, body: String, flag: Long): String {
        // A fresh random IV on each call, so sealing the same body twice gives different payloads.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }
        // The IV goes in front of the ciphertext before Base64, so the reader takes the first 16
        // bytes as the IV.
        return plainPayload(id, Base64.getEncoder().encodeToString(iv + cipher.doFinal(body.toByteArray())), flag)
    }

    @JvmStatic
    fun plainPayload(id: String, body: String, flag: Long) = JSONArray().put(JSONObject()
        .put("p", RuntimeEnvironment.getApplication().packageName).put("i", id).put("b", body).put("f", flag)
        .put("ext", "e")).toString()

    /** Lets the SDK's background tasks finish. */
    @JvmStatic
    fun drainTasks() {
        // The executor is serial, so this latch task runs only after everything queued before it.
        val done = CountDownLatch(1)
        TaskExecutor.execute { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
    }

    /** Runs the intents the SDK started for AgooInnerService (the host's part) up to one with [action]. */
    @JvmStatic
    fun runService(action: String) {
        // Each started intent is run and drained in turn, including those before the wanted
        // action; the wait for the next one is bounded by 5 s in total.
        val until = System.currentTimeMillis() + 5000
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            if (intent == null) {
                assertTrue("no $action started", System.currentTimeMillis() < until)
                Thread.sleep(20)
                continue
            }
            Robolectric.buildService(AgooInnerService::class.java, intent).create().startCommand(0, 1)
            drainTasks()
            if (intent.action == action) return
        }
    }
}
