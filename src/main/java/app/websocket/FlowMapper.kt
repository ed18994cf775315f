package app.websocket

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

// Maps values lazily and caches the last result; the cache is dropped once no collector is active.
fun <T> Flow<T>.mapCached(map: (T) -> Frame2): Flow<Frame2> {
    val cached: AtomicReference<Pair<T, Lazy<Frame2>>?> = AtomicReference(null)
    val counter = AtomicInteger(0)

    return CachedFlow(
        flow = onStart { counter.incrementAndGet() },
        reference = cached,
        function = map,
    ).onCompletion {
        // The last collector to finish clears the cache. The recheck of the count and the
        // compareAndSet skip the clear if a new collector started meanwhile and changed the entry.
        if (counter.decrementAndGet() == 0) {
            val last = cached.get()
            if (counter.get() == 0) {
                cached.compareAndSet(last, null)
            }
        }
    }
}
