package app.websocket

import com.altatix.websocket.OutboxPolicy
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationStopPreparing
import io.ktor.server.application.install
import io.ktor.server.http.HttpRequestCloseHandlerKey
import io.ktor.server.request.path
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.utils.io.InternalAPI
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.FrameTooBigException
import io.ktor.websocket.close
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the per-path access function given to install; each new socket reads it back from the
 * application attributes.
 */
private val accessKey = AttributeKey<(path: String) -> Flow<Boolean>?>("socket-access")
/**
 * Holds the tracker that install creates, so routes and getOpenCount can find the same instance.
 */
private val openSocketsKey = AttributeKey<SessionTracker>("local-websockets-open")
/**
 * Fallback count for an application where install was never called; no reference to the mutable
 * flow is kept, so it stays at zero.
 */
private val openCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

/**
 * Stores the access function, installs WebSockets with the given defaults, then registers a
 * tracker that closes every open session with GOING_AWAY when the application prepares to stop.
 */
fun install(
    application: Application,
    socketDefaults: SocketDefaults = SocketDefaults(),
    subscription: (path: String) -> Flow<Boolean>? = { null },
) {
    application.attributes.put(accessKey, subscription)
    application.install(WebSockets) { applyOptions(socketDefaults, this) }

    val openSockets = SessionTracker()
    application.attributes.put(openSocketsKey, openSockets)
    // runBlocking holds the stop handler until closeAll returns, with a 2000 ms close timeout.
    application.monitor.subscribe(ApplicationStopPreparing) { environment ->
        runBlocking { openSockets.closeAll(CloseReason(CloseReason.Codes.GOING_AWAY, "The app is stopping"), 2000) }
    }
}

/**
 * Returns the live count from the installed tracker, or the zero flow if install was not called.
 */
fun getOpenCount(application: Application): StateFlow<Int> =
    application.attributes.getOrNull(openSocketsKey)?.countFlow ?: openCount

fun socketRoute(
    route: Route,
    path: String,
    policy: OutboxPolicy = OutboxPolicy(),
    handler: suspend (WebSocketConnection) -> Unit,
): Route =
    route.route(path) {
        // Tolerate a NullPointerException once the response has switched protocols.
        (this as RoutingNode).intercept(ApplicationCallPipeline.Call) {
            // Only a NullPointerException raised after the response status is 101 Switching
            // Protocols is swallowed; with any other status it is rethrown.
            try {
                proceed()
            } catch (e: NullPointerException) {
                if (
                    context.response.status() != HttpStatusCode.SwitchingProtocols
                ) {
                    throw e
                }
            }
        }
        webSocketRoute(policy, handler)
    }

private fun Route.webSocketRoute(
    policy: OutboxPolicy,
    handler: suspend (WebSocketConnection) -> Unit,
): Route =
    webSocket {
        // Removes the call's request-close handler attribute before the session runs; the key is
        // internal Ktor API, hence the opt-in.
        @OptIn(InternalAPI::class)
        call.attributes.remove(HttpRequestCloseHandlerKey)
        // Either attribute may be null when install was not called, in which case runSocket skips
        // tracking and access checks.
        runSocket(
            session = this,
            policy = policy,
            openSockets = call.application.attributes.getOrNull(openSocketsKey),
            subscription = call.application.attributes.getOrNull(accessKey),
            timeoutMillis = 2000,
            handler = handler,
        )
    }

/**
 * Registers the session, starts the outbox drain and any access watcher, runs the handler, then
 * shuts down normally or waits for the slow-client close; the finally block undoes registration
 * and cancels every job on any exit.
 */
suspend fun runSocket(
    session: DefaultWebSocketServerSession,
    policy: OutboxPolicy,
    openSockets: SessionTracker?,
    subscription: ((String) -> Flow<Boolean>?)?,
    timeoutMillis: Long,
    handler: suspend (WebSocketConnection) -> Unit,
) {
    openSockets?.register(session)
    // Completed by the overflow path in its finally, so the await below returns even if closing
    // throws.
    val overflowClosed = CompletableDeferred<Unit>()
    // lateinit because the outbox's onClose lambda captures drainJob before it is assigned;
    // reading it earlier would throw.
    lateinit var drainJob: Job
    val outbox = Outbox(
        policy = policy,
        onClose = {
            session.launch {
                try {
                    drainJob.cancel()
                    closeSession(
                        session,
                        CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "The page fell too far behind"),
                        timeoutMillis,
                    )
                } finally {
                    overflowClosed.complete(Unit)
                }
            }
        },
    )
    // An IOException while sending cancels the whole session; other non-cancellation errors just
    // end draining.
    drainJob = session.launch {
        try {
            outbox.drain { frame -> session.send(frame.toFrame()) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            session.cancel()
        } catch (_: Exception) {
        }
    }
    var subscriptionJob: Job? = null
    try {
        // A null flow means no check. UNDISPATCHED starts collecting before the handler runs.
        // firstOrNull returns the first false; for emissions true, true, false it returns false,
        // which is non-null, so the socket closes with VIOLATED_POLICY.
        subscriptionJob = subscription?.invoke(session.call.request.path())?.let { flow ->
            session.launch(start = CoroutineStart.UNDISPATCHED) {
                if (flow.firstOrNull { active -> !active } != null) {
                    closeSession(
                        session,
                        CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Subscription required"),
                        timeoutMillis,
                    )
                }
            }
        }
        val connection = SocketSession(session, outbox, drainJob, timeoutMillis)
        handler(connection)
        // A stopped outbox is being closed by the slow-client path; wait until that has finished.
        if (outbox.isClosed) overflowClosed.await() else connection.shutdown()
    } catch (e: CancellationException) {
        // Cancellation must propagate; the next three exception types count as a normal end and
        // are not logged.
        throw e
    } catch (_: IOException) {
    } catch (_: ClosedReceiveChannelException) {
    } catch (_: FrameTooBigException) {
    } catch (e: Exception) {
        // Logs the path (or "<socket>" if reading it throws), the exception class and at most 300
        // characters of the message's first line.
        System.err.println("Socket failed: ${runCatching { session.call.request.path() }.getOrDefault("<socket>")}: ${e::class.simpleName}: ${e.message?.lineSequence()?.firstOrNull()?.take(300) ?: ""}")
        // NonCancellable lets the close handshake run even if this coroutine is being cancelled.
        withContext(NonCancellable) {
            closeSession(
                session,
                CloseReason(CloseReason.Codes.INTERNAL_ERROR, "The socket failed"),
                timeoutMillis,
            )
        }
    } finally {
        subscriptionJob?.cancel()
        openSockets?.unregister(session)
        outbox.cancel()
        drainJob.cancel()
    }
}

/**
 * Waits up to timeoutMillis for the close; on timeout withTimeoutOrNull yields null and the
 * session is cancelled. With 2000 ms and a close that never finishes, cancel runs after 2000 ms.
 * Any other exception counts as closed.
 */
suspend fun closeSession(
    session: DefaultWebSocketServerSession,
    reason: CloseReason,
    timeoutMillis: Long,
) {
    val closed = try {
        withTimeoutOrNull(timeoutMillis) {
            session.close(reason)
            true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        true
    }
    if (closed == null) session.cancel()
}

/**
 * Each outgoing frame is marked final, so every message is sent as a single frame.
 */
private fun Frame2.toFrame(): Frame =
    when (this) {
        is Frame2.TextFrame -> Frame.Text(true, bytes)
        is Frame2.BinaryFrame -> Frame.Binary(true, bytes)
    }

/**
 * Converts the Duration settings to whole milliseconds; the frame size limit is copied as is.
 */
private fun applyOptions(defaults: SocketDefaults, options: WebSockets.WebSocketOptions) {
    options.pingPeriodMillis = defaults.pingEvery.inWholeMilliseconds
    options.timeoutMillis = defaults.timeout.inWholeMilliseconds
    options.maxFrameSize = defaults.maxFrameBytes
}
