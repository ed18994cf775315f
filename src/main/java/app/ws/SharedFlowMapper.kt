@file:JvmName("SharedFlowMapper")

package app.ws

import app.websocket.Frame2
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

/**
 * Maps each upstream value through [mapper], sharing the result between collectors.
 *
 * A single-slot cache keyed by the reference identity of the upstream value holds that
 * value together with a [Lazy] of its mapping, so collectors that see the same instance
 * run [mapper] once for it. A different instance replaces the slot through
 * compare-and-set; structurally equal but distinct instances are mapped again.
 *
 * The slot is cleared when the last active collector completes.
 */
fun <T : Any> Flow<T>.mapCached(mapper: (T) -> Frame2): Flow<Frame2> {
  // Made once per mapCached call, so all collectors of the returned flow share this slot and
  // counter.
  val cache = AtomicReference<Pair<T, Lazy<Frame2>>?>()
  val active = AtomicInteger(0)
  return onStart { active.incrementAndGet() }
    .map { value ->
      var mapped: Frame2? = null
      // Ends on a cache hit or a won swap.
      while (mapped == null) {
        val current = cache.get()
        // Reuse only when the *value identity* matches the cached key.
        mapped = if (current != null && current.first === value) {
          current.second.value
        } else {
          // Synchronized by default, so collectors sharing this Lazy run mapper once.
          val mappedLazy = lazy { mapper(value) }
          val newPair = value to mappedLazy
          // A lost race leaves null, so the slot is read again.
          if (cache.compareAndSet(current, newPair)) mappedLazy.value else null
        }
      }
      mapped
    }
    .onCompletion {
      if (active.decrementAndGet() == 0) {
        // Clears only the entry read here, and only while no collector is active.
        val snapshot = cache.get()
        // A collector may start after the decrement; this recheck then keeps the slot.
        if (active.get() == 0) cache.compareAndSet(snapshot, null)
      }
    }
}
