/*
 * Tests socket routes end to end. Most tests install the library into a Ktor test application,
 * mount one handler on /a and /b, and drive it with a WebSocket client. Together they cover echo
 * order, pushed flows, the subscription gate and the open-socket count. They also cover the close
 * codes for overflow, orderly close, failure, oversized frames and shutdown. The shutdown test
 * needs a real CIO server and the JDK WebSocket client, since it stops the engine itself.
 */
package app.websocket

import com.altatix.websocket.OutboxPolicy
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.net.URI
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

class SocketRouteTest {
    /**
     * Reads every frame from the client and passes it to handleFrame; the echo test expects each
     * one to be sent back unchanged.
     */
    private val echo: suspend (WebSocketConnection) -> Unit = { connection ->
        connection.incomingFrames().collect { frame -> connection.handleFrame(frame) }
    }

    /** Serves [handler] on /a and /b of an installed test application and hands a WebSocket client to [client]. */
    private fun socketTest(
        defaults: SocketDefaults = SocketDefaults(),
        subscription: (String) -> Flow<Boolean>? = { null },
        policy: OutboxPolicy = OutboxPolicy(),
        handler: suspend (WebSocketConnection) -> Unit,
        client: suspend HttpClient.(Application) -> Unit,
    ) = testApplication {
        // The Application is captured so the client block can pass it to getOpenCount.
        lateinit var app: Application
        application {
            app = this
            install(this, defaults, subscription)
            routing {
                socketRoute(this, "/a", policy, handler)
                socketRoute(this, "/b", policy, handler)
            }
        }
        // Starting explicitly runs the application block now, so app is assigned before
        // client(app) reads it; otherwise the module would only run on the first request.
        startApplication()
        createClient { install(WebSockets) }.client(app)
    }

    /** The close reason that the server sends to a client that waits on /a. */
    private fun closeOf(
        policy: OutboxPolicy = OutboxPolicy(),
        handler: suspend (WebSocketConnection) -> Unit,
    ): CloseReason? {
        // Records the close reason the client gets on /a.
        var reason: CloseReason? = null
        socketTest(policy = policy, handler = handler) { webSocket("/a") { reason = closeReason.await() } }
        return reason
    }

    @Test
    fun `a socket route echoes text and binary frames in order`() = socketTest(handler = echo) {
        webSocket("/a") {
            send(Frame.Text("hello"))
            send(Frame.Binary(true, byteArrayOf(1, 2, 3)))
            assertEquals("hello", (incoming.receive() as Frame.Text).readText())
            assertContentEquals(byteArrayOf(1, 2, 3), (incoming.receive() as Frame.Binary).readBytes())
        }
    }

    @Test
    fun `a pushed flow reaches the client and the socket stays open until the client closes`() {
        // Completes only after collectFrames returns. So it is still pending while the client
        // holds the session, and completes once the client has closed.
        val handlerDone = CompletableDeferred<Unit>()
        socketTest(handler = { connection ->
            connection.launchCollector(flowOf(Frame2.TextFrame("one"), Frame2.TextFrame("two")))
            connection.collectFrames()
            handlerDone.complete(Unit)
        }) {
            webSocket("/a") {
                assertEquals("one", (incoming.receive() as Frame.Text).readText())
                assertEquals("two", (incoming.receive() as Frame.Text).readText())
                assertFalse(handlerDone.isCompleted)
            }
            handlerDone.await()
        }
    }

    @Test
    fun `the subscription gate closes a path whose flow gives false and leaves others open`() =
        socketTest(subscription = { path -> if (path == "/a") flowOf(false) else null }, handler = echo) {
            webSocket("/a") {
                assertEquals(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Subscription required"), closeReason.await())
            }
            webSocket("/b") {
                send(Frame.Text("still open"))
                assertEquals("still open", (incoming.receive() as Frame.Text).readText())
            }
        }

    @Test
    fun `getOpenCount counts the open socket`() = socketTest(handler = { it.collectFrames() }) { app ->
        webSocket("/a") { assertEquals(1, getOpenCount(app).first { it != 0 }) }
        getOpenCount(app).first { it == 0 }
    }

    @Test
    fun `stopping the application closes open sockets`() = runBlocking {
        // Port 0 lets the OS pick a free port; the bound port is read back from the resolved
        // connector.
        val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(this)
            routing { socketRoute(this, "/a") { it.collectFrames() } }
        }.start()
        val port = server.engine.resolvedConnectors().first().port
        val closed = CompletableFuture<String>()
        java.net.http.HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:$port/a"), object : WebSocket.Listener {
                override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String) =
                    null.also { closed.complete("$statusCode $reason") }
            }).get()
        // Waits until the server counts the socket, so stop cannot race the handshake.
        getOpenCount(server.application).first { it == 1 }
        // The arguments are a grace period and a timeout, both in milliseconds. The close expected
        // below is 1001, GOING_AWAY.
        server.stop(1_000, 5_000)
        assertEquals("1001 The app is stopping", closed.get())
    }

    @Test
    fun `a frame over the outbox bound closes the socket`() {
        // "too long" is 8 bytes in UTF-8, over maxBytes = 4, so queuing it overflows the outbox.
        val reason = closeOf(OutboxPolicy(maxBytes = 4)) { connection ->
            connection.launchCollector(flowOf(Frame2.TextFrame("too long")))
            connection.collectFrames()
        }
        assertEquals(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "The page fell too far behind"), reason)
    }

    @Test
    fun `close sends what was handed over before the close frame`() = socketTest(handler = { connection ->
        connection.launchCollector(flowOf(Frame2.TextFrame("first")))
        connection.launchCollector(flowOf(Frame2.BinaryFrame(byteArrayOf(9))))
        connection.close(CloseReason.Codes.NORMAL, "done")
    }) {
        webSocket("/a") {
            assertEquals("first", (incoming.receive() as Frame.Text).readText())
            assertContentEquals(byteArrayOf(9), (incoming.receive() as Frame.Binary).readBytes())
            assertEquals(CloseReason(CloseReason.Codes.NORMAL, "done"), closeReason.await())
        }
    }

    @Test
    fun `a failing handler or collected flow closes the socket with 1011`() {
        // 1011 is INTERNAL_ERROR. A throwing handler and a throwing collected flow must produce
        // the same reason.
        val failed = CloseReason(CloseReason.Codes.INTERNAL_ERROR, "The socket failed")
        assertEquals(failed, closeOf { error("handler failed") })
        assertEquals(failed, closeOf { connection ->
            connection.launchCollector(flow { error("flow failed") })
            connection.collectFrames()
        })
    }

    @Test
    fun `a client frame over maxFrameBytes is refused`() =
        socketTest(defaults = SocketDefaults(maxFrameBytes = 8), handler = echo) {
            webSocket("/a") {
                send(Frame.Text("more than eight bytes"))
                assertEquals(CloseReason.Codes.TOO_BIG.code, closeReason.await()?.code)
            }
        }
}
