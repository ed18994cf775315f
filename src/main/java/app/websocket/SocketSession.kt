/*
 * Adapts a Ktor server WebSocket session to WebSocketConnection. Outgoing frames go through an
 * outbox served by a separate drain job, and incoming Ktor text and binary frames are re-emitted
 * as a flow of Frame2 values. Closing shuts the outbox and waits on that job before the session is
 * closed.
 */
package app.websocket

import io.ktor.server.application.ApplicationCall
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SocketSession internal constructor(
    private val session: DefaultWebSocketServerSession,
    private val outbox: Outbox,
    private val drainJob: Job,
    private val timeoutMillis: Long
) : CoroutineScope by session, WebSocketConnection {
    override fun getCall(): ApplicationCall = session.call

    /**
     * Only forwards to the outbox; the session itself is not touched here.
     */
    override suspend fun handleFrame(frame: Frame2) {
        outbox.send(frame)
    }

    // Only text and binary frames are passed on; control frames are skipped.
    override fun incomingFrames(): Flow<Frame2> = flow {
        // Iterating the incoming channel keeps the flow open until that channel closes.
        for (frame in session.incoming) {
            when (frame) {
                is Frame.Text -> emit(Frame2.TextFrame(frame.data))
                is Frame.Binary -> emit(Frame2.BinaryFrame(frame.data))
                else -> Unit
            }
        }
    }

    override suspend fun close(codes: CloseReason.Codes, reason: String) {
        // Shutdown runs first, so the drain job gets time to finish before the session closes.
        shutdown()
        closeSession(session, CloseReason(codes, reason), timeoutMillis)
    }

    suspend fun shutdown() {
        outbox.close()
        // Waits at most 3,000 ms; on timeout only the wait is abandoned, not the job.
        withTimeoutOrNull(3_000) { drainJob.join() }
    }
}
