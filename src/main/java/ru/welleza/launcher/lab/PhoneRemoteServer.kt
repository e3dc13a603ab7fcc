/*
 * Runs a small HTTP/1.x server on a system-chosen port of the given IPv4 address, reachable
 * through `url`, for peers on the same subnet. A daemon thread accepts connections one at a time
 * and closes each after `handle` runs. `handle` reads the request line and headers under byte and
 * time limits, then checks Host, then Origin and the token, and finally dispatches. With an
 * `uploadPhoto` handler, only `POST /photo` is accepted besides `GET /`; without one, only `POST
 * /key/<name>` is accepted.
 */
package ru.welleza.launcher.lab

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.concurrent.thread

internal class PhoneRemoteServer(
    private val address: Inet4Address,
    private val prefix: Int,
    private val page: ByteArray,
    private val uploadPhoto: ((InputStream, Int) -> PhotoUploadResult)? = null,
    private val command: (String) -> Boolean
) : AutoCloseable {
    /**
     * 16 random bytes written as 32 lowercase hex characters, created fresh for each instance.
     */
    private val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private val server = ServerSocket().apply {
        // Port 0 asks the system for a free port with a backlog of 8; a failed bind closes the
        // socket before rethrowing.
        try { bind(InetSocketAddress(address, 0), 8) } catch (error: IOException) { close(); throw error }
    }
    /**
     * Matched exactly against the Host header and used to build the only accepted Origin.
     */
    private val authority = "${address.hostAddress}:${server.localPort}"
    /**
     * Browsers do not send the part after '#', so the page's script must send the token itself in
     * X-Remote-Token.
     */
    val url = "http://$authority/#$token"
    val isOpen: Boolean get() = !server.isClosed

    init {
        thread(name = "dragon-phone-remote", isDaemon = true) {
            while (!server.isClosed) {
                // `close()` from another thread makes `accept` throw, which ends the loop; clients
                // are served one after another, so a slow client holds up the rest.
                val client = try { server.accept() } catch (_: IOException) { break }
                client.use {
                    try { handle(it) } catch (_: IOException) { }
                }
            }
            close()
        }
    }

    private fun handle(client: Socket) {
        // IPv6 peers and peers outside the subnet are closed without a response.
        if (!sameSubnet(client.inetAddress.address)) return
        client.soTimeout = 1000
        val input = BufferedInputStream(client.getInputStream())
        // The whole request line and header block must arrive within 1.5 s, on top of the 1 s
        // limit per read.
        val deadline = System.nanoTime() + 1_500_000_000L
        val request = readLine(input, deadline, 256).split(' ')
        if (request.size != 3 || request[2] !in setOf("HTTP/1.1", "HTTP/1.0")) return
        val headers = linkedMapOf<String, String>()
        var remaining = 8192
        while (true) {
            val line = readLine(input, deadline, remaining)
            if (line.isEmpty()) break
            // Each line also costs 2 for its CRLF, so 8192 bounds the total header bytes.
            remaining -= line.length + 2
            val colon = line.indexOf(':')
            // Malformed, oversized or repeated headers drop the connection without a response
            if (colon <= 0 || remaining <= 0 || headers.put(line.substring(0, colon).lowercase(), line.substring(colon + 1).trim()) != null) return
        }
        if (headers["host"] != authority) return respond(client, 403, "Forbidden")
        val photoRoute = request[1] == "/photo" && uploadPhoto != null
        if (request[0] == "GET" && request[1] == "/") return respond(client, 200, "OK", page)
        // Key routes are only served when no photo upload handler is installed
        if (request[0] != "POST" || (!photoRoute && (uploadPhoto != null || request[1] !in keys.map { "/key/$it" }))) return respond(client, 404, "Not Found")
        val suppliedToken = headers["x-remote-token"] ?: ""
        val origin = headers["origin"]
        // A missing Origin is allowed, and a missing token is compared as empty and fails;
        // `MessageDigest.isEqual` compares the two arrays in constant time.
        if ((origin != null && origin != "http://$authority") || !MessageDigest.isEqual(token.toByteArray(), suppliedToken.toByteArray())) return respond(client, 403, "Forbidden")
        if (photoRoute) {
            // Chunked bodies are refused, so Content-Length is the exact size of the body.
            if (headers["transfer-encoding"] != null || headers["content-type"] != "image/jpeg") return respond(client, 415, "Unsupported Media Type")
            val length = headers["content-length"]?.toIntOrNull()
            if (length == null) return respond(client, 411, "Length Required")
            if (length !in 1..MAX_PHOTO_BYTES) return respond(client, 413, "Content Too Large")
            // Gives the upload handler a longer read timeout. It reads from the same buffered
            // stream, so body bytes already buffered are not lost.
            client.soTimeout = 5_000
            val result = uploadPhoto!!.invoke(input, length)
            return respond(client, result.status, result.reason)
        }
        val key = request[1].removePrefix("/key/")
        // 409 is returned when the command reports failure or the server closed while handling the
        // request.
        if (server.isClosed || !command(key)) return respond(client, 409, "Conflict")
        respond(client, 204, "No Content")
    }

    // Compares the peer with the server address under the first `prefix` bits of the netmask
    private fun sameSubnet(peer: ByteArray) = if (peer.size == 4 && prefix in 1..32) address.address.indices.all { index ->
        val bits = (prefix - index * 8).coerceIn(0, 8)
        // With prefix 20: byte 0 uses 8 bits (mask 0xff), byte 2 uses 4 bits (mask 0xf0), and byte
        // 3 uses 0 bits (mask 0).
        val mask = (0xff shl (8 - bits)).and(0xff)
        (address.address[index].toInt() xor peer[index].toInt()).and(mask) == 0
    } else false

    /**
     * Returns the line without LF or a trailing CR and accepts a bare LF. It throws on a timeout,
     * end of stream, a non-printable byte, or reaching `limit` characters.
     */
    private fun readLine(input: BufferedInputStream, deadline: Long, limit: Int): String = buildString {
        while (length < limit) {
            if (System.nanoTime() > deadline) throw SocketTimeoutException()
            val value = input.read()
            if (value < 0) throw IOException("Incomplete HTTP request")
            if (value == '\n'.code) return toString().removeSuffix("\r")
            if (value != '\r'.code && value !in 32..126) throw IOException("Invalid HTTP request")
            append(value.toChar())
        }
        throw IOException("HTTP header too long")
    }

    /**
     * The same header set goes on every status; the CSP limits the served page to inline script
     * and style, blob images and same-origin requests.
     */
    private fun respond(client: Socket, status: Int, reason: String, body: ByteArray = ByteArray(0)) {
        client.getOutputStream().run {
            write(("HTTP/1.1 $status $reason\r\nConnection: close\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${body.size}\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nX-Content-Type-Options: nosniff\r\nContent-Security-Policy: default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src blob:; connect-src 'self'; frame-ancestors 'none'\r\n\r\n").toByteArray())
            write(body)
        }
    }

    /**
     * Also ends the accept thread, and calling it again is harmless.
     */
    override fun close() {
        try { server.close() } catch (_: IOException) { }
    }

    private companion object {
        const val MAX_PHOTO_BYTES = 8 * 1024 * 1024
        val keys = setOf("up", "down", "left", "right", "ok", "back")
    }
}
