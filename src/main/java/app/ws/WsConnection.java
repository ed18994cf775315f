/*
 * A WebSocket connection that is also a coroutine scope, exposing its originating call, a flow of
 * incoming frames, and suspending send and close.
 */
package app.ws;

import app.websocket.Frame2;
import io.ktor.server.application.ApplicationCall;
import io.ktor.websocket.CloseReason;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.Flow;

public interface WsConnection extends CoroutineScope {
    ApplicationCall call();

    /**
     * In this Kotlin suspend form, the return value may be the suspension marker, with the result
     * delivered later through the continuation.
     */
    Object send(Frame2 message, Continuation<? super Unit> continuation);

    Flow<Frame2> incoming();

    Object close(CloseReason.Codes code, String reason, Continuation<? super Unit> continuation);
}
