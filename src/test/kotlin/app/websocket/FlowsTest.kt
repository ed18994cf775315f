/*
 * Tests the shared flow helpers and the config checks. Both mapCached variants go through one
 * scenario that checks values are cached by identity, and only while someone collects. Poller runs
 * on virtual time to check when it fetches. SocketDefaults and OutboxPolicy must reject
 * out-of-range arguments.
 */
package app.websocket

import app.ws.mapCached as wsMapCached
import com.altatix.websocket.OutboxPolicy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class FlowsTest {
    @Test
    fun `mapCached maps a value instance once while collected and forgets it when the last collector ends`() {
        // Both versions, this package's and the one from app.ws, must pass the same checks, so
        // each is wrapped as a lambda of one shape.
        val implementations = listOf<(Flow<String>, (String) -> Frame2) -> Flow<Frame2>>(
            { upstream, mapper -> upstream.mapCached(mapper) },
            { upstream, mapper -> upstream.wsMapCached(mapper) },
        )
        for (mapCached in implementations) runBlocking {
            // Each String(charArrayOf('v')) call makes a new instance, equal to earlier ones but
            // not the same object; a literal would be interned and shared.
            var current = String(charArrayOf('v'))
            val release = CompletableDeferred<Unit>()
            var calls = 0
            // Each collection emits whatever current holds at that moment, then suspends until
            // release completes; calls counts mapper runs.
            val frames = mapCached(flow { emit(current); release.await() }) { value -> calls++; Frame2.TextFrame(value) }

            // UNDISPATCHED starts collecting before launch returns, so a collector is already
            // active when first() runs.
            val holder = launch(start = UNDISPATCHED) { frames.collect {} }
            frames.first()
            assertEquals(1, calls, "a second collector of the same instance maps again")
            current = String(charArrayOf('v'))
            frames.first()
            assertEquals(2, calls, "an equal but distinct value is not mapped")
            // Ending the upstream lets holder finish and leaves no collector, so the unchanged
            // instance gets mapped once more.
            release.complete(Unit)
            holder.join()
            frames.first()
            assertEquals(3, calls, "the slot outlives its last collector")
        }
    }

    @Test
    fun `Poller fetches only while collected, at once on requestRefresh, and goes on after a failure`() = runTest {
        var fetches = 0
        val poller = Poller(backgroundScope, 1_000) {
            if (++fetches == 2) error("fetch failed")
            fetches
        }
        advanceTimeBy(5_000)
        assertEquals(0, fetches)
        val values = mutableListOf<Int>()
        val collector = backgroundScope.launch { poller.flow.collect { values += it } }
        runCurrent()
        assertEquals(listOf(1), values)
        // advanceTimeBy runs tasks due before the target time but not at it, so runCurrent runs
        // the fetch due at 2000. The fetch at 1000 threw (fetches 2), so only 3 arrives.
        advanceTimeBy(2_000)
        runCurrent()
        assertEquals(listOf(1, 3), values)
        poller.requestRefresh()
        runCurrent()
        assertEquals(listOf(1, 3, 4), values)
        collector.cancel()
        advanceTimeBy(5_000)
        assertEquals(4, fetches)
    }

    @Test
    fun `socket defaults and outbox policies refuse what their require refuses`() {
        // Each call sets one argument out of range and leaves the rest at their defaults.
        assertFailsWith<IllegalArgumentException> { SocketDefaults(pingEvery = (-1).seconds) }
        assertFailsWith<IllegalArgumentException> { SocketDefaults(timeout = Duration.ZERO) }
        assertFailsWith<IllegalArgumentException> { SocketDefaults(maxFrameBytes = 0) }
        assertFailsWith<IllegalArgumentException> { OutboxPolicy(maxMessages = 0) }
        assertFailsWith<IllegalArgumentException> { OutboxPolicy(maxBytes = 0) }
        assertFailsWith<IllegalArgumentException> { OutboxPolicy(coalesceBinary = -1) }
        assertFailsWith<IllegalArgumentException> { OutboxPolicy(linger = (-1).seconds) }
    }
}
