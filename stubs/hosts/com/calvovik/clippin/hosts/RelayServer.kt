// Stand-in for the internet relay: a WebSocket server on 127.0.0.1 that passes each binary frame
// to the other open sockets of the same `room` (the query parameter a socket connects with).
// Its port is a setting (0 = any free port; the bound one is [getPort], the address [url]).
// The socket work is the served Java-WebSocket package's.
package com.calvovik.clippin.hosts

import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class RelayServer(port: Int = 0) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val started = CountDownLatch(1)
    @Volatile private var failure: Exception? = null

    val url: String get() = "ws://127.0.0.1:$port"

    init {
        isReuseAddr = true
        start()
        started.await(5, TimeUnit.SECONDS)
        failure?.let { throw it }
    }

    private fun room(conn: WebSocket): String? =
        URI(conn.resourceDescriptor ?: return null).rawQuery?.split('&')
            ?.firstOrNull { it.startsWith("room=") }?.substringAfter('=')

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val room = room(conn) ?: return
        broadcast(message, connections.filter { it !== conn && it.isOpen && room(it) == room })
    }

    override fun onStart() = started.countDown()

    override fun onError(conn: WebSocket?, ex: Exception) {
        // With no socket the server itself failed, most often because the port is taken.
        if (conn == null) { failure = ex; started.countDown() }
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onMessage(conn: WebSocket, message: String) {}
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
}
