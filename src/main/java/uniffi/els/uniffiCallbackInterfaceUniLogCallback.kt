/*
 * Bridges native log calls to a Kotlin UniLogCallback: onLog resolves the handle through the
 * shared handleMap, lifts level, tag and message from RustBuffers to Strings, and calls the user
 * method, reporting any Exception in the call status. uniffiFree removes the handle, and register
 * gives the vtable to the native library.
 */
package uniffi.els

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceUniLogCallback {
    internal object onLog : UniffiCallbackInterfaceUniLogCallbackMethod0 {
        override fun callback(`uniffiHandle`: Long,`level`: RustBuffer.ByValue,`tag`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniLogCallback.handleMap.get(uniffiHandle)
            // All three strings are lifted inside the lambda, so a bad buffer is reported as
            // status 2 instead of escaping.
            val makeCall = { -> 
                uniffiObj.`onLog`(FfiConverterString.lift(`level`),FfiConverterString.lift(`tag`),FfiConverterString.lift(`message`),)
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
            FfiConverterTypeUniLogCallback.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceUniLogCallback.UniffiByValue(
        onLog,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_els_fn_init_callback_vtable_unilogcallback(vtable)
    }
}
