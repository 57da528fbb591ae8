/*
 * Runs SyncForegroundService end to end against a DesktopPeer and, for relay cases, a RelayServer.
 * It covers LAN pairing from a QR code, relay pairing by code, clips in both directions, pin
 * merging, device rosters, turning devices off, unpairing and reconnecting. Each test calls
 * start() first, which turns sync on in ClipRepository, builds the peers and creates the service.
 * stop() tears down whatever was built. Tests reach the service through
 * SyncForegroundService.manager and wait on real sockets with until, which also runs the main
 * looper so the service's posted work proceeds.
 */
package com.calvovik.clippin.sync

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.calvovik.clippin.AppTest
import com.calvovik.clippin.data.ClipRepository
import com.calvovik.clippin.data.Prefs
import com.calvovik.clippin.hosts.DesktopPeer
import com.calvovik.clippin.hosts.RelayServer
import com.calvovik.clippin.ui.ShareActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** The phone is the app's own SyncForegroundService; the desktop and the relay are stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SyncServiceTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = ClipRepository.get(app)
    private val prefs get() = Prefs.get(app)
    /**
     * The !! relies on start() having created the service.
     */
    private val mgr get() = SyncForegroundService.manager!!
    private var relay: RelayServer? = null
    private lateinit var peer: DesktopPeer
    private lateinit var service: ServiceController<SyncForegroundService>

    private fun start(viaRelay: Boolean = false) {
        // Settings are written before the service is created, so it starts with them. The relay
        // URL is the one the RelayServer made here.
        repo.syncEnabled = true
        if (viaRelay) {
            relay = RelayServer()
            repo.relayEnabled = true
            repo.relayUrl = relay!!.url
        }
        // relayUrl is null when no relay was started.
        peer = DesktopPeer(relayUrl = relay?.url)
        service = Robolectric.buildService(SyncForegroundService::class.java).create()
    }

    @After
    fun stop() {
        // Each teardown is guarded, since a test may fail before start() builds everything.
        if (::service.isInitialized) service.destroy()
        if (::peer.isInitialized) peer.close()
        relay?.stop()
    }

    /**
     * Polls every 20 ms until the timeout, idling the main looper each round so main-thread work
     * in the service can run.
     */
    private fun until(what: String, seconds: Long = 10, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting until $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun pairOverLan(typed: String = "ABCDEFGHJ") {
        // The peer accepts the typed code, which may differ in case and dashes. The phone pairs
        // from the QR data: the code, an address list and the peer's port.
        peer.offer(typed)
        mgr.beginPairingFromQR("ABCDEFGHJ", listOf("127.0.0.1"), peer.port)
        until("paired and connected") { connectedOverLan() }
    }

    /**
     * Connected means each side lists the other: the peer in the phone's connected peers, and the
     * phone in the peer's sessions.
     */
    private fun connectedOverLan() = peer.id in repo.connectedPeerIds.value && repo.deviceId in peer.sessions

    private fun history() = repo.history.value.map { it.text to it.origin }
    /**
     * Text of the single posted notification, which these tests read as the sync status line.
     */
    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single().extras.getCharSequence("android.text").toString()

    @Test
    fun pairingFromQrStoresTheDeviceAndConnects() {
        start()
        pairOverLan(typed = "abc-def-ghj")
        // Pairing stores the peer's id, name and key, and the peer receives this device's key in
        // Base64 with no line wraps.
        val stored = repo.peers.value.single()
        assertEquals(listOf(peer.id, "Desk"), listOf(stored.id, stored.name))
        assertArrayEquals(peer.key, stored.key)
        assertEquals(Base64.encodeToString(repo.deviceKey, Base64.NO_WRAP), peer.devices.getValue(repo.deviceId).key)
    }

    @Test
    fun sharedAndBroadcastClipsReachThePeer() {
        start()
        pairOverLan()
        // A share into ShareActivity and an ACTION_BROADCAST start command both record locally and
        // reach the peer. History lists the pushed clip first.
        Robolectric.buildActivity(
            ShareActivity::class.java,
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared text"),
        ).create()
        service.withIntent(
            Intent(SyncForegroundService.ACTION_BROADCAST).putExtra(SyncForegroundService.EXTRA_TEXT, "pushed text"),
        ).startCommand(0, 1)
        until("the peer has both") { peer.clips.containsAll(listOf("shared text", "pushed text")) }
        assertEquals(listOf("pushed text", "shared text"), history().map { it.first })
        // With duplicates allowed, pushing the same text again sends the peer a second copy.
        prefs.set(prefs.ignoreDuplicates, false)
        SyncForegroundService.push(app, "shared text")
        until("the desk has the copy made again") { peer.clips.count { it == "shared text" } == 2 }
    }

    @Test
    fun peerClipsLandOnClipboardHistoryAndNotificationAsSettingsSay() {
        start()
        pairOverLan()
        // With notifyOnRemoteClip off, a remote clip is still recorded, with the peer's name as
        // origin.
        prefs.set(prefs.notifyOnRemoteClip, false)
        peer.sendClip("quiet")
        until("quiet is recorded") { "quiet" to "Desk" in history() }
        // With syncReceive off, the clip is acknowledged but not recorded, and the notification
        // keeps its idle text.
        prefs.set(prefs.syncReceive, false)
        val dropped = peer.sendClip("dropped")
        until("dropped is acked") { dropped in peer.acked }
        assertEquals(listOf("quiet" to "Desk"), history())
        assertEquals("Syncing clipboard", notice())

        prefs.set(prefs.syncReceive, true)
        prefs.set(prefs.notifyOnRemoteClip, true)
        // With both settings on, the clip tops history and lands on the clipboard, and the
        // notification names the peer.
        val loud = peer.sendClip("loud")
        until("loud is announced") { notice() == "Copied from Desk" }
        assertEquals("loud" to "Desk", history().first())
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("loud", clipboard.primaryClip!!.getItemAt(0).text)
        until("loud is acked") { loud in peer.acked }
    }

    @Test
    fun pinsGoBothWaysAndMerge() {
        start()
        pairOverLan()
        // A remote pin arrives locally and a local pin reaches the peer. An unpin then removes the
        // pin on the peer too, leaving only the phone's own pin.
        peer.pin("desk pin")
        until("the phone holds the desk's pin") { repo.pinned.value.any { it.text == "desk pin" } }
        repo.record("phone pin")
        repo.pin(repo.history.value.first { it.text == "phone pin" })
        until("the desk holds both") { peer.pins.keys == setOf("desk pin", "phone pin") }
        repo.unpin(repo.pinned.value.first { it.text == "desk pin" })
        until("the desk drops the unpinned one") { peer.pins.keys == setOf("phone pin") }
        assertEquals(listOf("phone pin"), repo.pinned.value.map { it.text })
    }

    @Test
    fun aRosterFromThePeerAddsItsDevices() {
        start()
        val tabletKey = Base64.encodeToString(SyncCrypto.randomKey(), Base64.NO_WRAP)
        // The peer's device list holds a tablet before pairing. The roster it sends adds that
        // tablet with its name, key and platform.
        peer.devices["TAB"] = SyncDevicePayload("TAB", "Tablet", tabletKey, "android")
        pairOverLan()
        until("the tablet is added") { repo.peers.value.any { it.id == "TAB" } }
        val tablet = repo.peers.value.first { it.id == "TAB" }
        assertEquals(listOf("Tablet", tabletKey, "android"), listOf(tablet.name, tablet.keyBase64, tablet.platform))
    }

    @Test
    fun disablingAndRemovingADeviceCloseItsLinks() {
        start(viaRelay = true)
        pairOverLan()
        until("the relay link is up") { peer.id in repo.relayConnectedPeerIds.value }
        // Disabling the peer closes both its LAN and relay links but keeps it stored, marked
        // disabled. Enabling it brings the relay link back.
        mgr.setEnabled(peer.id, false)
        until("the desk sees the LAN link close") { repo.deviceId !in peer.sessions }
        assertEquals(emptySet<String>(), repo.connectedPeerIds.value + repo.relayConnectedPeerIds.value)
        assertFalse(repo.peers.value.single().enabled)
        mgr.setEnabled(peer.id, true)
        until("the relay link is back") { peer.id in repo.relayConnectedPeerIds.value }
        // Unpairing removes the peer and its relay link straight away, with no waiting.
        mgr.unpair(peer.id)
        assertEquals(emptyList<Any>(), repo.peers.value)
        assertEquals(emptySet<String>(), repo.relayConnectedPeerIds.value)
    }

    @Test
    fun aQrPairedDeviceIsReconnectedFromTheQrAddresses() {
        start()
        pairOverLan()
        // The peer closes its side of the session, and the phone then redials by itself from the
        // addresses it got with the QR code.
        peer.sessions.getValue(repo.deviceId).close()
        until("the phone sees the session close") { peer.id !in repo.connectedPeerIds.value }
        // The dial's own "Connected" note, so it has ended before the device is switched off and on.
        repo.lastEvent.value = ""
        // The longer timeout leaves room for the reconnect pass to run.
        until("the reconnect pass connects again", seconds = 20) { connectedOverLan() && repo.lastEvent.value == "Connected to Desk" }
        // Switching the device off and on again also reconnects it.
        mgr.setEnabled(peer.id, false)
        until("the desk sees the LAN link close") { repo.deviceId !in peer.sessions }
        mgr.setEnabled(peer.id, true)
        until("switched on, it connects again") { connectedOverLan() }
    }

    @Test
    fun relayPairsByCodeAndCarriesClipsEachWay() {
        start(viaRelay = true)
        // The peer joins the relay pairing room first with the formatted code, and the phone
        // follows with the raw code.
        val code = PairingCode.generate()
        peer.pairViaRelay(PairingCode.format(code))
        until("the desk waits in the pairing room") { "pairing" in peer.relayUp }
        mgr.beginPairingViaRelay(code)
        relayPairedAndCarriesClipsEachWay()
    }

    @Test
    fun relayPairsWhenThePhoneShowsTheCodeAndTheDeskJoinsLater() {
        start(viaRelay = true)
        val code = PairingCode.generate()
        // Reverse order: the phone waits in the room, and the peer joins two seconds later.
        mgr.beginPairingViaRelay(code)
        until("the phone waits in the pairing room") { repo.lastEvent.value == "Pairing over the relay…" }
        Thread.sleep(2_000)
        peer.pairViaRelay(PairingCode.format(code))
        relayPairedAndCarriesClipsEachWay()
    }

    @Test
    fun stoppingSyncLeavesTheRelayPairingRoom() {
        start(viaRelay = true)
        mgr.beginPairingViaRelay(PairingCode.generate())
        // Waiting to pair holds exactly one relay connection, and destroying the service has to
        // close it.
        until("the phone waits in the pairing room") { relay!!.connections.size == 1 }
        service.destroy()
        until("the phone leaves the pairing room") { relay!!.connections.isEmpty() }
    }

    /**
     * Shared by both relay pairing orders. Both ends see the relay link, the peer is stored as
     * Desk, and a clip travels each way without any LAN pairing.
     */
    private fun relayPairedAndCarriesClipsEachWay() {
        until("both ends of the pair's relay link are up") {
            peer.id in repo.relayConnectedPeerIds.value && repo.deviceId in peer.relayUp
        }
        assertEquals("Desk", repo.peers.value.single().name)
        SyncForegroundService.push(app, "to the desk")
        until("the desk has it") { "to the desk" in peer.clips }
        peer.sendClip("to the phone")
        until("the phone has it") { "to the phone" to "Desk" in history() }
    }
}
