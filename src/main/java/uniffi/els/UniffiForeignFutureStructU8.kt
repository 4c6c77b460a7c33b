/*
 * Holds a one-byte return value beside a call status in a JNA struct; uniffiSetValue copies both
 * fields from another instance, and UniffiByValue is the form passed by value.
 */
package uniffi.els

import com.sun.jna.Structure

/**
 * The listed order sets the native memory layout, so it must match the struct on the other side.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU8(
    @JvmField internal var returnValue: Byte = 0.toByte(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureStructU8) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    class UniffiByValue(
        returnValue: Byte = 0.toByte(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructU8(returnValue, callStatus), Structure.ByValue
}
