// Stand-in for the maker's API server, which can't be had here: HTTPS on 127.0.0.1:443 with the
// certificate for *.service.example in stubs/tls. It serves the client app info of the clients and
// the profile of the access tokens that it is given through its own calls.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ApiServer(port: Int = 443) : AutoCloseable {
    private val clients = ConcurrentHashMap<String, JSONObject>()
    private val profiles = ConcurrentHashMap<String, JSONObject>()

    /** Each request as its Host header and path, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/client_apps/") { exchange -> respond(exchange, clientAppInfo(exchange)) }
        createContext("/profile") { exchange -> respond(exchange, profile(exchange)) }
        start()
    }

    /** Holds a client with intelligence settings, or without them when [url] is null. */
    fun addClient(clientId: String, url: String?, appKey: String = "", samplePercentage: Int = 0) {
        val partnerConfigs = JSONObject()
        if (url != null) {
            partnerConfigs.put("moneytreeIntelligence", JSONObject()
                .put("appKey", appKey).put("url", url).put("samplePercentage", samplePercentage))
        }
        clients[clientId] = JSONObject().put("partnerConfigs", partnerConfigs)
    }

    /** Holds the profile of [token], without a moneytree_id when [moneytreeId] is null. */
    fun addProfile(token: String, moneytreeId: String?) {
        profiles[token] = JSONObject().putOpt("moneytree_id", moneytreeId)
    }

    private fun clientAppInfo(exchange: HttpExchange): Pair<Int, JSONObject?> {
        val clientId = exchange.requestURI.path.removePrefix("/client_apps/").removeSuffix("/info")
        return clients[clientId]?.let { 200 to it } ?: (404 to null)
    }

    private fun profile(exchange: HttpExchange): Pair<Int, JSONObject?> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return profiles[token]?.let { 200 to it } ?: (401 to null)
    }

    private fun respond(exchange: HttpExchange, answer: Pair<Int, JSONObject?>) {
        requests += exchange.requestHeaders.getFirst("Host").substringBefore(':') + exchange.requestURI.path
        val body = (answer.second ?: JSONObject().put("error", answer.first)).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.first, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    private companion object {
        /** Robolectric puts Conscrypt first, and a JDK TLS server then fails its handshakes. */
        fun sslContext(): SSLContext {
            val password = "changeit".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            File("stubs/tls/api-server.p12").inputStream().use { keyStore.load(it, password) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }.keyManagers
            val context = if (Security.getProvider("Conscrypt") != null) {
                SSLContext.getInstance("TLS", "Conscrypt")
            } else {
                SSLContext.getInstance("TLS")
            }
            return context.apply { init(keyManagers, null, null) }
        }
    }
}
