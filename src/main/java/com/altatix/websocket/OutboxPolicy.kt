/*
 * Holds an outbox's limits (message count, byte cap, overflow action, binary coalescing size,
 * linger), which are validated once at construction.
 */
package com.altatix.websocket

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

data class OutboxPolicy(
    val maxMessages: Int = 1_024,
    val maxBytes: Long = 4 * 1024 * 1024,
    val overflow: Overflow = Overflow.CLOSE,
    val coalesceBinary: Int = 0,
    val linger: Duration = Duration.ZERO,
) {
    init {
        // Any zero or negative count or byte cap fails here, as does a negative coalescing size or
        // linger.
        require(maxMessages > 0 && maxBytes > 0 && coalesceBinary >= 0 && !linger.isNegative()) {
            "An outbox holds at least one message"
        }
    }

    /**
     * create sets maxMessages to Int.MAX_VALUE, so only the byte cap bounds the outbox.
     */
    companion object {
        /**
         * A policy with no item budget, built to an arbitrary byte cap.
         * Going over the cap is an [Overflow.CLOSE].
         */
        fun create(
            maxBytes: Long = 8 * 1024 * 1024,
            coalesceBinary: Int = 64 * 1024,
            linger: Duration = 1.milliseconds,
        ): OutboxPolicy = OutboxPolicy(
            maxMessages = Int.MAX_VALUE,
            maxBytes = maxBytes,
            overflow = Overflow.CLOSE,
            coalesceBinary = coalesceBinary,
            linger = linger,
        )
    }
}
