// Stand-in for the user's other device, the desktop peer the phone pairs with. It listens for the
// phone over TCP on 127.0.0.1 (its port is a setting: 0 = any free port, the bound one is [port]),
// takes a pairing under the code it was given ([offer]), answers `pair` with its own id, name and
// key, then serves the session: hello, its device roster, pins, clips with acks, pings. Given a
// relay URL it does the same through the relay: pairing by code ([pairViaRelay]) and one relay
// link a paired device. It speaks through the app's own SyncConnection, RelayLink, SyncCrypto
// and SyncMessage, as the phone does.
package com.calvovik.clippin.hosts

import com.calvovik.clippin.sync.RelayLink
import com.calvovik.clippin.sync.SyncConnection
import com.calvovik.clippin.sync.SyncCrypto
import com.calvovik.clippin.sync.SyncDevicePayload
import com.calvovik.clippin.sync.SyncMessage
import com.calvovik.clippin.sync.SyncPinPayload
import com.calvovik.clippin.sync.SyncUnpinPayload
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class DesktopPeer(port: Int = 0, private val relayUrl: String? = null, val name: String = "Desk") {
    val id: String = UUID.randomUUID().toString().uppercase()
    val key: ByteArray = SyncCrypto.randomKey()
    private val server = ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var pairingKey: ByteArray? = null
    @Volatile private var pairingLink: RelayLink? = null

    /** The devices this one is paired with or has heard of, by id. */
    val devices = ConcurrentHashMap<String, SyncDevicePayload>()
    /** Live LAN sessions, by the other device's id. */
    val sessions: MutableMap<String, SyncConnection> = ConcurrentHashMap()
    private val relayLinks = ConcurrentHashMap<String, RelayLink>()
    /** Ids of the devices whose relay link is open ("pairing" for the pairing room). */
    val relayUp: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Texts of the clips received, and the ids of this device's clips that were acked. */
    val clips = CopyOnWriteArrayList<String>()
    val acked = CopyOnWriteArrayList<String>()
    private val seen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Pinned texts → when pinned, and unpin tombstones: text hash → when unpinned. */
    val pins = ConcurrentHashMap<String, Double>()
    private val unpinned = ConcurrentHashMap<String, Double>()

    init {
        thread(isDaemon = true, name = "desktop-peer") {
            while (!server.isClosed) runCatching { accept(server.accept()) }
        }
    }

    /** Take the next pairing under [code], as typed or as shown. */
    fun offer(code: String) { pairingKey = SyncCrypto.pairingKey(code) }

    /**
     * Join the relay's pairing room of [code] and say `pair` once in; the first `pair` heard there
     * is answered, and the room is left.
     */
    fun pairViaRelay(code: String) {
        val k = SyncCrypto.pairingKey(code)
        val pair = SyncMessage.pair(id, name, key)
        pairingLink = RelayLink(relayUrl!!, "pairing", "pairing", k, id, RelayLink.pairingRoomId(k)).apply {
            onMessage = { msg, l -> if (msg.type == "pair" && adopt(msg)) { l.send(pair); l.stop() } }
            watch(this) { send(pair) }
            connect()
        }
    }

    /** Copy [text] here: it goes to every session and relay link. Returns the clip's id. */
    fun sendClip(text: String): String = SyncMessage.clip(text, id, name).also { send(it) }.id!!

    fun pin(text: String) {
        pins[text] = System.currentTimeMillis() / 1000.0
        unpinned.remove(SyncCrypto.hash(text))
        send(pinsMessage()!!)
    }

    fun close() {
        runCatching { server.close() }
        sessions.values.forEach { it.close() }
        (relayLinks.values + listOfNotNull(pairingLink)).forEach { it.stop() }
        scope.cancel()
    }

    private fun accept(socket: Socket) {
        // Each paired device's session key, and the pairing key while a pairing is offered.
        val keys = devices.values.map { it.id to sessionKey(it) } + listOfNotNull(pairingKey?.let { null to it })
        val conn = SyncConnection(socket, keys, scope)
        keys.singleOrNull()?.let { (peer, k) -> conn.bind(peer, null, k, pairing = peer == null) }
        conn.onMessage = { msg, c ->
            if (c.isPairing) {
                if (msg.type == "pair" && adopt(msg)) c.send(SyncMessage.pair(id, name, key))
            } else {
                if (msg.type == "hello") c.peerId?.let { sessions[it] = c }
                serve(msg, c.peerId) { c.send(it) }
            }
        }
        conn.onClose = { c -> c.peerId?.let { sessions.remove(it, c) } }
        conn.start()
    }

    private fun adopt(msg: SyncMessage): Boolean {
        val device = SyncDevicePayload(
            msg.deviceId ?: return false, msg.deviceName ?: return false, msg.deviceKey ?: return false, "android",
        )
        devices[device.id] = device
        pairingKey = null // a code pairs once
        relayUrl?.let { link(it, device) }
        return true
    }

    private fun serve(msg: SyncMessage, from: String?, reply: (SyncMessage) -> Unit) {
        when (msg.type) {
            "hello" -> {
                reply(SyncMessage.hello(id, name))
                devices.values.filter { it.id != from }.takeIf { it.isNotEmpty() }?.let { reply(SyncMessage.devices(it)) }
                pinsMessage()?.let(reply)
            }
            "clip" -> {
                val text = msg.text ?: return
                // The same clip may come over the LAN and the relay.
                if (seen.add(msg.id ?: text)) clips += text
                msg.id?.let { reply(SyncMessage.ack(it)) }
            }
            "ack" -> msg.id?.let { acked += it }
            "pins" -> merge(msg)
            "devices" -> msg.devices?.filter { it.id != id }?.forEach { devices.putIfAbsent(it.id, it) }
            // "ping" only keeps the link open.
        }
    }

    /** Newer stamps win; an unpin wins a tie with a pin. */
    private fun merge(msg: SyncMessage) {
        msg.unpinned?.forEach { t ->
            if (t.at > (unpinned[t.hash] ?: Double.NEGATIVE_INFINITY)) unpinned[t.hash] = t.at
            pins.entries.removeIf { SyncCrypto.hash(it.key) == t.hash && it.value <= t.at }
        }
        msg.pins?.forEach { p ->
            val unpinnedAt = unpinned[SyncCrypto.hash(p.text)] ?: Double.NEGATIVE_INFINITY
            if (p.pinnedAt > unpinnedAt && p.pinnedAt > (pins[p.text] ?: Double.NEGATIVE_INFINITY)) pins[p.text] = p.pinnedAt
        }
    }

    private fun pinsMessage(): SyncMessage? =
        if (pins.isEmpty() && unpinned.isEmpty()) null
        else SyncMessage.pins(pins.map { SyncPinPayload(it.key, it.value) }, unpinned.map { SyncUnpinPayload(it.key, it.value) })

    private fun send(msg: SyncMessage) {
        sessions.values.forEach { it.send(msg) }
        relayLinks.values.forEach { it.send(msg) }
    }

    private fun link(url: String, device: SyncDevicePayload) {
        val l = RelayLink(url, device.id, device.name, sessionKey(device), id)
        l.onMessage = { msg, link -> serve(msg, device.id) { link.send(it) } }
        watch(l)
        relayLinks.put(device.id, l)?.stop()
        l.connect()
    }

    private fun watch(l: RelayLink, onUp: () -> Unit = {}) {
        l.onStateChange = { up -> if (up) { relayUp += l.peerId; onUp() } else relayUp -= l.peerId }
    }

    private fun sessionKey(d: SyncDevicePayload) = SyncCrypto.sharedKey(key, Base64.getDecoder().decode(d.key))
}
