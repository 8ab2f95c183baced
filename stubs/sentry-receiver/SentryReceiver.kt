// Stand-in for the Sentry server that receives the app's error reports (none is reachable from
// here): an HTTP endpoint on the DSN's host and port (BuildConfig.SENTRY_DSN points at this
// machine) that accepts the SDK's envelope POSTs and keeps each one as text.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class SentryReceiver(dsn: String) : AutoCloseable {
    val envelopes: MutableList<String> = CopyOnWriteArrayList()
    private val server = URI(dsn).let { HttpServer.create(InetSocketAddress(it.host, it.port), 0) }

    init {
        server.createContext("/api/") { exchange ->
            val body = exchange.requestBody.let {
                if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
            }
            envelopes += body.readBytes().toString(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
