package com.calvovik.clippin.sync

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Wide-area sync transport: one WebSocket to the relay server per paired peer.
 *
 * Unless a room is given, both peers of a pairing derive the same relay room
 * from their shared session key. Every frame is encrypted end-to-end with
 * [sessionKey].
 *
 * The shared OkHttp client pings every 25 s; a dropped or failed link is
 * reconnected with exponential backoff.
 */
class RelayLink(
    relayBase: String,
    val peerId: String,
    val peerName: String,
    private val sessionKey: ByteArray,
    deviceId: String,
    room: String? = null,
) {
    /**
     * The room is the given one or the digest of the session key; the separator is "&" when
     * relayBase already carries a query string.
     */
    private val url: String = buildString {
        append(relayBase.trim().trimEnd('/'))
        append(if (relayBase.contains('?')) "&" else "?")
        append("room=").append(room ?: roomId(sessionKey)).append("&device=").append(deviceId)
    }

    var onMessage: ((SyncMessage, RelayLink) -> Unit)? = null
    var onStateChange: ((Boolean) -> Unit)? = null

    private var socket: WebSocket? = null

    @Volatile
    private var stopped = false

    /** Bumped on every (re)connect; callbacks from a superseded socket no-op. */
    @Volatile
    private var generation = 0

    /** Set while a reconnect is queued, so only one is pending at a time. */
    @Volatile
    private var reconnectPending = false

    @Volatile
    internal var scheduledReconnects = 0
        private set

    private var attempt = 0
    private val handler = Handler(Looper.getMainLooper())
    private val reconnectTask = Runnable { connect() }

    fun connect() {
        if (stopped) return
        // The generation bump and pending-flag reset share a lock with scheduleReconnect, so a
        // reconnect requested for the old socket is rejected after this.
        val gen = synchronized(this) {
            generation++
            reconnectPending = false
            generation
        }
        // The replaced socket's listener still holds the old generation, so anything it reports
        // after this cancel is ignored.
        runCatching { socket?.cancel() }
        socket = shared.newWebSocket(Request.Builder().url(url).build(), listener(gen))
    }

    fun stop() {
        synchronized(this) {
            stopped = true
            generation++
            reconnectPending = false
        }
        handler.removeCallbacks(reconnectTask)
        // An orderly 1000 shutdown sends the frames already queued first; cancel only drops the
        // socket when that close cannot begin.
        runCatching { if (socket?.close(1000, null) != true) socket?.cancel() }
        socket = null
        onStateChange?.invoke(false)
    }

    private fun isCurrent(gen: Int): Boolean = !stopped && gen == generation

    /** Encrypt and send. A failed send triggers a reconnect. */
    fun send(message: SyncMessage) {
        val frame = runCatching { SyncCrypto.seal(message, sessionKey) }.getOrNull() ?: return
        val sent = socket?.send(frame.toByteString()) == true
        // A send with no socket also lands here; the pending flag keeps repeated failures to a
        // single queued reconnect.
        if (!sent) scheduleReconnect(generation)
    }

    private fun listener(gen: Int) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!isCurrent(gen)) return
            // A successful open restarts the backoff from its shortest delay.
            attempt = 0
            Log.i(TAG, "relay connected for $peerName")
            onStateChange?.invoke(true)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Staleness check before the decrypt so a stale socket burns no
            // CPU on frames it can no longer deliver.
            if (!isCurrent(gen)) return
            val message = SyncCrypto.open(bytes.toByteArray(), sessionKey) ?: return
            onMessage?.invoke(message, this@RelayLink)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!isCurrent(gen)) return
            Log.w(TAG, "relay failure for $peerName: ${t.message}")
            onStateChange?.invoke(false)
            scheduleReconnect(gen)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (!isCurrent(gen)) return
            onStateChange?.invoke(false)
            scheduleReconnect(gen)
        }
    }

    internal fun scheduleReconnect(gen: Int) {
        val delay = synchronized(this) {
            if (stopped || gen != generation || reconnectPending) return
            reconnectPending = true
            // attempt stops at 6, so the shift stays small: delays run 2 s, 4 s, 8 s, 16 s, then
            // 32 s and 64 s clamp to 30 s.
            attempt = (attempt + 1).coerceAtMost(6)
            scheduledReconnects++
            (1000L shl attempt).coerceAtMost(30000L)
        }
        // Removing first leaves at most one reconnectTask queued on the main looper.
        handler.removeCallbacks(reconnectTask)
        handler.postDelayed(reconnectTask, delay)
    }

    companion object {
        private const val TAG = "ClipPinRelay"

        // One process-wide client for ping, pool, and dispatcher.
        private val shared: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .pingInterval(25, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }

        /** The relay room both peers of a pairing meet in, derived from the session key. */
        fun roomId(sessionKey: ByteArray): String =
            digest("clippin-room-v1", sessionKey)

        /** The room both halves of a pairing meet in, derived from its pairing key. */
        fun pairingRoomId(pairingKey: ByteArray): String =
            digest("clippin-pair-room-v1", pairingKey)

        private fun digest(tag: String, key: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(tag.toByteArray())
            digest.update(key)
            // The tag prefix keeps session and pairing rooms apart even for equal key bytes;
            // output is 64 lowercase hex characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
