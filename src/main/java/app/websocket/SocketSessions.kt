/*
 * Runs a frame flow on a websocket connection in its own coroutine and closes the connection with
 * an internal-error reason if collection fails; a helper drains incoming frames.
 */
package app.websocket

import io.ktor.server.request.path
import io.ktor.websocket.CloseReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun WebSocketConnection.launchCollector(frames: Flow<Frame2>): Job =
    launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            frames.collect { frame -> handleFrame(frame) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine rather than being logged as a
            // socket failure.
            throw e
        } catch (e: Exception) {
            System.err.println(
                "Socket failed: " +
                    "${call.request.path()}: " +
                    "${e::class.simpleName}: " +
                    e.message.orEmpty().lineSequence().firstOrNull().orEmpty(),
            )
            // NonCancellable lets close run even while the coroutine is cancelling, and
            // runCatching swallows errors from closing a broken socket.
            withContext(NonCancellable) {
                runCatching {
                    close(CloseReason.Codes.INTERNAL_ERROR, "The socket failed")
                }
            }
        }
    }

suspend fun WebSocketConnection.collectFrames() =
    incomingFrames().collect()
