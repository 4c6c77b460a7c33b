/*
 * Lets tests act as the server through the native library "els", loaded with JNA. push sends a
 * UTF-8 body and reads the client's reply into a 64 KiB buffer. close ends the connection and
 * passes the reason as its enum name.
 */
package els

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * The push server's operator calls of the stand-in (stubs/els_stub.c), for tests.
 */
object StubServer {
    private interface Operator : Library {
        fun els_stub_push(body: ByteArray, len: Int, out: ByteArray, cap: Int): Int
        fun els_stub_close(reason: String)
    }

    private val lib = Native.load("els", Operator::class.java)

    /** Pushes a biz message (service id 1, bizMode request) to the connected client; returns the client's reply
     *  body (UTF-8) or null if no client (or it turned push off) / no reply within 5 seconds. */
    fun push(body: String): String? {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val out = ByteArray(64 * 1024)
        val n = lib.els_stub_push(bytes, bytes.size, out, out.size)
        // A negative count means there was no reply, and minOf stops decoding at the end of the
        // buffer.
        return if (n < 0) null else String(out, 0, minOf(n, out.size), Charsets.UTF_8)
    }

    /** Closes the client's connection with a reason (KICKED_OUT, BLACK_DEVICE_ID, INVALID_DEVICE_ID): the client
     *  hears onDisconnected, then onClosed(reason), before this returns. */
    fun close(reason: CloseReason) = lib.els_stub_close(reason.name)
}
