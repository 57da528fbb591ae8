/*
 * Tests the sync building blocks on their own: SyncCrypto sealing and key derivation, PairingCode
 * normalizing and formatting, RelayLink's reconnect backoff, and SyncConnection's frame size
 * limit. The network tests use loopback sockets on free ports. They poll with until, which fails
 * after five seconds.
 */
package com.calvovik.clippin.sync

import android.os.Looper
import android.os.SystemClock
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private val local = InetAddress.getByName("127.0.0.1")

    /**
     * Polls every 10 ms for work done on other threads, for up to 5 seconds.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting until $what" }
            Thread.sleep(10)
        }
    }

    @Test
    fun cryptoSealsOpensAndDerivesTheSameKeysOnBothSides() {
        val key = SyncCrypto.randomKey()
        val other = SyncCrypto.randomKey()
        val clip = SyncMessage.clip("héllo ✓", "me", "Phone")
        // A sealed frame opens with the same key. A wrong key, or a frame one byte short, gives
        // null instead of throwing.
        val frame = SyncCrypto.seal(clip, key)
        assertEquals(clip, SyncCrypto.open(frame, key))
        assertNull(SyncCrypto.open(frame, other))
        assertNull(SyncCrypto.open(frame.copyOf(frame.size - 1), key))
        // Pairing keys ignore case and dashes, and one changed character gives a different key.
        assertArrayEquals(SyncCrypto.pairingKey("abc-def-ghj"), SyncCrypto.pairingKey("ABCDEFGHJ"))
        assertFalse(SyncCrypto.pairingKey("ABCDEFGHK").contentEquals(SyncCrypto.pairingKey("ABCDEFGHJ")))
        // sharedKey gives the same bytes whichever key comes first.
        assertArrayEquals(SyncCrypto.sharedKey(key, other), SyncCrypto.sharedKey(other, key))
    }

    @Test
    fun pairingCodesNormalizeAndFormat() {
        assertEquals("ABC110DEF", PairingCode.normalize(" abc-il o-Uu def"))
        // format puts dashes between groups of three in a nine-character code and leaves the
        // four-character "ABCD" as it is.
        assertEquals("ABC-DEF-GHJ", PairingCode.format("ABCDEFGHJ"))
        assertEquals("ABCD", PairingCode.format("ABCD"))
        val code = PairingCode.generate()
        assertEquals(code, PairingCode.normalize(PairingCode.format(code)))
    }

    @Test
    fun relayLinkBacksOffUpToThirtySecondsWithOneReconnectQueued() {
        // Binding and closing a socket yields a port nothing listens on, so every connect attempt
        // fails.
        val port = ServerSocket(0, 1, local).use { it.localPort }
        val link = RelayLink("ws://127.0.0.1:$port", "peer", "Peer", SyncCrypto.randomKey(), "me")
        val looper = shadowOf(Looper.getMainLooper())
        link.connect()
        // Each failure queues one reconnect. The delays are 2, 4, 8 and 16 seconds, then 30 twice:
        // the delay doubles up to a cap of 30.
        for ((n, seconds) in listOf(2L, 4L, 8L, 16L, 30L, 30L).withIndex()) {
            until("reconnect ${n + 1} is queued") { link.scheduledReconnects == n + 1 && looper.nextScheduledTaskTime > Duration.ZERO }
            // A send while a reconnect is queued does not queue another one.
            link.send(SyncMessage.ping())
            assertEquals(n + 1, link.scheduledReconnects)
            // The queued delay is the main looper's next task time minus the current uptime.
            assertEquals(seconds * 1000, looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis())
            // Running the looper forward by the delay fires the reconnect, which fails again and
            // queues the next one.
            looper.idleFor(Duration.ofSeconds(seconds))
        }
        link.stop()
    }

    @Test
    fun syncConnectionDropsAFrameLongerThanOneMebibyte() {
        ServerSocket(0, 1, local).use { server ->
            val key = SyncCrypto.randomKey()
            val got = CopyOnWriteArrayList<String>()
            // Connects as a client to the local server, offering the key listed for "peer".
            val conn = SyncConnection.connect(listOf(local), server.localPort, listOf("peer" to key), CoroutineScope(Dispatchers.IO))!!
            conn.onMessage = { msg, _ -> got += msg.type }
            conn.onClose = { got += "closed" }
            conn.start()
            server.accept().use { socket ->
                val out = DataOutputStream(socket.getOutputStream())
                val frame = SyncCrypto.seal(SyncMessage.ping(), key)
                // Each frame is a 4-byte length followed by the sealed bytes. The first frame is a
                // valid ping.
                out.writeInt(frame.size)
                out.write(frame)
                // The next length is MAX_FRAME_BYTES plus one, so the connection closes even
                // though no body follows.
                out.writeInt(SyncProtocol.MAX_FRAME_BYTES + 1)
                out.flush()
                until("the connection closes") { "closed" in got }
            }
            assertEquals(listOf("ping", "closed"), got)
        }
    }
}
