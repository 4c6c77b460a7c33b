/*
 * Wraps a native connection object, reached through JNA, in a Kotlin handle whose suspend methods
 * forward each request to native code and await the result. Every call first pins the object by
 * raising callCounter inside callWithPointer, then passes a cloned pointer to a native function
 * that returns a future handle. uniffiRustCallAsync polls, completes and frees that future, then
 * lifts the result into a Kotlin value. destroy or close drops the handle's own count, and
 * whichever decrement reaches zero runs the cleaner that frees the native object. New handles come
 * from the companion's buildConnection.
 */
package uniffi.els

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * els connection handle
 */
@OptIn(ExperimentalStdlibApi::class)
open class UniElsConnection: Disposable, AutoCloseable, UniElsConnectionInterface
{

    // Registers a clean action holding only the pointer, so the native object is freed once this
    // handle is unreachable, even if close is never called.
    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // Here `pointer` is the property just set to null, so the clean action does nothing when
        // it runs.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }


    /**
     * @suppress
     */
    protected val pointer: Pointer?

    /**
     * @suppress
     */
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes sure destroy removes the handle's own count only once, however often it is called.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the handle itself, and each call in flight adds one. Example: during one
    // call the count is 2, so destroy drops it to 1 and nothing is freed. When the call ends the
    // count drops to 0 and the clean action runs then.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Two overlapping close calls cannot both decrement, because the compareAndSet in destroy
    // already admits only one.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // The counter is raised with compareAndSet in a loop, so a destroy that runs between the read
    // and the increment makes the update fail and retry. The retry then sees 0 and throws instead
    // of using a freed object.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets the result of uniffiClonePointer, not the stored pointer itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while the block was executing, this decrement is the one that
                // reaches zero and frees the native object.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * A null pointer, as held by handles built with NoPointer, skips the free call entirely.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_els_fn_free_unielsconnection(ptr, status)
                }
            }
        }
    }

    // The `!!` throws NullPointerException on a handle built with NoPointer, which is how such a
    // handle fails on use.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_els_fn_clone_unielsconnection(pointer!!, status)
        }
    }

    
    // callWithPointer returns as soon as the native call hands back a future, so the pinned count
    // covers only starting the request, not awaiting it. The three lambdas use the void variants
    // of poll, complete and free. With the null error handler, no typed exception is declared.
    override suspend fun `disconnect`() {
            return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_disconnect(
                thisPtr,
                
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    
    // Follows the same flow as disconnect but uses the u32 future functions, and FfiConverterUInt
    // turns the raw value into a UInt.
    override suspend fun `genMessageId`(): UInt {
            return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_gen_message_id(
                thisPtr,
                
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_u32(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_u32(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_u32(future) },
        // lift function
        { FfiConverterUInt.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    
    // The result arrives as a native buffer, which FfiConverterTypeUniElsEvent decodes into a
    // UniElsEvent.
    override suspend fun `queryCurrentEvent`(): `UniElsEvent` {
            return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_query_current_event(
                thisPtr,
                
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeUniElsEvent.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    
    // The event type and timeout are lowered before the native call. An error status is turned
    // into a UniElsException by UniElsException.ErrorHandler.
    @Throws(UniElsException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `reportAppEvent`(`eventType`: `UniAppEventType`, `writeTimeout`: UInt) {
            return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_report_app_event(
                thisPtr,
                FfiConverterTypeUniAppEventType.lower(`eventType`),FfiConverterUInt.lower(`writeTimeout`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        UniElsException.ErrorHandler,
    )
    }

    
    // The three arguments are lowered in declaration order, and errors surface as UniElsException.
    @Throws(UniElsException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendAck`(`bizId`: UByte, `messageId`: UInt, `writeTimeout`: UInt) {
            return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_ack(
                thisPtr,
                FfiConverterUByte.lower(`bizId`),FfiConverterUInt.lower(`messageId`),FfiConverterUInt.lower(`writeTimeout`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        UniElsException.ErrorHandler,
    )
    }

    
    // The seven arguments are lowered in the order the native function expects. The returned
    // buffer goes through the optional converter, so the result can be null as well as a byte
    // array.
    @Throws(UniElsException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendBizMessage`(`bizId`: UByte, `data`: kotlin.ByteArray, `serializeAlg`: `UniSerializeAlg`, `bizMode`: `UniBizMode`, `msgId`: UInt, `writeTimeout`: UInt, `readTimeout`: UInt): kotlin.ByteArray? {
            return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_biz_message(
                thisPtr,
                FfiConverterUByte.lower(`bizId`),FfiConverterByteArray.lower(`data`),FfiConverterTypeUniSerializeAlg.lower(`serializeAlg`),FfiConverterTypeUniBizMode.lower(`bizMode`),FfiConverterUInt.lower(`msgId`),FfiConverterUInt.lower(`writeTimeout`),FfiConverterUInt.lower(`readTimeout`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalByteArray.lift(it) },
        
        UniElsException.ErrorHandler,
    )
    }

    
    // Both timeouts are passed as UInt. A failed ping is raised as UniElsException, and a
    // successful one returns Unit.
    @Throws(UniElsException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendPing`(`writeTimeout`: UInt, `readTimeout`: UInt) {
            return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_ping(
                thisPtr,
                FfiConverterUInt.lower(`writeTimeout`),FfiConverterUInt.lower(`readTimeout`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        UniElsException.ErrorHandler,
    )
    }

    
    // The callback object is lowered so native code can call back into Kotlin. No typed error is
    // declared for this call.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setUniEventCallBack`(`uniEventCallback`: UniEventCallback) {
            return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(
                thisPtr,
                FfiConverterTypeUniEventCallback.lower(`uniEventCallback`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    
    // Mirrors setUniEventCallBack, but registers the message callback through its own converter
    // and native function.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setUniMsgCallBack`(`uniMsgCallback`: UniMsgCallback) {
            return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(
                thisPtr,
                FfiConverterTypeUniMsgCallback.lower(`uniMsgCallback`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }


    companion object {

        /**
         * Runs synchronously, not as a suspend call. The fourteen arguments are lowered in
         * declared order and followed by the status, which the error handler turns into a
         * UniElsException. The returned pointer is lifted into a new UniElsConnection with its
         * count at 1.
         */
        @Throws(UniElsException::class)
        fun `buildConnection`(`host`: kotlin.String, `appKey`: kotlin.Long, `isIos`: kotlin.Boolean, `deviceId`: kotlin.String, `appVersion`: kotlin.String, `bundleId`: kotlin.String, `osVersion`: kotlin.String, `networkType`: kotlin.String, `appSecret`: kotlin.String, `brand`: kotlin.String, `model`: kotlin.String, `logLevel`: kotlin.Int, `connectTimeout`: kotlin.UInt, `wrapperVersion`: kotlin.String): UniElsConnection =
            FfiConverterTypeUniElsConnection.lift(
        uniffiRustCallWithError(UniElsException.ErrorHandler) { _status ->
        UniffiLib.INSTANCE.uniffi_els_fn_constructor_unielsconnection_build_connection(FfiConverterString.lower(`host`),FfiConverterLong.lower(`appKey`),FfiConverterBoolean.lower(`isIos`),FfiConverterString.lower(`deviceId`),FfiConverterString.lower(`appVersion`),FfiConverterString.lower(`bundleId`),FfiConverterString.lower(`osVersion`),FfiConverterString.lower(`networkType`),FfiConverterString.lower(`appSecret`),FfiConverterString.lower(`brand`),FfiConverterString.lower(`model`),FfiConverterInt.lower(`logLevel`),FfiConverterUInt.lower(`connectTimeout`),FfiConverterString.lower(`wrapperVersion`),_status)
    })

    }

}
