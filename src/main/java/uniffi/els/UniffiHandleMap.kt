package uniffi.els

// This is a handle map for managing handles.
// It uses a ConcurrentHashMap to store the objects and an AtomicLong to hand out new handles.
// `T` is kotlin type which is used when we interact with Rust.
class UniffiHandleMap<T: Any> {
    private val map = java.util.concurrent.ConcurrentHashMap<Long, T>()
    private val counter = java.util.concurrent.atomic.AtomicLong(0)

    val size: Int
        get() = map.size

    // Insert a new object into the handle map and get a handle for it
    fun insert(obj: T): Long {
        // getAndAdd returns the old value, so handles start at 0 and each insert gets a distinct
        // one. Removed handles are never handed out again.
        val handle = counter.getAndAdd(1)
        map[handle] = obj
        return handle
    }

    // Get an object from the handle map
    fun get(handle: Long): T {
        // An unknown or already removed handle throws instead of returning null.
        return map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
    }

    // Remove an entry from the handlemap and get the Kotlin object back
    fun remove(handle: Long): T {
        return map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
    }
}
