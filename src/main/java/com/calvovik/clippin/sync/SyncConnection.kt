package com.calvovik.clippin.sync

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One encrypted, length-prefixed TCP connection to a peer.
 *
 * The decryption key may be unknown until the first frame arrives — the
 * acceptor then tries each candidate key against it.
 */
class SyncConnection(
    private val socket: Socket,
    private var candidateKeys: List<Pair<String?, ByteArray>>,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val TAG = "ClipPinSync"

        /** Longest to sit in read() with nothing arriving before the socket times out. */
        private const val READ_TIMEOUT_MS = 90_000

        /**
         * Tries each of [addresses] on [port] in turn. Returns the first
         * connected instance or null.
         */
        fun connect(
            addresses: List<InetAddress>,
            port: Int,
            candidateKeys: List<Pair<String?, ByteArray>>,
            scope: CoroutineScope,
        ): SyncConnection? {
            for (address in addresses) {
                try {
                    val s = Socket()
                    // Each address gets at most 2 s to connect before the next is tried; an empty
                    // list or all failures returns null.
                    s.connect(InetSocketAddress(address, port), 2000)
                    s.tcpNoDelay = true
                    s.keepAlive = true
                    // A read idle for 90 s throws, which ends the read loop and closes the
                    // connection.
                    s.soTimeout = READ_TIMEOUT_MS
                    Log.i(TAG, "connected via $address:$port")
                    return SyncConnection(s, candidateKeys, scope)
                } catch (e: Exception) {
                    // A failing address moves on to the next one.
                    Log.w(TAG, "connect to $address:$port failed: ${e.message}")
                }
            }
            return null
        }
    }

    private val input = DataInputStream(socket.getInputStream().buffered(8192))
    private val output = DataOutputStream(socket.getOutputStream().buffered(8192))

    /** Set once the peer is known: its id plus the key that decrypted it. */
    var peerId: String? = null
        private set
    var peerName: String? = null
        private set
    /** True when that key was a pairing key rather than a session key. */
    var isPairing = false
        private set
    /**
     * With exactly one candidate the key is bound up front, so handle never tries keys.
     */
    private var boundKey: ByteArray? = candidateKeys.singleOrNull()?.second

    private val closed = AtomicBoolean(false)

    var onMessage: ((SyncMessage, SyncConnection) -> Unit)? = null
    var onClose: ((SyncConnection) -> Unit)? = null

    /** Called when a frame arrives that no candidate key can open. */
    var onUndecryptable: (() -> Unit)? = null

    fun bind(peerId: String?, name: String?, key: ByteArray, pairing: Boolean) {
        this.peerId = peerId
        this.peerName = name
        this.boundKey = key
        this.isPairing = pairing
    }

    fun start() {
        scope.launch(Dispatchers.IO) {
            try {
                while (!closed.get()) {
                    val len = input.readInt()
                    // A length of zero, negative, or over MAX_FRAME_BYTES (1 MiB) ends the loop
                    // instead of allocating the buffer.
                    if (len <= 0 || len > SyncProtocol.MAX_FRAME_BYTES) break
                    val frame = ByteArray(len).also { input.readFully(it) }
                    handle(frame)
                }
            } catch (_: Exception) {
                // Peer went away or the connection broke; close below.
            } finally {
                close()
            }
        }
    }

    fun send(message: SyncMessage, key: ByteArray? = null) {
        // The caller's key when given, captured now so a later rebind does not affect this send.
        val k = key ?: boundKey ?: return
        scope.launch(Dispatchers.IO) {
            try {
                val frame = SyncCrypto.seal(message, k)
                // Locking on output keeps each length prefix next to its own frame when sends from
                // several coroutines overlap.
                synchronized(output) {
                    output.writeInt(frame.size)
                    output.write(frame)
                    output.flush()
                }
            } catch (e: Exception) {
                Log.w(TAG, "send failed: ${e.message}")
                close()
            }
        }
    }

    private fun handle(frame: ByteArray) {
        val key = boundKey
        if (key != null) {
            // Once bound, a frame the key cannot open closes the connection; other candidates are
            // not retried.
            val message = SyncCrypto.open(frame, key) ?: run { close(); return }
            onMessage?.invoke(message, this)
            return
        }
        // No key bound yet: try each candidate key; a null peer id marks a pairing key.
        for ((peer, k) in candidateKeys) {
            // Candidates are tried in list order and the first that opens the frame is kept for
            // all later frames.
            val message = SyncCrypto.open(frame, k) ?: continue
            boundKey = k
            // For a pairing key the peer id comes from the decrypted message itself.
            peerId = peer ?: message.deviceId
            isPairing = peer == null
            onMessage?.invoke(message, this)
            return
        }
        // Logged because this closes the connection.
        Log.w(TAG, "could not decrypt a ${frame.size}-byte frame with any of ${candidateKeys.size} key(s)")
        onUndecryptable?.invoke()
        close()
    }

    fun close() {
        // Only the first caller gets past this, so onClose fires once even when the reader and a
        // sender both fail.
        if (!closed.compareAndSet(false, true)) return
        runCatching { socket.close() }
        onClose?.invoke(this)
    }
}
