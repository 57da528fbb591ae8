package com.calvovik.clippin.data

import android.content.Context
import android.os.Build
import android.util.Base64
import com.calvovik.clippin.sync.SyncCrypto
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Clipboard state for this device: pinned clips, history, unpin tombstones
 * and paired devices, persisted in shared preferences.
 * - History clips are capped by the history limit setting.
 * - The pinned list is capped by the pin limit setting.
 */
class ClipRepository private constructor(context: Context) {

    companion object {
        private const val PREFS = "clippin"
        private const val KEY_CLIPS = "clips"
        private const val KEY_SYNC_ENABLED = "syncEnabled"
        private const val KEY_PEERS = "peers"
        private const val KEY_DEVICE_ID = "deviceId"
        private const val KEY_DEVICE_KEY = "deviceKey"
        private const val KEY_DEVICE_NAME = "deviceName"
        private const val KEY_RELAY_URL = "relayUrl"
        private const val KEY_RELAY_ENABLED = "relayEnabled"

        @Volatile private var instance: ClipRepository? = null

        fun get(context: Context): ClipRepository =
            instance ?: synchronized(this) {
                // The application context is kept so the singleton never holds an Activity; the
                // second null check stops two threads creating two instances.
                instance ?: ClipRepository(context.applicationContext).also { instance = it }
            }
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val settings = Prefs.get(context)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _pinned = MutableStateFlow<List<Clip>>(emptyList())
    val pinned: StateFlow<List<Clip>> = _pinned

    private val _history = MutableStateFlow<List<Clip>>(emptyList())
    val history: StateFlow<List<Clip>> = _history

    private val _peers = MutableStateFlow<List<PairedDevice>>(emptyList())
    val peers: StateFlow<List<PairedDevice>> = _peers
    /** Pin tombstones (clip hash → unpin time). */
    private var unpinned: Map<String, Double> = emptyMap()
    /** Peers with a live connection right now. */
    val connectedPeerIds = MutableStateFlow<Set<String>>(emptySet())
    /** User-facing sync event message. */
    val lastEvent = MutableStateFlow<String?>(null)
    /** Discovered devices. */
    val discoveredDevices = MutableStateFlow<List<String>>(emptyList())
    /** Peers currently connected through the relay. */
    val relayConnectedPeerIds = MutableStateFlow<Set<String>>(emptySet())

    /** This device's stable sync identity + shared symmetric key. */
    val deviceId: String
    val deviceKey: ByteArray

    /** Invoked when pins are added or removed locally. */
    @Volatile var onPinsChanged: (() -> Unit)? = null

    /**
     * Limit settings are read on every access.
     */
    val maxPinned: Int get() = settings.pinLimit.value

    val maxHistory: Int get() = settings.historyLimit.value

    var deviceName: String
        get() = prefs.getString(KEY_DEVICE_NAME, null) ?: (Build.MODEL ?: "Android")
        set(value) = prefs.edit().putString(KEY_DEVICE_NAME, value).apply()

    /** Whether live sync is on. */
    var syncEnabled: Boolean
        get() = prefs.getBoolean(KEY_SYNC_ENABLED, false)
        set(v) { prefs.edit().putBoolean(KEY_SYNC_ENABLED, v).apply() }

    /** Opt-in internet relay, off by default. */
    var relayEnabled: Boolean
        get() = prefs.getBoolean(KEY_RELAY_ENABLED, false)
        set(v) { prefs.edit().putBoolean(KEY_RELAY_ENABLED, v).apply() }

    /** URL of the relay, or blank. */
    var relayUrl: String
        get() = prefs.getString(KEY_RELAY_URL, "") ?: ""
        set(v) { prefs.edit().putString(KEY_RELAY_URL, v).apply() }

    init {
        // Stable device identity, created once and stored.
        deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
        // Shared sync key, generated on first use and stored Base64-encoded.
        deviceKey = prefs.getString(KEY_DEVICE_KEY, null)
            ?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: SyncCrypto.randomKey().also {
                prefs.edit().putString(KEY_DEVICE_KEY, Base64.encodeToString(it, Base64.NO_WRAP)).apply()
            }

        val saved = prefs.getString(KEY_CLIPS, null)?.let {
            // An unreadable payload loads as empty, and the next persist overwrites the stored
            // clips.
            runCatching { json.decodeFromString(Payload.serializer(), it) }.getOrNull()
        } ?: Payload()
        _pinned.value = saved.pinned.map {
            // Older saved pins may have no pinnedAt, so they fall back to createdAt and every
            // loaded pin carries a stamp.
            it.copy(pinnedAt = it.pinnedAt ?: it.createdAt)
        }
        _history.value = saved.history
        unpinned = saved.unpinned
        // Paired devices
        prefs.getString(KEY_PEERS, null)?.let {
            _peers.value = runCatching {
                json.decodeFromString(ListSerializer(PairedDevice.serializer()), it)
            }.getOrElse { emptyList() }
        }
    }

    /**
     * Record clipboard text as a new clip unless it was already seen.
     * - Text already pinned: ignored.
     * - Duplicate in history (when duplicates are ignored): moved to the top.
     * Returns true if a new clip entry was added.
     */
    fun record(rawText: String, origin: String? = null): Boolean {
        val text = if (settings.trimWhitespace.value) rawText.trim() else rawText
        // Never store blank clips.
        if (text.trim().isEmpty()) return false
        // The length check uses trimmed text even when trimming is off, so " ab " is rejected.
        if (settings.skipShortClips.value && text.trim().length < 3) return false
        val maxLength = settings.maxClipLength.value
        // A max length of zero or less disables the length cap.
        if (maxLength > 0 && text.length > maxLength) return false
        if (_pinned.value.any { it.text == text }) return false

        if (settings.ignoreDuplicates.value) {
            val existing = _history.value.firstOrNull { it.text == text }
            if (existing != null) {
                // The duplicate is only moved to the top, so the history size is unchanged and no
                // limit trim is needed.
                _history.value = (listOf(existing.copy(createdAt = System.currentTimeMillis() / 1000.0)) +
                    _history.value.filter { it.id != existing.id })
                persistClips()
                return false
            }
        }
        val clip = Clip(text = text, origin = origin)
        // Newest first, so take() drops the oldest; take() throws if maxHistory is negative.
        _history.value = (listOf(clip) + _history.value).take(maxHistory)
        persistClips()
        return true
    }

    /** Move a history clip back to the top. */
    fun promote(clip: Clip) {
        val existing = _history.value.firstOrNull { it.id == clip.id } ?: return
        _history.value = listOf(existing.copy(createdAt = System.currentTimeMillis() / 1000.0)) +
            _history.value.filter { it.id != clip.id }
        persistClips()
    }

    fun pin(clip: Clip): Boolean {
        // The limit is checked before the duplicate test, so at the limit even already-pinned text
        // returns false.
        if (_pinned.value.size >= maxPinned) return false
        // Already-pinned text counts as success and changes nothing, including the history copy.
        if (_pinned.value.any { it.text == clip.text }) return true
        // Stamp the pin from the current time and any stored tombstone for this text.
        val hash = SyncCrypto.hash(clip.text)
        val stamp = PinMerge.pinStamp(now(), unpinned[hash])
        // The stamp above reads the stored tombstone, so it must be computed before the tombstone
        // is removed here.
        unpinned -= hash            // pinning supersedes any stored tombstone
        _history.value = _history.value.filter { it.id != clip.id }
        _pinned.value = listOf(clip.copy(pinnedAt = stamp)) + _pinned.value
        persistClips(); onPinsChanged?.invoke()
        return true
    }

    /** Move a pinned clip to a new position in the pinned list. */
    fun movePinned(from: Int, to: Int) {
        val list = _pinned.value
        if (from !in list.indices || to !in list.indices || from == to) return
        // For example, [a, b, c] moved from 0 to 2 becomes [b, c, a].
        _pinned.value = list.toMutableList().also { it.add(to, it.removeAt(from)) }
        persistClips() // order-only edit: no pinnedAt bump
    }

    fun unpin(clip: Clip) {
        val found = _pinned.value.firstOrNull { it.id == clip.id } ?: return
        // Record an unpin tombstone so a peer still holding the pin can't
        // resurrect it.
        tombstone(found)
        _pinned.value = _pinned.value.filter { it.id != clip.id }
        // The unpinned clip returns to history only when its text isn't already there, with
        // pinnedAt cleared.
        if (_history.value.none { it.text == clip.text }) {
            _history.value = (listOf(found.copy(pinnedAt = null)) + _history.value).take(maxHistory)
        }
        persistClips(); onPinsChanged?.invoke()
    }

    fun delete(clip: Clip) {
        val wasPinned = _pinned.value.firstOrNull { it.id == clip.id }
        // Only a pinned clip needs a tombstone; history-only deletes are never synced.
        if (wasPinned != null) tombstone(wasPinned)
        _pinned.value = _pinned.value.filter { it.id != clip.id }
        _history.value = _history.value.filter { it.id != clip.id }
        persistClips(); if (wasPinned != null) onPinsChanged?.invoke()
    }

    /**
     * History isn't part of the shared pin state, so clearing it needs no tombstone or
     * onPinsChanged.
     */
    fun clearHistory() {
        _history.value = emptyList()
        persistClips()
    }

    fun clearPinned() {
        val previous = _pinned.value
        previous.forEach { tombstone(it) }
        _pinned.value = emptyList()
        persistClips(); if (previous.isNotEmpty()) onPinsChanged?.invoke()
    }

    /** Tombstone a removed pin so a peer still holding it can't resurrect it. */
    private fun tombstone(clip: Clip) {
        val hash = SyncCrypto.hash(clip.text)
        // A tombstone replaces any earlier one for the same text hash before the map is trimmed.
        unpinned = PinMerge.trim(unpinned + (hash to PinMerge.unpinStamp(now(), clip.pinnedAt)))
    }

    /**
     * Seconds as a Double, so 1500 ms becomes 1.5.
     */
    private fun now(): Double = System.currentTimeMillis() / 1000.0

    /** Apply local display filtering (item limit and optional text search). */
    fun visibleHistory(query: String): List<Clip> =
        if (query.isBlank()) _history.value.take(settings.displayLimit.value)
        else _history.value.filter { it.text.contains(query, ignoreCase = true) }

    fun visiblePinned(query: String): List<Clip> =
        if (query.isBlank()) _pinned.value
        else _pinned.value.filter { it.text.contains(query, ignoreCase = true) }

    private fun persistClips() {
        prefs.edit().putString(
            KEY_CLIPS,
            json.encodeToString(Payload.serializer(), Payload(_pinned.value, _history.value, unpinned)),
        ).apply()
    }

    // MARK: - Pin sync

    /** Oversized pins stay local and are left out of the shared state. */
    fun pinState(maxTextLength: Int): PinState = PinState(
        pins = _pinned.value
            .filter { maxTextLength <= 0 || it.text.length <= maxTextLength }
            .map { PinEntry(it.text, it.pinnedAt ?: it.createdAt) },
        unpinned = unpinned.map { PinTombstone(it.key, it.value) },
    )

    /**
     * Merge a peer's pin state into the local store. Returns true when
     * anything local changed.
     */
    fun mergePins(remote: PinState): Boolean {
        val m = PinMerge.merge(
            _pinned.value, _history.value, unpinned, remote,
            SyncCrypto::hash, maxPinned, maxHistory,
        )
        // Surface remote pins rejected by the pin limit as a user-facing event.
        if (m.skippedForLimit > 0) {
            // The limit message is set even when the merge changed nothing else; one skip reads "1
            // pinned clip", two read "2 pinned clips".
            lastEvent.value = "${m.skippedForLimit} pinned clip" +
                (if (m.skippedForLimit == 1) "" else "s") +
                " from another device didn't fit — the pin limit here is $maxPinned"
        }
        // Nothing is written back unless the merge reports a change.
        if (!m.changed) return false
        _pinned.value = m.pinned
        _history.value = m.history
        unpinned = m.unpinned
        persistClips()
        return true
    }

    // MARK: - Devices

    fun upsertPeer(device: PairedDevice) {
        val existing = _peers.value.firstOrNull { it.id == device.id }
        // The enabled flag belongs to the user — preserve it across the rewrite.
        val merged = existing?.let { device.copy(enabled = it.enabled) } ?: device
        // Upserting moves the peer to the end of the list.
        _peers.value = _peers.value.filter { it.id != device.id } + merged
        persistPeers()
    }

    fun setPeerEnabled(id: String, enabled: Boolean) {
        _peers.value = _peers.value.map { if (it.id == id) it.copy(enabled = enabled) else it }
        persistPeers()
    }

    fun removePeer(id: String) {
        _peers.value = _peers.value.filter { it.id != id }
        persistPeers()
    }

    /**
     * An unknown id leaves the list unchanged but it is still written.
     */
    fun touchPeer(id: String) {
        _peers.value = _peers.value.map {
            if (it.id == id) it.copy(lastSeen = System.currentTimeMillis() / 1000.0) else it
        }
        persistPeers()
    }

    private fun persistPeers() {
        prefs.edit().putString(
            KEY_PEERS,
            json.encodeToString(ListSerializer(PairedDevice.serializer()), _peers.value),
        ).apply()
    }

}
