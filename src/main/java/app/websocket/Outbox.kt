package app.websocket

import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Bounded, optionally coalescing outbound message queue.
 *
 * Senders never write to the socket; a single writer loop ([drain]) does, in FIFO order. When the
 * queue bounds ([OutboxPolicy.maxBytes], [OutboxPolicy.maxMessages]) are exceeded,
 * [OutboxPolicy.overflow] decides: [Overflow.CLOSE] tears the queue down and invokes `onClose`;
 * [Overflow.DROP_OLDEST] evicts the oldest messages.
 *
 * Bounds account for the pending [Pending.payload] bytes only.
 *
 * With `coalesceBinary > 0`, only a **contiguous run of binary payloads without a pending `send`
 * ack** that is already in the FIFO is merged into a larger frame; any other message ends the run
 * and is written on its own. [OutboxPolicy.linger] bounds how long the first message of a run
 * waits to collect more such messages.
 */
internal class Outbox(
    private val policy: OutboxPolicy,
    private val clock: TimeSource = TimeSource.Monotonic,
    /** Invoked once when an [Overflow.CLOSE] overflow tears the queue down. */
    private val onClose: () -> Unit = {},
) {
    /** A queued message plus the optional ack completed once it has been written to the socket. */
    private class Pending(val payload: Frame2, val deferred: CompletableDeferred<Unit>?) {
        /** Payload size in bytes (used for size bounds and coalescing); computed on demand. */
        val byteLength: Int get() = payload.bytes.size
    }

    // Elements discarded by cancel() get their acks cancelled, so senders blocked in await() fail
    // instead of hanging.
    private val queue = Channel<Pending>(
        capacity = Channel.UNLIMITED,
        onUndeliveredElement = { it.deferred?.cancel() },
    )
    private val queuedBytes = AtomicLong(0)
    private val queuedCount = AtomicInteger(0)
    private val closed = AtomicBoolean(false)

    /** Number of messages evicted by [Overflow.DROP_OLDEST]. */
    private val dropped = AtomicLong(0)

    // Only an Overflow.CLOSE overflow sets this; close() and cancel() leave it false.
    val isClosed: Boolean get() = closed.get()

    /**
     * Enqueue [frame], suspending until it has been written to the socket (the ack). Throws
     * [CancellationException] if the queue is closed or rejects the message.
     */
    suspend fun send(frame: Frame2) {
        val deferred = CompletableDeferred<Unit>()
        if (!enqueue(Pending(frame, deferred))) {
            throw CancellationException("The socket is closed")
        }
        deferred.await()
    }

    private fun enqueue(pending: Pending): Boolean {
        if (queue.isClosedForSend) return false
        // The incoming message is counted before the bound check, so it counts toward its own
        // limit. Concurrent senders each see totals that include one another.
        val newBytes = queuedBytes.addAndGet(pending.byteLength.toLong())
        val newCount = queuedCount.incrementAndGet()
        if (newBytes > policy.maxBytes || newCount > policy.maxMessages) {
            if (policy.overflow == Overflow.CLOSE) {
                release(pending)
                pending.deferred?.cancel()
                // Several senders can overflow at once. Only the one that flips the flag cancels
                // the queue and runs onClose, so onClose runs at most once.
                if (closed.compareAndSet(false, true)) {
                    queue.cancel() // tear down immediately, bypassing FIFO; queued acks are cancelled
                    onClose()
                }
                return false
            }
            // DROP_OLDEST: evict oldest until within bounds (then enqueue the incoming message).
            while (queuedBytes.get() > policy.maxBytes || queuedCount.get() > policy.maxMessages) {
                // If the incoming message alone exceeds maxBytes, this empties the queue and then
                // stops here. The message is still enqueued after that.
                val oldest = queue.tryReceive().getOrNull() ?: break
                release(oldest)
                oldest.deferred?.cancel()
                dropped.incrementAndGet()
            }
        }
        // With UNLIMITED capacity, trySend fails only when the channel is closed or cancelled.
        if (queue.trySend(pending).isSuccess) return true
        // Queue closed (close()/cancel()): release so the byte/count accounting stays correct,
        // and cancel the waiting sender's deferred.
        release(pending)
        pending.deferred?.cancel()
        return false
    }

    private fun release(pending: Pending) {
        queuedBytes.addAndGet(-pending.byteLength.toLong())
        queuedCount.decrementAndGet()
    }

    /**
     * Pull the next message without suspending, or null if the queue is empty/closed. Used while
     * coalescing to grab an already queued backlog.
     */
    private fun tryDequeue(): Pending? {
        // Counters drop as soon as a message leaves the channel, so the bounds cover only what is
        // still queued.
        val pending = queue.tryReceive().getOrNull() ?: return null
        release(pending)
        return pending
    }

    /** Suspend until the next message is available; null once the queue is closed. */
    private suspend fun receiveNext(): Pending? = queue.receiveCatching().getOrNull()?.also { release(it) }

    /** Suspend up to [timeout] for the next message (null if the queue closes or times out). */
    private suspend fun receiveWithin(timeout: Duration): Pending? {
        // A spent deadline returns at once rather than entering select with no time left.
        if (timeout <= Duration.ZERO) return null
        return select<Pending?> {
            queue.onReceiveCatching { result -> result.getOrNull() }
            onTimeout(timeout) { null }
        }?.also { release(it) }
    }

    /**
     * Single-writer drain loop: writes queued messages to [block] in FIFO order until the queue is
     * closed. **Coalescing** merges only a **contiguous** run of binary messages without a pending
     * `send` ack (and up to [OutboxPolicy.coalesceBinary] bytes): the first such binary is written
     * together with any immediately queued binary messages; any other message ends the run and is
     * written when its FIFO turn comes. [OutboxPolicy.linger] bounds how long the first of these
     * binary writes waits to collect more such messages.
     */
    suspend fun drain(block: suspend (Frame2) -> Unit) {
        try {
            var activeFirst = receiveNext()
            while (activeFirst != null) {
                // Messages with an ack are always written on their own, so each ack completes for
                // exactly one written frame.
                val carried = if (canCoalesce(activeFirst)) {
                    coalesceAndDeliver(activeFirst, block)
                } else {
                    deliver(activeFirst, block)
                    null
                }
                // A coalescing batch may stop at a non-coalescable message. That message is already
                // removed from the channel, so carry it directly into the next iteration instead
                // of receiving again.
                activeFirst = carried ?: receiveNext()
            }
        } finally {
            // Release any acked sends still queued, also if block() threw (e.g. socket torn down).
            cancel()
        }
    }

    private suspend fun deliver(pending: Pending, block: suspend (Frame2) -> Unit) {
        try {
            block(pending.payload)
        } catch (e: Throwable) {
            // The ack is cancelled before rethrowing, so the waiting sender gets
            // CancellationException instead of suspending forever.
            pending.deferred?.cancel()
            throw e
        }
        pending.deferred?.complete(Unit)
    }

    private fun canCoalesce(pending: Pending): Boolean =
        policy.coalesceBinary > 0 && pending.payload is Frame2.BinaryFrame && pending.deferred == null

    /** Writes [first] plus immediately queued compatible frames (FIFO) as one combined binary frame. */
    private suspend fun coalesceAndDeliver(first: Pending, block: suspend (Frame2) -> Unit): Pending? {
        var parts: MutableList<ByteArray>? = null
        var size = first.byteLength
        var carried: Pending? = null
        // The linger is measured from the start of this run, not from each later receive.
        val deadline: TimeMark? = if (policy.linger > Duration.ZERO) clock.markNow() else null

        while (size < policy.coalesceBinary) {
            var next = tryDequeue()
            if (next == null && deadline != null) {
                // This waits only for what is left of the linger. For example, with a linger of
                // 10ms and 4ms already spent, it waits at most 6ms.
                next = receiveWithin(policy.linger - deadline.elapsedNow())
            }
            if (next == null) break
            // With coalesceBinary = 1000 and size = 700, a 400-byte frame would make 1100. It
            // becomes the carried message and starts the next write.
            if (canCoalesce(next) && size + next.byteLength <= policy.coalesceBinary) {
                // The list is built only when a second part arrives, so a run of one is written
                // without copying.
                val combined = parts ?: mutableListOf<ByteArray>().also {
                    it += first.payload.bytes
                    parts = it
                }
                combined += next.payload.bytes
                size += next.byteLength
            } else {
                // Stop at the flush boundary and hand it directly to drain() without receiving again.
                carried = next
                break
            }
        }

        val combined = parts
        try {
            val frame = if (combined == null) {
                first.payload
            } else {
                // size equals the sum of all part lengths, so the copies fill the array exactly.
                val merged = ByteArray(size)
                var offset = 0
                for (part in combined) {
                    part.copyInto(merged, offset)
                    offset += part.size
                }
                Frame2.BinaryFrame(merged)
            }
            block(frame)
        } catch (e: Throwable) {
            // Do not strand a carried deferred if the write fails mid-batch.
            carried?.deferred?.cancel()
            throw e
        }
        return carried
    }

    /** Stop accepting new messages; already-queued messages still drain. */
    fun close() {
        // Queued messages, acks included, are still delivered by drain() before it ends.
        queue.close()
    }

    /** Immediately abandon queued messages and release any waiting senders. */
    fun cancel() {
        // Queued acks are cancelled through onUndeliveredElement.
        queue.cancel()
    }
}
