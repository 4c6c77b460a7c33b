/*
 * JNA struct laying out a table of five nullable function slots, four event handlers followed by a
 * free routine; uniffiSetValue copies every slot from another table, and UniffiByValue is the form
 * passed by value.
 */
package uniffi.els

import com.sun.jna.Structure

/**
 * These names must match the field names, and their order sets the native memory layout, so
 * reordering them would shift every slot the other side reads.
 */
@Structure.FieldOrder("onClosed", "onDisconnected", "onConnecting", "onConnected", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniEventCallback(
    @JvmField internal var onClosed: UniffiCallbackInterfaceUniEventCallbackMethod0? = null,
    @JvmField internal var onDisconnected: UniffiCallbackInterfaceUniEventCallbackMethod1? = null,
    @JvmField internal var onConnecting: UniffiCallbackInterfaceUniEventCallbackMethod2? = null,
    @JvmField internal var onConnected: UniffiCallbackInterfaceUniEventCallbackMethod3? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Copies references only, so a slot that is null in the source becomes null here.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceUniEventCallback) {
        onClosed = other.onClosed
        onDisconnected = other.onDisconnected
        onConnecting = other.onConnecting
        onConnected = other.onConnected
        uniffiFree = other.uniffiFree
    }

    class UniffiByValue(
        onClosed: UniffiCallbackInterfaceUniEventCallbackMethod0? = null,
        onDisconnected: UniffiCallbackInterfaceUniEventCallbackMethod1? = null,
        onConnecting: UniffiCallbackInterfaceUniEventCallbackMethod2? = null,
        onConnected: UniffiCallbackInterfaceUniEventCallbackMethod3? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceUniEventCallback(onClosed, onDisconnected, onConnecting, onConnected, uniffiFree), Structure.ByValue
}
