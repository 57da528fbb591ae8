package com.calvovik.clippin.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Base64
import android.util.Log
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.PairedDevice
import com.calvovik.clippin.data.PinEntry
import com.calvovik.clippin.data.PinState
import com.calvovik.clippin.data.PinTombstone
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.quick.QuickAccess
import java.net.InetAddress
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ties the sync transport to the local clip store.
 *
 * Discovery: peers are found over mDNS as `_clippin._tcp`. Each advertises its stable id (`did`),
 * its display name (`dn`) and its platform (`pl`) in TXT records.
 *
 * Clips, pins and device rosters travel over LAN connections and, optionally, over relay links
 * encrypted with a per-pair key.
 */
class SyncManager(
    private val context: Context,
    internal val repo: ClipRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val nsd: NsdManager by lazy { context.getSystemService(Context.NSD_SERVICE) as NsdManager }
    private val prefs = Prefs.get(context)

    // Live connections keyed by peer id (or "pairing:<id>" while a pairing is in progress).
    private val connections = Collections.synchronizedMap(mutableMapOf<String, SyncConnection>())

    // Hashes of clips we have seen, newest last. Guards against the loop where the clip we copy
    // in response to a remote clip gets picked up by our own watcher and sent back out.
    private val recentHashes = Collections.synchronizedList(mutableListOf<String>())
    private val resolving = Collections.synchronizedSet(mutableSetOf<String>())
    private val resolveAttempts = Collections.synchronizedMap(mutableMapOf<String, Int>())
    private val connecting = Collections.synchronizedSet(mutableSetOf<String>())
    // Service name → our stable id, so a lost service can be matched.
    private val serviceNames = Collections.synchronizedMap(mutableMapOf<String, String>())

    private data class Discovered(
        val id: String,
        val name: String,
        val hosts: List<InetAddress>,
        val port: Int,
        val platform: String?,
    )
    // Discovered devices keyed by their advertised device id.
    private val discovered = Collections.synchronizedMap(mutableMapOf<String, Discovered>())
    // peerId → the relay link to that device.
    private val relayLinks = Collections.synchronizedMap(mutableMapOf<String, RelayLink>())
    // The relay link used while pairing, before the peer is known.
    private var pairingRelayLink: RelayLink? = null
    // peerId → the protocol version that peer announced in its hello. A peer that sends none
    // counts as protocol 1.
    private val peerProtocols = Collections.synchronizedMap(mutableMapOf<String, Int>())
    // Where to reach the Mac from a scanned QR code, so it can be connected to once paired.
    private var qrHosts: List<InetAddress> = emptyList()
    private var qrPort: Int = 0
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /** The pairing code to present to devices found from now on. */
    private var pairingCode: String? = null

    /** A received clip, routed back to the UI / clipboard. */
    var onRemoteClip: ((String, String) -> Unit)? = null

    /**
     * Look for peers, bring up relay links and keep connections alive. Does nothing if already
     * started.
     */
    fun start() {
        if (discoveryListener != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) = note("Looking for devices")
            override fun onServiceFound(info: NsdServiceInfo) = resolve(info)
            override fun onServiceLost(info: NsdServiceInfo) {
                // Drop from the pairable list, but not from peers.
                resolving.remove(info.serviceName)
                serviceNames.remove(info.serviceName)?.let {
                    discovered.remove(it)
                    repo.discoveredDevices.value = discovered.values.map { d -> d.name }
                }
            }
            override fun onStartDiscoveryFailed(regType: String, code: Int) {
                note("Discovery failed ($code)")
            }
            override fun onStopDiscoveryFailed(regType: String, code: Int) {}
            override fun onDiscoveryStopped(regType: String) {}
        }
        discoveryListener = listener
        try {
            nsd.discoverServices(SyncProtocol.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (t: Throwable) {
            note("Discovery failed: ${t.message}")
        }

        startRelayLinks()

        // Push our saved items when they change, so the other device holds the same pins.
        repo.onPinsChanged = { broadcastPins() }

        // Ping live connections every 25 seconds to keep them open.
        scope.launch {
            while (true) {
                delay(25_000)
                synchronized(connections) {
                    for (conn in connections.values) conn.send(SyncMessage.ping())
                }
            }
        }

        // Periodically reconnect to enabled peers we are not connected to and have an address for.
        scope.launch {
            while (true) {
                delay(RECONNECT_EVERY_MS)
                reconnectMissing()
            }
        }
    }

    fun stop() {
        repo.onPinsChanged = null
        // Ends the ping and reconnect loops and what else still runs; start() launches the loops again.
        scope.coroutineContext.cancelChildren()
        discoveryListener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discoveryListener = null
        synchronized(connections) {
            for (c in connections.values) c.close()
            connections.clear()
        }
        repo.connectedPeerIds.value = emptySet()
        discovered.clear()
        repo.discoveredDevices.value = emptyList()
        stopRelayLinks()
        pairingRelayLink?.stop()
        pairingRelayLink = null
    }

    // MARK: Pairing

    /**
     * Adopt the peer described by a pair message, over the LAN or the relay. Returns null when
     * the message lacks the peer's id, name or key. [answer] runs once the peer is taken, while
     * the pairing relay link is still open.
     */
    internal fun acceptPair(msg: SyncMessage, answer: () -> Unit = {}): PairedDevice? {
        val id = msg.deviceId ?: return null
        val name = msg.deviceName ?: return null
        val key = msg.deviceKey ?: return null
        val peer = PairedDevice(
            id = id,
            name = name,
            keyBase64 = key,
            lastSeen = System.currentTimeMillis() / 1000.0,
            platform = "macos",
        )
        repo.upsertPeer(peer)
        pairingCode = null
        note("Paired with $name")
        answer()
        // The pairing room is no longer needed.
        pairingRelayLink?.stop()
        pairingRelayLink = null
        // Bring the new peer's relay link up.
        startRelayLinks()
        broadcastRosterOverLan()
        return peer
    }

    fun beginPairingViaRelay(code: String) {
        if (!repo.relayEnabled || repo.relayUrl.isBlank()) return
        scope.launch {
            val pairKey = SyncCrypto.pairingKey(code)
            pairingCode = code
            pairingRelayLink?.stop()
            val link = RelayLink(
                repo.relayUrl,
                "pairing",
                "pairing",
                pairKey,
                repo.deviceId,
                RelayLink.pairingRoomId(pairKey),
            )
            link.onMessage = { msg, l ->
                if (msg.type == "pair") {
                    acceptPair(msg) { l.send(SyncMessage.pair(repo.deviceId, repo.deviceName, repo.deviceKey)) }
                }
            }
            pairingRelayLink = link
            link.connect()
            note("Pairing over the relay…")
            // Give the peer a beat to join the room before signalling.
            delay(1200)
            link.send(SyncMessage.pair(repo.deviceId, repo.deviceName, repo.deviceKey))
        }
    }

    // MARK: Relay sync

    fun startRelayLinks() {
        stopRelayLinks()
        if (!repo.relayEnabled || repo.relayUrl.isBlank()) return
        // One link per enabled peer, encrypted with the key shared with that peer.
        for (peer in repo.peers.value.filter { it.enabled }) {
            val key = SyncCrypto.sharedKey(repo.deviceKey, peer.key)
            val link = RelayLink(
                repo.relayUrl,
                peer.id,
                peer.name,
                key,
                repo.deviceId,
            )
            link.onMessage = { msg, l -> handleRelay(msg, l) }
            link.onStateChange = { up ->
                repo.relayConnectedPeerIds.value =
                    if (up) repo.relayConnectedPeerIds.value + peer.id
                    else repo.relayConnectedPeerIds.value - peer.id

                if (up) {
                    // On every (re)connect, share our other devices (if any) and our pins.
                    rosterEntries(peer.id).takeIf { it.isNotEmpty() }
                        ?.let { link.send(SyncMessage.devices(it)) }
                    pinsMessage()?.let { link.send(it) }
                }
            }
            relayLinks[peer.id] = link
            link.connect()
        }
        if (relayLinks.isNotEmpty()) {
            note("Relay enabled for ${relayLinks.size} device(s)")
        }
    }

    fun stopRelayLinks() {
        synchronized(relayLinks) {
            for (l in relayLinks.values) l.stop()
            relayLinks.clear()
        }
        repo.relayConnectedPeerIds.value = emptySet()
    }

    private fun handleRelay(msg: SyncMessage, peerLink: RelayLink) {
        when (msg.type) {
            "clip" -> {
                val text = msg.text ?: return
                val hash = msg.hash ?: SyncCrypto.hash(text)
                if (hash in recentHashes) return
                remember(hash)
                onRemoteClip?.invoke(
                    text,
                    msg.originName ?: peerLink.peerName,
                )
            }
            "devices" -> mergeRoster(msg.devices, peerLink.peerName)
            "pins" -> handlePins(msg, peerLink.peerId)
        }
    }

    // MARK: Discovery

    private fun resolve(info: NsdServiceInfo) {
        // Android won't resolve the same service twice at once; without this guard a chatty
        // network produces a wall of ALREADY_ACTIVE failures.
        if (!resolving.add(info.serviceName)) return
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                resolving.remove(info.serviceName)
                // Retry a few times before giving up until the service is found again.
                val tries = (resolveAttempts[info.serviceName] ?: 0) + 1
                resolveAttempts[info.serviceName] = tries
                if (tries <= RESOLVE_RETRIES) {
                    // Linear backoff — two seconds, four, six, eight, ten.
                    scope.launch {
                        delay(2_000L * tries)
                        resolve(info)
                    }
                } else {
                    note("Could not resolve ${info.serviceName} ($code)")
                }
            }

            override fun onServiceResolved(resolved: NsdServiceInfo) {
                resolving.remove(resolved.serviceName)
                resolveAttempts.remove(resolved.serviceName)
                val attrs = resolved.attributes
                // Our stable id and display name travel as TXT records; without an id the
                // service is ignored.
                val deviceId = attrs["did"]?.let { String(it, Charsets.UTF_8) } ?: return
                val deviceName = attrs["dn"]?.let { String(it, Charsets.UTF_8) }
                    ?: resolved.serviceName
                // The platform travels as a TXT record too.
                val platform = attrs["pl"]?.let { String(it, Charsets.UTF_8) }

                // Our own service comes back to us like any other.
                if (deviceId == repo.deviceId) return

                // API 34+ can report several addresses; older versions only one host.
                val hosts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    resolved.hostAddresses.ifEmpty { listOfNotNull(resolved.host) }
                } else {
                    listOfNotNull(resolved.host)
                }
                if (hosts.isEmpty()) return
                val port = resolved.port

                // Remember every device we can reach, paired or not, so more of them can be
                // paired later.
                discovered[deviceId] = Discovered(deviceId, deviceName, hosts, port, platform)
                serviceNames[resolved.serviceName] = deviceId
                repo.discoveredDevices.value = discovered.values.map { it.name }

                val existing = repo.peers.value.firstOrNull { it.id == deviceId }
                if (existing != null) {
                    connect(existing, hosts, port)
                } else if (pairingCode != null) {
                    attemptPairing(deviceId, deviceName, platform, hosts, port)
                } else {
                    note("Found $deviceName — enter its pairing code to connect")
                }
            }
        })
    }

    /** Reconnect to paired peers we are not connected to and can present an address for. */
    private fun reconnectMissing() {
        if (!repo.syncEnabled) return
        for (peer in repo.peers.value.filter { it.enabled }) {
            if (connections.containsKey(peer.id)) continue
            val d = discovered[peer.id] ?: continue // only peers we have actually seen
            connect(peer, d.hosts, d.port)
        }
    }

    private fun connect(peer: PairedDevice, hosts: List<InetAddress>, port: Int) {
        if (!peer.enabled) return
        // Already have a live session, or a dial in flight — nothing to do.
        if (connections.containsKey(peer.id)) return
        if (!connecting.add(peer.id)) return // a dial to this peer is already in flight
        scope.launch {
            try {
                // Re-check: a racing caller may have wired a session while we were being scheduled.
                if (connections.containsKey(peer.id)) return@launch

                val encKey = SyncCrypto.sharedKey(repo.deviceKey, peer.key)
                val keys: List<Pair<String?, ByteArray>> = listOf(peer.id to encKey)
                val conn = SyncConnection.connect(hosts, port, keys, scope)
                if (conn == null) {
                    note(
                        "Could not reach ${peer.name} on " +
                            hosts.joinToString { it.hostAddress ?: "?" } + ":$port",
                    )
                    return@launch
                }
                // Bind and wire the session before starting the reader, so no message is
                // dispatched before onMessage is attached.
                conn.bind(peer.id, peer.name, encKey, pairing = false)
                wire(conn, peer.id)
                conn.start()
                conn.send(SyncMessage.hello(repo.deviceId, repo.deviceName))
                repo.connectedPeerIds.value = repo.connectedPeerIds.value + peer.id
                repo.touchPeer(peer.id)
                note("Connected to ${peer.name}")
            } finally {
                connecting.remove(peer.id)
            }
        }
    }

    /** Try to pair with one reachable device using the current pairing code. */
    internal fun attemptPairing(deviceId: String, name: String, platform: String?, hosts: List<InetAddress>, port: Int) {
        val code = pairingCode ?: return
        scope.launch {
            val key = SyncCrypto.pairingKey(code)
            // Stored under "pairing:<deviceId>" so this can never replace a real peer's connection
            // entry; the real id is adopted inside pair handling.
            val conn = SyncConnection.connect(hosts, port, listOf(null to key), scope)
            if (conn == null) {
                note("Could not reach $name on any of ${hosts.joinToString { it.hostAddress ?: "?" }} port $port")
                return@launch
            }
            conn.bind(deviceId, name, key, pairing = true)
            wire(conn, "pairing:$deviceId")
            conn.start()
            conn.send(SyncMessage.pair(repo.deviceId, repo.deviceName, repo.deviceKey), key)
            note("Sent pairing request to $name — waiting for reply")
        }
    }

    internal fun wire(conn: SyncConnection, key: String) {
        connections[key] = conn
        conn.onMessage = { msg, c -> handle(msg, c) }
        conn.onUndecryptable = {
            note("The Mac rejected our encryption — wrong pairing code, or its code expired")
        }
        conn.onClose = {
            connections.remove(key)
            conn.peerId?.let { repo.connectedPeerIds.value = repo.connectedPeerIds.value - it }
        }
    }

    private fun handle(msg: SyncMessage, conn: SyncConnection) {
        when (msg.type) {
            "clip" -> {
                val text = msg.text ?: return
                val hash = msg.hash ?: SyncCrypto.hash(text)
                if (hash in recentHashes) {
                    msg.id?.let { conn.send(SyncMessage.ack(it)) }
                    return
                }
                remember(hash)
                // Confirm receipt to the sender.
                msg.id?.let { conn.send(SyncMessage.ack(it)) }
                onRemoteClip?.invoke(text, msg.originName ?: conn.peerName ?: "a device")
            }
            "pair" -> {
                // Only a connection opened for pairing may introduce a new peer.
                if (!conn.isPairing) return
                val peer = acceptPair(msg) ?: return
                conn.close()
                connections.remove("pairing:${peer.id}")
                // Keep the QR's addresses as the device's, so it is reconnected like an mDNS-found one.
                if (qrHosts.isNotEmpty()) discovered.putIfAbsent(peer.id, Discovered(peer.id, peer.name, qrHosts, qrPort, peer.platform))
                // Connect straight away with the keys we just exchanged.
                val d = discovered[peer.id]
                if (d != null) {
                    connect(peer, d.hosts, d.port)
                }
            }
            "pins" -> handlePins(msg, conn.peerId)
            "hello" -> {
                msg.deviceId?.let {
                    repo.connectedPeerIds.value = repo.connectedPeerIds.value + it
                    repo.touchPeer(it)
                    peerProtocols[it] = msg.proto ?: 1

                    // Protocol 2 and later take the device roster.
                    if ((msg.proto ?: 1) >= 2) {
                        rosterEntries(it).takeIf { list -> list.isNotEmpty() }
                            ?.let { list -> conn.send(SyncMessage.devices(list)) }
                    }

                    // Protocol 3 and later take pins; bring the device up to date with what we hold.
                    if ((msg.proto ?: 1) >= 3) {
                        pinsMessage()?.let { conn.send(it) }
                    }
                }
            }
            // Their directory, onto ours.
            "devices" -> mergeRoster(msg.devices, conn.peerName)
        }
    }

    // MARK: Sending

    /** Called whenever this device copies something. */
    fun broadcast(text: String) {
        // Sending needs both sync and the send toggle on.
        if (!repo.syncEnabled || !prefs.syncSend.value) return
        val hash = SyncCrypto.hash(text)
        // The clip we last wrote or sent, so the devices hold it already; an older one is a new copy.
        if (synchronized(recentHashes) { recentHashes.lastOrNull() } == hash) return
        remember(hash)

        val msg = SyncMessage.clip(
            text,
            repo.deviceId,
            repo.deviceName,
        )
        var lanSent = 0
        var relaySent = 0
        synchronized(connections) {
            for (c in connections.values) {
                if (c.isPairing) continue
                c.send(msg)
                lanSent++
            }
        }
        synchronized(relayLinks) {
            for (l in relayLinks.values) {
                l.send(msg)
                relaySent++
            }
        }
        Log.i(TAG, "sent clip over $lanSent LAN + $relaySent relay link(s)")
        // Say so when nothing got it, so the clip doesn't silently go nowhere.
        if (lanSent == 0 && relaySent == 0) {
            note("Clip saved, but no device was connected to send it to")
        }
    }

    /** Record a hash so a copy we are about to make counts as remote, not local. */
    fun suppress(text: String) = remember(SyncCrypto.hash(text))

    private fun remember(hash: String) {
        recentHashes.add(hash)
        while (recentHashes.size > RECENT_HASH_LIMIT) recentHashes.removeAt(0)
    }

    // MARK: Pins

    /** Current pins, or null if sync is off or there is nothing to send. */
    private fun pinsMessage(): SyncMessage? {
        if (!repo.syncEnabled || !prefs.syncSend.value) return null
        val state = repo.pinState(MAX_PIN_TEXT_LENGTH)
        if (state.pins.isEmpty() && state.unpinned.isEmpty()) return null
        return SyncMessage.pins(
            state.pins.map { SyncPinPayload(it.text, it.pinnedAt) },
            state.unpinned.map { SyncUnpinPayload(it.hash, it.at) },
        )
    }

    /** Send our full pin set to every connected device except [excluding]. */
    fun broadcastPins(excluding: String? = null) {
        val msg = pinsMessage() ?: return
        synchronized(connections) {
            for (c in connections.values) {
                if (c.isPairing) continue
                val peerId = c.peerId ?: continue
                if (peerId == excluding) continue
                // Peers below protocol 3 don't take pins.
                if ((peerProtocols[peerId] ?: 1) < 3) continue
                c.send(msg)
            }
        }
        synchronized(relayLinks) {
            for ((peerId, l) in relayLinks) {
                if (peerId != excluding) l.send(msg)
            }
        }
    }

    private fun handlePins(msg: SyncMessage, fromPeerId: String?) {
        if (!prefs.syncReceive.value) return
        val incoming = PinState(
            pins = (msg.pins ?: emptyList()).map { PinEntry(it.text, it.pinnedAt) },
            unpinned = (msg.unpinned ?: emptyList()).map { PinTombstone(it.hash, it.at) },
        )
        if (incoming.pins.isEmpty() && incoming.unpinned.isEmpty()) return
        val changed = repo.mergePins(incoming)
        if (changed) {
            Log.i(TAG, "pins merged from ${fromPeerId ?: "a device"}: ${repo.pinned.value.size} pinned now")
            // Refresh quick-access entries with the merged pins.
            QuickAccess.refresh(context)
            // Pass the merged set on to everyone but the sender.
            broadcastPins(fromPeerId)
        }
    }

    /** Pair with the Mac whose QR we just scanned, dialling the addresses it contained. */
    fun beginPairingFromQR(code: String, hosts: List<String>, port: Int) {
        scope.launch {
            val addresses = hosts.mapNotNull { runCatching { InetAddress.getByName(it.trim()) }.getOrNull() }
            if (addresses.isEmpty() || port <= 0) {
                note("That QR code didn't contain a usable address")
                return@launch
            }
            pairingCode = code
            // Remember it: a QR-paired Mac must be as reconnectable as an mDNS-found one.
            qrHosts = addresses
            qrPort = port
            note("Pairing via QR with ${addresses.joinToString { it.hostAddress ?: "?" }}:$port")
            // Dial the address from the QR directly; it does not have to appear in mDNS.
            attemptPairing("qr", "your Mac", "macos", addresses, port)
        }
    }

    fun beginPairing(code: String) {
        pairingCode = code
        // Try every reachable device that is not already paired.
        val candidates = synchronized(discovered) {
            discovered.values.filter { d -> repo.peers.value.none { it.id == d.id } }
        }
        if (candidates.isEmpty()) {
            note("No ClipPin Macs found on this network yet — is sync on over there?")
            return
        }
        note("Pairing with ${candidates.joinToString { it.name }}…")
        for (c in candidates) {
            attemptPairing(c.id, c.name, c.platform, c.hosts, c.port)
        }
    }

    fun unpair(id: String) {
        connections.remove(id)?.close()
        relayLinks.remove(id)?.stop()
        repo.removePeer(id)
        repo.connectedPeerIds.value = repo.connectedPeerIds.value - id
    }

    /**
     * Enable or disable one device without forgetting it. Disabling closes its LAN connection
     * and relay link.
     */
    fun setEnabled(id: String, enabled: Boolean) {
        repo.setPeerEnabled(id, enabled)
        if (enabled) {
            startRelayLinks()
            // Reach a device that is already advertising rather than waiting for the next
            // reconnect pass.
            discovered[id]?.let { d ->
                repo.peers.value.firstOrNull { it.id == id }?.let { connect(it, d.hosts, d.port) }
            }
            return
        }

        connections.remove(id)?.close()
        repo.connectedPeerIds.value = repo.connectedPeerIds.value - id
        relayLinks.remove(id)?.stop()
        repo.relayConnectedPeerIds.value = repo.relayConnectedPeerIds.value - id
    }

    /** Wire form of every paired device except `excludingPeerId`. */
    private fun rosterEntries(excludingPeerId: String): List<SyncDevicePayload> =
        repo.peers.value.filter { it.id != excludingPeerId }.map {
            SyncDevicePayload(
                id = it.id, name = it.name, key = it.keyBase64,
                platform = it.platform, lastSeen = it.lastSeen,
            )
        }

    /** Send what we know of other devices over every LAN connection that takes it. */
    private fun broadcastRosterOverLan() {
        synchronized(connections) {
            for (c in connections.values) {
                if (c.isPairing) continue
                val peerId = c.peerId ?: continue
                if ((peerProtocols[peerId] ?: 1) < 2) continue
                rosterEntries(peerId).takeIf { it.isNotEmpty() }
                    ?.let { c.send(SyncMessage.devices(it)) }
            }
        }
    }

    /**
     * Take in devices a peer described: update known ones, persist new ones with a decodable key,
     * and bring up their links on the LAN as well as via the relay.
     */
    private fun mergeRoster(entries: List<SyncDevicePayload>?, via: String?) {
        if (entries.isNullOrEmpty()) return
        val added = mutableListOf<String>()
        for (e in entries) {
            if (e.id == repo.deviceId) continue
            runCatching { Base64.decode(e.key, Base64.NO_WRAP) }.getOrNull() ?: continue
            val existing = repo.peers.value.firstOrNull { it.id == e.id }
            if (existing != null) {
                val updatedPlatform = e.platform ?: existing.platform
                if (existing.name != e.name ||
                    updatedPlatform != existing.platform
                ) {
                    repo.upsertPeer(
                        existing.copy(
                            name = e.name,
                            platform = updatedPlatform,
                        ),
                    )
                }
                continue
            }
            repo.upsertPeer(
                PairedDevice(
                    id = e.id, name = e.name, keyBase64 = e.key,
                    lastSeen = e.lastSeen, platform = e.platform,
                ),
            )
            added.add(e.name)
        }
        if (added.isEmpty()) return
        note("Added ${added.joinToString()} — synced from ${via ?: "a paired device"}")

        // Bring up relay links, including the newcomers'.
        startRelayLinks()
        // And the LAN, for any newcomer we can already present an address for.
        synchronized(discovered) { discovered.values.toList() }.forEach { d ->
            repo.peers.value.firstOrNull { it.id == d.id }?.let { connect(it, d.hosts, d.port) }
        }
        // And tell LAN peers about the newcomers.
        broadcastRosterOverLan()
    }

    private fun note(msg: String) {
        Log.i(TAG, msg)
        repo.lastEvent.value = msg
    }

    companion object {
        private const val TAG = "ClipPinSync"

        /** Longest pin text taken into a pins message. */
        private const val MAX_PIN_TEXT_LENGTH = 100_000
        private const val RECENT_HASH_LIMIT = 200

        // How often to retry reaching a paired peer we are not connected to.
        private const val RECONNECT_EVERY_MS = 15_000L

        // Attempts at resolving a discovered service before giving up until rediscovery.
        private const val RESOLVE_RETRIES = 5
    }
}
