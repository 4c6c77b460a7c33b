/*
 * JNA struct for a two-slot table with a business-message handler and a free routine, both null by
 * default; uniffiSetValue copies both, and UniffiByValue passes the table by value.
 */
package uniffi.els

import com.sun.jna.Structure

/**
 * This order fixes where each slot sits in memory.
 */
@Structure.FieldOrder("onBizMessageReceived", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniMsgCallback(
    @JvmField internal var onBizMessageReceived: UniffiCallbackInterfaceUniMsgCallbackMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceUniMsgCallback) {
        onBizMessageReceived = other.onBizMessageReceived
        uniffiFree = other.uniffiFree
    }

    class UniffiByValue(
        onBizMessageReceived: UniffiCallbackInterfaceUniMsgCallbackMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceUniMsgCallback(onBizMessageReceived, uniffiFree), Structure.ByValue
}
