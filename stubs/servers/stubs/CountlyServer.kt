// Stand-in for a Countly server, which can't be had here: plain HTTP on a free local port. It keeps
// the parameters of each request that Countly's SDK sends to /i and answers as a server does to a
// request that succeeded.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class CountlyServer : AutoCloseable {
    /** The parameters of each request, in the order they came. */
    val requests = CopyOnWriteArrayList<Map<String, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/i") { exchange ->
            val body = exchange.requestBody.use { String(it.readBytes()) }
            requests += parameters(listOfNotNull(exchange.requestURI.rawQuery, body).joinToString("&"))
            val answer = """{"result":"Success"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun parameters(form: String) = form.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to
            URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
}
