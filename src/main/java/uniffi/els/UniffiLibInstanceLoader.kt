/*
 * Builds the UniffiLib binding when invoked: it resolves the library name, loads it through JNA,
 * runs the contract-version and checksum checks, then registers three callback interfaces before
 * returning the library.
 */
package uniffi.els

// Loads the native library, checks it and registers the callback interfaces.
internal object UniffiLibInstanceLoader : () -> UniffiLib {
    override fun invoke(): UniffiLib {
        val libraryName = findLibraryName(componentName = "els")
        val lib = com.sun.jna.Native.load(libraryName, UniffiLib::class.java)
        uniffiCheckContractApiVersion(lib)
        uniffiCheckApiChecksums(lib)
        
        uniffiCallbackInterfaceUniEventCallback.register(lib)
        uniffiCallbackInterfaceUniLogCallback.register(lib)
        uniffiCallbackInterfaceUniMsgCallback.register(lib)
        return lib
    }
}
