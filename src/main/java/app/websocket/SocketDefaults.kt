/*
 * Holds the socket's ping interval, timeout and frame-size limit, checking them once at
 * construction.
 */
package app.websocket

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class SocketDefaults(
    val pingEvery: Duration = 20.toDuration(DurationUnit.SECONDS),
    val timeout: Duration = 15.toDuration(DurationUnit.SECONDS),
    val maxFrameBytes: Long = 1_048_576
) {
    /**
     * A zero pingEvery is accepted, but timeout and maxFrameBytes must be above zero.
     */
    init { require(!pingEvery.isNegative() && timeout > Duration.ZERO && maxFrameBytes > 0) { "Socket defaults must be positive" } }
}
