package com.calvovik.clippin.sync

import android.util.Base64
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One sync wire message: a flat bag of whichever optional fields
 * a given message type carries.
 */
@Serializable
data class SyncMessage(
    val type: String,                     // hello, pair, clip, ack, ping, devices, pins
    val deviceId: String? = null,
    val deviceName: String? = null,
    @SerialName("protocol") val proto: Int? = null,
    val deviceKey: String? = null,        // pairing payload: base64 room key
    val id: String? = null,               // clip id or ack-referenced id
    val text: String? = null,             // clip payload
    val originId: String? = null,
    val originName: String? = null,
    val createdAt: Double? = null,        // seconds since the Unix epoch
    val hash: String? = null,
    val devices: List<SyncDevicePayload>? = null,
    val pins: List<SyncPinPayload>? = null,
    val unpinned: List<SyncUnpinPayload>? = null,
) {
    companion object {
        /**
         * Only hello sets the protocol field, always to [SyncProtocol.VERSION].
         */
        fun hello(id: String, name: String) =
            SyncMessage(type = "hello", deviceId = id, deviceName = name, proto = SyncProtocol.VERSION)

        /**
         * NO_WRAP keeps the base64 key on one line, with no embedded newlines in the message
         * field.
         */
        fun pair(id: String, name: String, key: ByteArray) =
            SyncMessage(
                type = "pair", deviceId = id, deviceName = name,
                deviceKey = Base64.encodeToString(key, Base64.NO_WRAP),
            )

        /**
         * createdAt keeps fractional seconds, so 1500 ms becomes 1.5. The id is an uppercase
         * random UUID, and the hash is taken over the exact text that is sent.
         */
        fun clip(text: String, originId: String, originName: String) =
            SyncMessage(
                type = "clip",
                id = UUID.randomUUID().toString().uppercase(),
                text = text,
                originId = originId,
                originName = originName,
                createdAt = System.currentTimeMillis() / 1000.0,
                hash = SyncCrypto.hash(text),
            )

        fun ack(id: String) = SyncMessage(type = "ack", id = id)
        fun ping() = SyncMessage(type = "ping")
        fun devices(entries: List<SyncDevicePayload>) = SyncMessage(type = "devices", devices = entries)

        /**
         * Both lists are always sent, even when empty, rather than left null.
         */
        fun pins(pins: List<SyncPinPayload>, unpinned: List<SyncUnpinPayload>) =
            SyncMessage(type = "pins", pins = pins, unpinned = unpinned)
    }
}
