package app.ws;

import io.ktor.server.application.ApplicationCall;
import io.ktor.websocket.CloseReason;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.Flow;

public interface WsConnection extends CoroutineScope {
    ApplicationCall call();

    /**
     * Kotlin suspend signature: returns COROUTINE_SUSPENDED or the result, resuming later through
     * the continuation.
     */
    Object send(MappedValue message, Continuation<? super Unit> continuation);

    Flow<MappedValue> incoming();

    /**
     * Suspends like send, with the same return convention.
     */
    Object close(CloseReason.Codes code, String reason, Continuation<? super Unit> continuation);
}
