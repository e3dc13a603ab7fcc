package ru.welleza.launcher

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends the code's fixed https addresses to stand-ins on this machine: a routed host is fetched as
 * plain http from 127.0.0.1:port, every other host goes through the JDK's own handlers.
 *
 * URL takes one stream handler factory per JVM, while Robolectric loads this object once per
 * sandbox, so the factory and its host map are kept in the system properties.
 */
object TestHosts {
    private const val KEY = "ru.welleza.launcher.TestHosts.routes"

    /** Requests for [host] (any scheme, any port) go to http://127.0.0.1:[port]. */
    fun route(host: String, port: Int) { routes()[host] = port }

    /** [host] goes to the network again. */
    fun unroute(host: String) { routes().remove(host) }

    @Suppress("UNCHECKED_CAST")
    private fun routes(): MutableMap<String, Int> = synchronized(System.getProperties()) {
        (System.getProperties()[KEY] as? MutableMap<String, Int>) ?: ConcurrentHashMap<String, Int>().also { map ->
            // Made before the factory, these keep the JDK's handlers: a URL built on them inherits them.
            val plain = URL("http://localhost/")
            val secure = URL("https://localhost/")
            URL.setURLStreamHandlerFactory { protocol ->
                when (protocol) {
                    "http" -> Routed(plain, plain, map)
                    "https" -> Routed(secure, plain, map)
                    else -> null
                }
            }
            System.getProperties()[KEY] = map
        }
    }

    private class Routed(
        private val own: URL,
        private val plain: URL,
        private val map: Map<String, Int>,
    ) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = map[u.host] ?: return URL(own, u.toExternalForm()).openConnection()
            return URL(plain, "http://127.0.0.1:$port${u.file}").openConnection()
        }
    }
}
