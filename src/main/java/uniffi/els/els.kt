/*
 * Moves values between Kotlin and the native els library through JNA. Converters lower Kotlin
 * values to primitives, pointers, handles or RustBuffers, and lift results back. Each synchronous
 * call fills a UniffiRustCallStatus, and uniffiCheckCallStatus turns it into a return or an
 * exception. Connection methods return a native future handle, which uniffiRustCallAsync polls
 * from a suspended coroutine until it is ready, then completes and frees. Callback objects never
 * cross: they sit in a handle map, and the native side calls back with their Long handle. Every
 * RustBuffer is allocated and freed by the native library, and every buffer lift frees the buffer
 * it read.
 */
package uniffi.els

// The runtime part of the uniffi.els binding (uniffi contract version 26) and its API types: buffers,
// converters, call status checks, futures, the cleaner, the callback interfaces and the native library.

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

// -----------------------------------------------------------------------------------------------
// Buffers and converters
// -----------------------------------------------------------------------------------------------

/**
 * A byte buffer owned by the native side: allocate and free it only through the native library.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    /**
     * capacity is the allocated size and len is the number of bytes in use. The field order set
     * above must match the native struct layout for JNA to pass it by value.
     */
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    internal companion object {
        /**
         * Allocation goes through the native allocator so that free can release the buffer there.
         * The call status is checked first, then a null data pointer throws, so callers may use
         * data!! on the result.
         */
        internal fun alloc(size: ULong = 0UL): ByValue = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_els_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
        }

        /**
         * Used once per lifted buffer, from the finally blocks of the lift methods, and for error
         * buffers.
         */
        internal fun free(buf: ByValue) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_els_rustbuffer_free(buf, status)
        }
    }

    // Big-endian view of the len bytes, as every value inside a buffer is written.
    fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len)?.order(ByteOrder.BIG_ENDIAN)
}

/**
 * lift and lower convert a value passed directly to or from a native call. read and write handle
 * the same value nested inside a buffer, and allocationSize must not be less than what write puts.
 */
interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)

    /**
     * Allocates allocationSize bytes, writes through a big-endian view of the whole capacity, then
     * sets len to the position write reached. For example, a 3-byte ByteArray has an
     * allocationSize of 7, write puts 4 + 3 bytes, and len becomes 7. An allocationSize that is
     * too small makes the put throw BufferOverflowException.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).order(ByteOrder.BIG_ENDIAN)
        write(value, bbuf)
        // writeField also copies the value into the struct's native memory, so the native side
        // sees the new len.
        rbuf.writeField("len", bbuf.position().toLong())
        return rbuf
    }

    // Frees the buffer; bytes left over after reading mean the two sides disagree on the layout.
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            // The view's limit is len, so reading too much throws BufferUnderflowException and
            // reading too little is caught by the remaining check; either way the finally frees
            // the buffer.
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) throw RuntimeException("${byteBuf.remaining()} bytes left in buffer after lifting")
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}

interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    /**
     * Compound types cross a call as one buffer, so their direct lift and lower reuse the buffer
     * path and its read and write.
     */
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

/**
 * Unsigned values travel in the signed type of the same width with identical bits: 4294967295u
 * lowers to -1, and -1 lifts back to 4294967295u.
 */
object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int) = value.toUInt()
    override fun lower(value: UInt) = value.toInt()
    override fun read(buf: ByteBuffer) = lift(buf.getInt())
    override fun allocationSize(value: UInt) = 4UL
    override fun write(value: UInt, buf: ByteBuffer) { buf.putInt(lower(value)) }
}

object FfiConverterUByte : FfiConverter<UByte, Byte> {
    override fun lift(value: Byte) = value.toUByte()
    override fun lower(value: UByte) = value.toByte()
    override fun read(buf: ByteBuffer) = lift(buf.get())
    override fun allocationSize(value: UByte) = 1UL
    override fun write(value: UByte, buf: ByteBuffer) { buf.put(lower(value)) }
}

object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int) = value
    override fun lower(value: Int) = value
    override fun read(buf: ByteBuffer) = buf.getInt()
    override fun allocationSize(value: Int) = 4UL
    override fun write(value: Int, buf: ByteBuffer) { buf.putInt(value) }
}

object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long) = value
    override fun lower(value: Long) = value
    override fun read(buf: ByteBuffer) = buf.getLong()
    override fun allocationSize(value: Long) = 8UL
    override fun write(value: Long, buf: ByteBuffer) { buf.putLong(value) }
}

/**
 * lift treats any nonzero byte as true, while lower and write emit only 0 or 1.
 */
object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte) = value.toInt() != 0
    override fun lower(value: Boolean): Byte = if (value) 1 else 0
    override fun read(buf: ByteBuffer) = lift(buf.get())
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) { buf.put(lower(value)) }
}

/** A String argument or result is a buffer of raw UTF-8; inside other buffers it is i32 length + UTF-8. */
object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    /**
     * Copies all len bytes, then frees the buffer in the finally even if the copy or the decoding
     * throws.
     */
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val bytes = ByteArray(value.len.toInt())
            value.asByteBuffer()?.get(bytes)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    /**
     * The buffer is sized to the UTF-8 bytes, not the chars, so "é" needs a 2-byte buffer although
     * it is one char.
     */
    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val rbuf = RustBuffer.alloc(bytes.size.toULong())
        rbuf.data!!.write(0, bytes, 0, bytes.size)
        return rbuf
    }

    /**
     * The i32 length counts bytes. A negative length makes the ByteArray constructor throw, and a
     * length past the limit makes get throw BufferUnderflowException.
     */
    override fun read(buf: ByteBuffer): String {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * Encodes the string once only to count its bytes: "héllo" is 6 UTF-8 bytes, so the size is 4
     * + 6 = 10.
     */
    override fun allocationSize(value: String) = 4UL + value.toByteArray(Charsets.UTF_8).size.toULong()

    override fun write(value: String, buf: ByteBuffer) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        buf.putInt(bytes.size)
        buf.put(bytes)
    }
}

object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray = ByteArray(buf.getInt()).also { buf.get(it) }
    override fun allocationSize(value: ByteArray) = 4UL + value.size.toULong()
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

object FfiConverterOptionalByteArray : FfiConverterRustBuffer<ByteArray?> {
    /**
     * A one-byte tag comes first: write uses 0 for null and 1 for present, and read takes any
     * nonzero tag as present. Null costs 1 byte; a 3-byte array costs 1 + 4 + 3 = 8.
     */
    override fun read(buf: ByteBuffer) = if (buf.get().toInt() == 0) null else FfiConverterByteArray.read(buf)
    override fun allocationSize(value: ByteArray?) = if (value == null) 1UL else 1UL + FfiConverterByteArray.allocationSize(value)
    override fun write(value: ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}

// -----------------------------------------------------------------------------------------------
// Calls and their status
// -----------------------------------------------------------------------------------------------

class InternalException(message: String) : kotlin.Exception(message)

/**
 * Turns the error buffer of a failed call into the exception that call declares;
 * uniffiCheckCallStatus hands the buffer over without freeing it, so the handler must free it.
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

// For calls that declare no error: an error status there is a fault of the native side.
object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * Frees the buffer unread, since a call with no declared error has no type to decode it as.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

/**
 * The status is new for each call and is checked only after callback returns. The callback's
 * result is handed back only on success, and it is dropped when the check throws.
 */
internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val result = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return result
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/**
 * Success returns and an error goes to the call's own handler. A panic may carry a message in
 * error_buf, which is lifted as a plain string and so freed. Any other status code throws.
 */
internal fun <E : kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when {
        status.isSuccess() -> return
        status.isError() -> throw errorHandler.lift(status.error_buf)
        status.isPanic() -> if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            RustBuffer.free(status.error_buf)
            throw InternalException("Rust panic")
        }
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// -----------------------------------------------------------------------------------------------
// Futures: native methods return a future handle that is polled until READY, completed, then freed
// -----------------------------------------------------------------------------------------------

internal const val UNIFFI_RUST_FUTURE_POLL_READY = 0.toByte()

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

/**
 * Holds each suspended poll's continuation under a Long. That Long goes to the native side as
 * callbackData and comes back as data in the callback.
 */
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        // The continuation stored under this poll's handle is taken out and resumed with the poll
        // result, which wakes the coroutine suspended in uniffiRustCallAsync.
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

/**
 * Each loop turn inserts a new continuation, asks the native side to poll with it, and suspends
 * until the callback resumes it; it polls again unless the result is READY. Then complete fetches
 * the value under a status checked by errorHandler, and liftFunc converts it. The finally frees
 * the future whether the call returned, threw or was cancelled.
 */
internal suspend fun <T, F, E : kotlin.Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(continuation))
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        freeFunc(rustFuture)
    }
}

// -----------------------------------------------------------------------------------------------
// Objects
// -----------------------------------------------------------------------------------------------

interface Disposable {
    fun destroy()
}

object NoPointer

interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable
}

// java.lang.ref.Cleaner: Android's SystemCleaner is not reachable from a JVM (tests run under Robolectric).
private class JavaLangRefCleaner : UniffiCleaner {
    /**
     * One Cleaner per JavaLangRefCleaner instance; the Cleaner runs its tasks on its own daemon
     * thread.
     */
    private val cleaner = java.lang.ref.Cleaner.create()

    /**
     * The task runs at most once: on clean, or after value becomes phantom reachable. The task
     * must not refer to value, or value stays reachable and is never cleaned.
     */
    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

/**
 * Each method suspends. The matching native method in UniffiLib takes the connection pointer and
 * returns a future handle rather than a result.
 */
interface UniElsConnectionInterface {
    suspend fun `disconnect`()
    suspend fun `genMessageId`(): UInt
    suspend fun `queryCurrentEvent`(): UniElsEvent
    suspend fun `reportAppEvent`(`eventType`: UniAppEventType, `writeTimeout`: UInt)
    suspend fun `sendAck`(`bizId`: UByte, `messageId`: UInt, `writeTimeout`: UInt)
    suspend fun `sendBizMessage`(`bizId`: UByte, `data`: ByteArray, `serializeAlg`: UniSerializeAlg, `bizMode`: UniBizMode, `msgId`: UInt, `writeTimeout`: UInt, `readTimeout`: UInt): ByteArray?
    suspend fun `sendPing`(`writeTimeout`: UInt, `readTimeout`: UInt)
    suspend fun `setUniEventCallBack`(`uniEventCallback`: UniEventCallback)
    suspend fun `setUniMsgCallBack`(`uniMsgCallback`: UniMsgCallback)
}

/**
 * A connection crosses as a raw native pointer: lower passes a clone from uniffiClonePointer, and
 * inside a buffer the pointer is written as its 8-byte address.
 */
object FfiConverterTypeUniElsConnection : FfiConverter<UniElsConnection, Pointer> {
    override fun lift(value: Pointer) = UniElsConnection(value)
    override fun lower(value: UniElsConnection) = value.uniffiClonePointer()
    override fun read(buf: ByteBuffer) = lift(Pointer(buf.getLong()))
    override fun allocationSize(value: UniElsConnection) = 8UL
    override fun write(value: UniElsConnection, buf: ByteBuffer) { buf.putLong(Pointer.nativeValue(lower(value))) }
}

// -----------------------------------------------------------------------------------------------
// Callback interfaces: a Kotlin object goes to the native side as a handle into a handle map
// -----------------------------------------------------------------------------------------------

interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

/**
 * Each of these interfaces gives the native signature of one callback method. uniffiHandle picks
 * the Kotlin object, and String and record arguments arrive as RustBuffers. The outcome goes back
 * through uniffiOutReturn and uniffiCallStatus rather than as a return value.
 */
internal interface UniffiCallbackInterfaceUniEventCallbackMethod0 : Callback {
    fun callback(uniffiHandle: Long, reason: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceUniEventCallbackMethod1 : Callback {
    fun callback(uniffiHandle: Long, reason: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceUniEventCallbackMethod2 : Callback {
    fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceUniEventCallbackMethod3 : Callback {
    fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceUniLogCallbackMethod0 : Callback {
    fun callback(uniffiHandle: Long, level: RustBuffer.ByValue, tag: RustBuffer.ByValue, message: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceUniMsgCallbackMethod0 : Callback {
    /**
     * messageId and bizId arrive in the signed carriers Int and Byte, which match the UInt and
     * UByte of onBizMessageReceived.
     */
    fun callback(uniffiHandle: Long, messageId: Int, bizId: Byte, data: RustBuffer.ByValue, bizMode: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

/**
 * Callback objects never cross: lower stores the object in handleMap and passes its Long handle,
 * and lift looks the object up by the handle the native side sends back.
 */
abstract class FfiConverterCallbackInterface<CallbackInterface : Any> : FfiConverter<CallbackInterface, Long> {
    internal val handleMap = UniffiHandleMap<CallbackInterface>()

    override fun lift(value: Long) = handleMap.get(value)
    override fun lower(value: CallbackInterface) = handleMap.insert(value)
    override fun read(buf: ByteBuffer) = lift(buf.getLong())
    override fun allocationSize(value: CallbackInterface) = 8UL
    override fun write(value: CallbackInterface, buf: ByteBuffer) { buf.putLong(lower(value)) }
}

interface UniEventCallback {
    fun `onClosed`(`reason`: UniCloseEvent)
    fun `onDisconnected`(`reason`: UniDisconnectEvent)
    fun `onConnecting`()
    fun `onConnected`()
}

interface UniLogCallback {
    fun `onLog`(`level`: String, `tag`: String, `message`: String)
}

interface UniMsgCallback {
    fun `onBizMessageReceived`(`messageId`: UInt, `bizId`: UByte, `data`: ByteArray, `bizMode`: String)
}

/**
 * Each callback interface has its own converter object, and so its own handleMap, so handles of
 * different interfaces are looked up in different maps.
 */
object FfiConverterTypeUniEventCallback : FfiConverterCallbackInterface<UniEventCallback>()

object FfiConverterTypeUniLogCallback : FfiConverterCallbackInterface<UniLogCallback>()

object FfiConverterTypeUniMsgCallback : FfiConverterCallbackInterface<UniMsgCallback>()

// -----------------------------------------------------------------------------------------------
// Enums, records and errors (a simple enum is its i32 variant index, starting at 1)
// -----------------------------------------------------------------------------------------------

/** The connection's state, as queryCurrentEvent reports it. */
enum class UniElsEvent { CONNECTING, CONNECTED, CLOSED }

enum class UniCloseEvent { CLOSED_BY_USER, KICKED_OUT, BLACK_DEVICE_ID, INVALID_DEVICE_ID }

data class UniDisconnectEvent(val reason: String)

enum class UniAppEventType { FOREGROUND, BACKGROUND }

enum class UniSerializeAlg { JSON }

enum class UniBizMode { REQUEST, RESPONSE }

// One converter for the simple enums above.
open class FfiConverterEnum<E : Enum<E>>(private val values: Array<E>) : FfiConverterRustBuffer<E> {
    /**
     * The index is ordinal + 1. For UniElsEvent, CONNECTED writes 2 and 2 reads back as CONNECTED,
     * while 0 or 4 throws ArrayIndexOutOfBoundsException. Reordering the constants changes their
     * indices, so their order must match the native numbering.
     */
    override fun read(buf: ByteBuffer) = values[buf.getInt() - 1]
    override fun allocationSize(value: E) = 4UL
    override fun write(value: E, buf: ByteBuffer) { buf.putInt(value.ordinal + 1) }
}

object FfiConverterTypeUniElsEvent : FfiConverterEnum<UniElsEvent>(UniElsEvent.values())

object FfiConverterTypeUniCloseEvent : FfiConverterEnum<UniCloseEvent>(UniCloseEvent.values())

object FfiConverterTypeUniAppEventType : FfiConverterEnum<UniAppEventType>(UniAppEventType.values())

object FfiConverterTypeUniSerializeAlg : FfiConverterEnum<UniSerializeAlg>(UniSerializeAlg.values())

object FfiConverterTypeUniBizMode : FfiConverterEnum<UniBizMode>(UniBizMode.values())

/**
 * A one-field record is written as its field alone: a reason of "io" takes 4 + 2 = 6 bytes.
 */
object FfiConverterTypeUniDisconnectEvent : FfiConverterRustBuffer<UniDisconnectEvent> {
    override fun read(buf: ByteBuffer) = UniDisconnectEvent(FfiConverterString.read(buf))
    override fun allocationSize(value: UniDisconnectEvent) = FfiConverterString.allocationSize(value.reason)
    override fun write(value: UniDisconnectEvent, buf: ByteBuffer) = FfiConverterString.write(value.reason, buf)
}

sealed class UniElsException(message: String) : kotlin.Exception(message) {
    /** A bad host, app secret or app key. */
    class InvalidArgument(message: String) : UniElsException(message)

    /** The connection is not open. */
    class Connection(message: String) : UniElsException(message)

    /**
     * The companion itself is the error handler, so a failing call lifts its error buffer into
     * InvalidArgument or Connection, and liftFromRustBuffer frees that buffer.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<UniElsException> {
        override fun lift(error_buf: RustBuffer.ByValue) = FfiConverterTypeUniElsException.lift(error_buf)
    }
}

// A flat error: i32 variant index (from 1) and its message.
object FfiConverterTypeUniElsException : FfiConverterRustBuffer<UniElsException> {
    override fun read(buf: ByteBuffer): UniElsException = when (val index = buf.getInt()) {
        1 -> UniElsException.InvalidArgument(FfiConverterString.read(buf))
        2 -> UniElsException.Connection(FfiConverterString.read(buf))
        else -> throw RuntimeException("invalid error enum value $index")
    }

    override fun allocationSize(value: UniElsException) = 4UL + FfiConverterString.allocationSize(value.message ?: "")

    override fun write(value: UniElsException, buf: ByteBuffer) {
        // Any UniElsException that is not InvalidArgument is written as 2. A null message is
        // written as an empty string, and allocationSize counts it the same way.
        buf.putInt(if (value is UniElsException.InvalidArgument) 1 else 2)
        FfiConverterString.write(value.message ?: "", buf)
    }
}

// -----------------------------------------------------------------------------------------------
// The native library
// -----------------------------------------------------------------------------------------------

// The system property uniffi.component.<name>.libraryOverride names another library to load.
internal fun findLibraryName(componentName: String): String =
    System.getProperty("uniffi.component.$componentName.libraryOverride") ?: "els"

/**
 * The native functions declared below are called with these exact signatures, so a library of any
 * other contract version is refused before use.
 */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    val version = lib.ffi_els_uniffi_contract_version()
    if (version != 26) throw RuntimeException("UniFFI contract version mismatch: expected 26, native library has $version")
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
}

internal interface UniffiLib : Library {
    companion object {
        /**
         * INSTANCE loads the library on its first access, for example the first RustBuffer.alloc;
         * CLEANER, and the daemon thread of its Cleaner, are created only when first used.
         */
        internal val INSTANCE: UniffiLib by lazy(UniffiLibInstanceLoader)
        internal val CLEANER: UniffiCleaner by lazy { JavaLangRefCleaner() }
    }

    fun ffi_els_uniffi_contract_version(): Int
    fun uniffi_els_fn_init_callback_vtable_unieventcallback(vtable: UniffiVTableCallbackInterfaceUniEventCallback)
    fun uniffi_els_fn_init_callback_vtable_unilogcallback(vtable: UniffiVTableCallbackInterfaceUniLogCallback)
    fun uniffi_els_fn_init_callback_vtable_unimsgcallback(vtable: UniffiVTableCallbackInterfaceUniMsgCallback)
    fun ffi_els_rustbuffer_alloc(size: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_els_rustbuffer_free(buf: RustBuffer.ByValue, uniffiCallStatus: UniffiRustCallStatus)

    /**
     * The strings arrive as RustBuffers and isIos as a Byte in the form FfiConverterBoolean gives,
     * with the numbers in signed carriers; the result is the raw connection pointer.
     */
    fun uniffi_els_fn_constructor_unielsconnection_build_connection(
        host: RustBuffer.ByValue, appKey: Long, isIos: Byte, deviceId: RustBuffer.ByValue, appVersion: RustBuffer.ByValue,
        bundleId: RustBuffer.ByValue, osVersion: RustBuffer.ByValue, networkType: RustBuffer.ByValue,
        appSecret: RustBuffer.ByValue, brand: RustBuffer.ByValue, model: RustBuffer.ByValue, logLevel: Int,
        connectTimeout: Int, wrapperVersion: RustBuffer.ByValue, uniffiCallStatus: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_els_fn_clone_unielsconnection(ptr: Pointer, uniffiCallStatus: UniffiRustCallStatus): Pointer
    fun uniffi_els_fn_free_unielsconnection(ptr: Pointer, uniffiCallStatus: UniffiRustCallStatus)
    /**
     * Each method returns a future handle, not its result. That handle is then driven by the poll,
     * complete and free functions for its result kind: void, u32 or rust_buffer.
     */
    fun uniffi_els_fn_method_unielsconnection_disconnect(ptr: Pointer): Long
    fun uniffi_els_fn_method_unielsconnection_gen_message_id(ptr: Pointer): Long
    fun uniffi_els_fn_method_unielsconnection_query_current_event(ptr: Pointer): Long
    fun uniffi_els_fn_method_unielsconnection_report_app_event(ptr: Pointer, eventType: RustBuffer.ByValue, writeTimeout: Int): Long
    fun uniffi_els_fn_method_unielsconnection_send_ack(ptr: Pointer, bizId: Byte, messageId: Int, writeTimeout: Int): Long
    fun uniffi_els_fn_method_unielsconnection_send_biz_message(
        ptr: Pointer, bizId: Byte, data: RustBuffer.ByValue, serializeAlg: RustBuffer.ByValue, bizMode: RustBuffer.ByValue,
        msgId: Int, writeTimeout: Int, readTimeout: Int,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_send_ping(ptr: Pointer, writeTimeout: Int, readTimeout: Int): Long
    fun uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(ptr: Pointer, uniEventCallback: Long): Long
    fun uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(ptr: Pointer, uniMsgCallback: Long): Long

    /**
     * For any one handle: poll until READY, then complete once, then free once, as
     * uniffiRustCallAsync does. complete_u32 returns the u32 in an Int.
     */
    fun ffi_els_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    fun ffi_els_rust_future_complete_void(handle: Long, uniffiCallStatus: UniffiRustCallStatus)
    fun ffi_els_rust_future_free_void(handle: Long)
    fun ffi_els_rust_future_poll_u32(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    fun ffi_els_rust_future_complete_u32(handle: Long, uniffiCallStatus: UniffiRustCallStatus): Int
    fun ffi_els_rust_future_free_u32(handle: Long)
    fun ffi_els_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    fun ffi_els_rust_future_complete_rust_buffer(handle: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_els_rust_future_free_rust_buffer(handle: Long)
}
