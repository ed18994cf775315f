/*
 * Maps upstream values to Frame2 through one shared AtomicReference holding the last value and its
 * lazily built frame, so concurrent collectors seeing the same value object share one frame.
 */
package app.websocket

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CachedFlow<T>(
    private val flow: Flow<T>,
    private val reference: AtomicReference<Pair<T, Lazy<Frame2>>?>,
    private val function: (T) -> Frame2,
) : Flow<Frame2> {
    override suspend fun collect(collector: FlowCollector<Frame2>) {
        flow.collect { value ->
            // Reuse the cached result for the same value, otherwise try to install a new one until it sticks.
            var frame: Frame2? = null
            while (frame == null) {
                val cached = reference.get()
                // Identity, not equals: an equal but distinct value builds a new frame.
                frame = if (cached != null && cached.first === value) {
                    cached.second.value
                } else {
                    val next = value to lazy { function(value) }
                    // On a lost race the loop rereads the winner's entry, and the discarded lazy
                    // never runs function.
                    if (reference.compareAndSet(cached, next)) next.second.value else null
                }
            }
            collector.emit(frame)
        }
    }
}
