package app.websocket

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

/**
 * A flow that calls [fetcher] at a fixed interval while it has subscribers.
 *
 * Polling starts on the first collector and stops when there are none, based on
 * the subscription count of a MutableStateFlow.
 *
 * [requestRefresh] triggers an immediate fetch and restarts the interval timer
 * from that fetch. Failures inside the polling loop are ignored.
 */
class Poller<T>(
    scope: CoroutineScope,
    private val intervalMs: Long,
    private val fetcher: suspend () -> T,
) {
    private val state = MutableStateFlow<T?>(null)
    /**
     * Conflated, so several refresh requests made before the loop reads one collapse into a single
     * fetch, and trySend never has to wait.
     */
    private val trigger = Channel<Unit>(Channel.CONFLATED)

    /**
     * Nulls mark "nothing fetched yet". Because StateFlow skips equal values, a fetch returning
     * the same value emits nothing.
     */
    val flow: Flow<T> = state.filterNotNull()

    init {
        // With zero the wait would end at once and fetch in a tight loop.
        require(intervalMs > 0) { "intervalMs must be positive, got $intervalMs" }

        scope.launch {
            state.subscriptionCount
                .map { it > 0 }
                .distinctUntilChanged()
                .collectLatest { active ->
                    if (!active) {
                        // Cleared so the next first collector doesn't get a stale value before its
                        // own fetch.
                        state.value = null
                        return@collectLatest
                    }
                    // Drop a refresh request left over from before, since the loop
                    // fetches right away anyway.
                    trigger.tryReceive()
                    while (true) {
                        pollOnce()

                        // Wait until either the interval elapses or someone calls
                        // requestRefresh(). A refresh resets the timer because pollOnce
                        // is called again from the top.
                        withTimeoutOrNull(intervalMs) { trigger.receive() }
                    }
                }
        }
    }

    fun requestRefresh() {
        trigger.trySend(Unit)
    }

    suspend fun fetch(): T {
        val value = fetcher()
        // With no collectors, state stays null for the same reason.
        if (state.subscriptionCount.value > 0) {
            state.value = value
        }
        return value
    }

    private suspend fun pollOnce() {
        try {
            state.value = fetcher()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Failures are ignored; the next round tries again.
        }
    }
}
