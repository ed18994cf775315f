/*
 * Keeps a concurrent set of live server WebSocket sessions and a StateFlow of how many there are,
 * and closes them all in parallel, cancelling any session whose close exceeds a timeout.
 */
package app.websocket

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tracks active WebSocket sessions and supports graceful broadcast closure.
 */
class SessionTracker {
    private val sessions = ConcurrentHashMap.newKeySet<DefaultWebSocketServerSession>()
    private val count = MutableStateFlow(0)
    val countFlow: StateFlow<Int> = count.asStateFlow()

    fun register(session: DefaultWebSocketServerSession) {
        // The count changes only when the set does, so registering a session twice adds one.
        if (sessions.add(session)) {
            count.update { it + 1 }
        }
    }

    fun unregister(session: DefaultWebSocketServerSession) {
        if (sessions.remove(session)) {
            count.update { it - 1 }
        }
    }

    suspend fun closeAll(reason: CloseReason, timeoutMillis: Long) = coroutineScope {
        // Snapshots the set and closes each session in its own async, so one slow peer waits at
        // most timeoutMillis.
        sessions.toList().map { session ->
            async {
                val closed = try {
                    withTimeoutOrNull(timeoutMillis) {
                        session.close(reason)
                        true
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancelling closeAll still propagates; any other failure counts
                    // as closed and skips the cancel.
                    throw e
                } catch (e: Exception) {
                    true
                }

                // Close did not finish in time: cancel the session outright
                if (closed == null) {
                    session.cancel()
                }
            }
        }.awaitAll()
    }
}
