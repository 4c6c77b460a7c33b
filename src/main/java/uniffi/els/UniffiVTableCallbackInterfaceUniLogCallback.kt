/*
 * JNA struct for a two-slot table holding a log handler and a free routine, both nullable;
 * uniffiSetValue copies both slots, and UniffiByValue is the by-value form.
 */
package uniffi.els

import com.sun.jna.Structure

/**
 * The slot order fixes the native layout.
 */
@Structure.FieldOrder("onLog", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniLogCallback(
    @JvmField internal var onLog: UniffiCallbackInterfaceUniLogCallbackMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceUniLogCallback) {
        onLog = other.onLog
        uniffiFree = other.uniffiFree
    }

    class UniffiByValue(
        onLog: UniffiCallbackInterfaceUniLogCallbackMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceUniLogCallback(onLog, uniffiFree), Structure.ByValue
}
