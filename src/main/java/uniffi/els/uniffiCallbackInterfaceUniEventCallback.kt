/*
 * Receives event callbacks from the native library and forwards them to a Kotlin UniEventCallback
 * object. Each method object looks up its target by the handle the native side passes, lifts the
 * raw buffer arguments into Kotlin types, calls the matching method, and reports any thrown
 * Exception through the call status. uniffiFree drops a handle from the shared handleMap, and
 * register passes the vtable built from all five objects to the native library.
 */
package uniffi.els

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceUniEventCallback {
    internal object onClosed : UniffiCallbackInterfaceUniEventCallbackMethod0 {
        override fun callback(`uniffiHandle`: Long,`reason`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            // The lookup runs before the try block, so a failure here is not turned into an error
            // status; only failures in lifting or in the user method are.
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            // Lifting happens inside the lambda, so a malformed reason buffer is caught and
            // reported the same way as an error thrown by onClosed itself.
            val makeCall = { -> 
                uniffiObj.`onClosed`(FfiConverterTypeUniCloseEvent.lift(`reason`),)
            }
            // Every callback here returns Unit, so writeReturn simply discards the result.
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // Status code 2 reports an unexpected error back to Rust
                uniffiCallStatus.code = 2
                // Only kotlin.Exception is caught, so an Error escapes this handler; the text sent
                // back is e.toString(), the class name plus message.
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object onDisconnected : UniffiCallbackInterfaceUniEventCallbackMethod1 {
        override fun callback(`uniffiHandle`: Long,`reason`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            val makeCall = { -> 
                uniffiObj.`onDisconnected`(FfiConverterTypeUniDisconnectEvent.lift(`reason`),)
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // Status code 2 reports an unexpected error back to Rust
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object onConnecting : UniffiCallbackInterfaceUniEventCallbackMethod2 {
        override fun callback(`uniffiHandle`: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            val makeCall = { -> 
                uniffiObj.`onConnecting`()
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // Status code 2 reports an unexpected error back to Rust
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object onConnected : UniffiCallbackInterfaceUniEventCallbackMethod3 {
        override fun callback(`uniffiHandle`: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            val makeCall = { -> 
                uniffiObj.`onConnected`()
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // Status code 2 reports an unexpected error back to Rust
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removing the entry ends the mapping from this handle to its UniEventCallback object,
            // which the four method objects above rely on to find their target.
            FfiConverterTypeUniEventCallback.handleMap.remove(handle)
        }
    }

    /**
     * Constructor arguments are positional, so reordering them changes which native slot each
     * callback fills.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUniEventCallback.UniffiByValue(
        onClosed,
        onDisconnected,
        onConnecting,
        onConnected,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_els_fn_init_callback_vtable_unieventcallback(vtable)
    }
}
