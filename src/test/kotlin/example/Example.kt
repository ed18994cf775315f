// A short Ktor app that serves the library: an echo socket and a ticking one.
package example

import app.websocket.Frame2
import app.websocket.Poller
import app.websocket.collectFrames
import app.websocket.install
import app.websocket.launchCollector
import app.websocket.mapCached
import app.websocket.socketRoute
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing

fun main() {
    val port = (System.getProperty("port") ?: System.getenv("PORT") ?: "8080").toInt()
    embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(this)
        var count = 0
        // One poller and one encoding for every socket on /ticks.
        val ticks = Poller(this, 1_000) { ++count }.flow.mapCached { Frame2.TextFrame("tick $it") }
        routing {
            socketRoute(this, "/echo") { connection ->
                connection.incomingFrames().collect { frame -> connection.handleFrame(frame) }
            }
            socketRoute(this, "/ticks") { connection ->
                connection.launchCollector(ticks)
                connection.collectFrames()
            }
        }
    }.start(wait = true)
}
