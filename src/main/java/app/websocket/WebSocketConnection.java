/*
 * Declares a WebSocket connection that is also a coroutine scope and is tied to a Ktor call. It
 * streams incoming Frame2 values as a Flow and has suspending operations to handle a frame and to
 * close.
 */
package app.websocket;

import io.ktor.server.application.ApplicationCall;
import io.ktor.websocket.CloseReason;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.Flow;

public interface WebSocketConnection extends CoroutineScope {
    ApplicationCall getCall();
    Flow<Frame2> incomingFrames();
    /**
     * This is a Kotlin suspend function as Java sees it. It may return COROUTINE_SUSPENDED and
     * later resume through the continuation.
     */
    Object close(CloseReason.Codes code, String message, Continuation<? super Unit> continuation);
    Object handleFrame(Frame2 frame, Continuation<? super Unit> continuation);
}
