/*
 * Mirrors a native status struct made of a one-byte code and an error buffer; the predicates read
 * the code as 0 success, 1 error and 2 panic, and any other value matches none of them.
 */
package uniffi.els

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()


    fun isSuccess(): Boolean {
      return code == 0.toByte()
    }

    fun isError(): Boolean = code == 1.toByte()
    fun isPanic(): Boolean = code == 2.toByte()

    internal class ByValue: UniffiRustCallStatus(), Structure.ByValue


    companion object {
        /**
         * For example, create(1, buf) yields a by-value status whose isError() is true.
         */
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
