/*
 * Tests Outbox delivery and failure rules. Senders suspend in send until their frame is written or
 * dropped. The tests cover FIFO draining after close, failure on cancel, DROP_OLDEST eviction, and
 * a single onClose call under concurrent overflow.
 */
package app.websocket

import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class OutboxTest {
    private val written = mutableListOf<String>()

    /** Queues each text on [outbox] from its own sender; each sender's result tells whether its frame was written. */
    private fun runBlockingSends(outbox: Outbox, vararg texts: String, then: suspend () -> Unit): List<Boolean> = runBlocking {
        val sends = texts.map { text ->
            async(start = UNDISPATCHED) { runCatching { outbox.send(Frame2.TextFrame(text)) }.isSuccess }
        }
        then()
        sends.awaitAll()
    }

    /**
     * close comes first so that drain can finish once the queue is empty; drain hands each frame
     * to the lambda, which records it in written.
     */
    private suspend fun closeAndDrain(outbox: Outbox) {
        outbox.close()
        outbox.drain { frame -> written += frame.toString() }
    }

    @Test
    fun `close drains the queue in FIFO order and acks every sender`() {
        val outbox = Outbox(OutboxPolicy())
        assertEquals(listOf(true, true, true), runBlockingSends(outbox, "1", "2", "3") { closeAndDrain(outbox) })
        assertEquals(listOf("1", "2", "3"), written)
    }

    @Test
    fun `cancel fails the waiting senders`() {
        val outbox = Outbox(OutboxPolicy())
        assertEquals(listOf(false, false), runBlockingSends(outbox, "1", "2") { outbox.cancel() })
    }

    @Test
    fun `DROP_OLDEST evicts the oldest frames and cancels their acks`() {
        // With room for two, queuing "3" evicts "1", so the first sender fails and only "2" and
        // "3" are drained.
        val outbox = Outbox(OutboxPolicy(maxMessages = 2, overflow = Overflow.DROP_OLDEST))
        assertEquals(listOf(false, true, true), runBlockingSends(outbox, "1", "2", "3") { closeAndDrain(outbox) })
        assertEquals(listOf("2", "3"), written)
    }

    @Test
    fun `a CLOSE overflow runs onClose once however many senders overflow`() = runBlocking {
        val closes = AtomicInteger()
        // The overflow choice is left at its default, which this test expects to close the outbox.
        // onClose uses an AtomicInteger because the senders run on Dispatchers.Default threads.
        val outbox = Outbox(OutboxPolicy(maxMessages = 1), onClose = { closes.incrementAndGet() })
        val failures = withContext(Dispatchers.Default) {
            (1..50).map { async { runCatching { outbox.send(Frame2.BinaryFrame(ByteArray(1))) }.exceptionOrNull() } }.awaitAll()
        }
        assertEquals(1, closes.get())
        assertTrue(outbox.isClosed)
        // exceptionOrNull gives null for a send that succeeded, and assertIs fails on null, so
        // every one of the 50 senders must fail.
        failures.forEach { assertIs<CancellationException>(it) }
    }
}
