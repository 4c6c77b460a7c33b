/*
 * Delivers business messages from the native library to a Kotlin UniMsgCallback.
 * onBizMessageReceived resolves the handle through the shared handleMap, lifts the arguments into
 * Kotlin types and calls the user method, turning a thrown Exception into status code 2;
 * uniffiFree removes the handle and register passes the two-entry vtable to the native library.
 */
package uniffi.els

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceUniMsgCallback {
    internal object onBizMessageReceived : UniffiCallbackInterfaceUniMsgCallbackMethod0 {
        override fun callback(`uniffiHandle`: Long,`messageId`: Int,`bizId`: Byte,`data`: RustBuffer.ByValue,`bizMode`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniMsgCallback.handleMap.get(uniffiHandle)
            // messageId and bizId arrive as signed Int and Byte and go through the unsigned
            // converters; data becomes a ByteArray and bizMode a String.
            val makeCall = { -> 
                uniffiObj.`onBizMessageReceived`(FfiConverterUInt.lift(`messageId`),FfiConverterUByte.lift(`bizId`),FfiConverterByteArray.lift(`data`),FfiConverterString.lift(`bizMode`),)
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
            FfiConverterTypeUniMsgCallback.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceUniMsgCallback.UniffiByValue(
        onBizMessageReceived,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_els_fn_init_callback_vtable_unimsgcallback(vtable)
    }
}
