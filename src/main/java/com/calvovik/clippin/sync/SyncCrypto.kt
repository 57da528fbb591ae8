package com.calvovik.clippin.sync

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keys, hashes and the sealed frame format: AES-256-GCM with a fresh 12-byte nonce in front of
 * the ciphertext of the message's JSON.
 */
object SyncCrypto {
    private const val KEY_BYTES = 32
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    private val random = SecureRandom()

    fun randomKey(): ByteArray = ByteArray(KEY_BYTES).also { random.nextBytes(it) }

    /** SHA-256 of the UTF-8 text, as lowercase hex. */
    fun hash(text: String): String = hex(sha256(text.toByteArray(Charsets.UTF_8)))

    fun seal(message: SyncMessage, key: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        val plain = SyncProtocol.json.encodeToString(SyncMessage.serializer(), message).toByteArray(Charsets.UTF_8)
        return nonce + cipher.doFinal(plain)
    }

    /** The message in [frame], or null when it doesn't open under [key] or doesn't parse. */
    fun open(frame: ByteArray, key: ByteArray): SyncMessage? = runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BITS, frame, 0, NONCE_BYTES),
        )
        val plain = cipher.doFinal(frame, NONCE_BYTES, frame.size - NONCE_BYTES)
        SyncProtocol.json.decodeFromString(SyncMessage.serializer(), String(plain, Charsets.UTF_8))
    }.getOrNull()

    /** The key both halves of a pairing derive from the code, however it was typed. */
    fun pairingKey(code: String): ByteArray {
        val spec = PBEKeySpec(
            PairingCode.normalize(code).toCharArray(), SyncProtocol.PAIRING_SALT,
            SyncProtocol.PBKDF2_ROUNDS, KEY_BYTES * 8,
        )
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /** The session key of two devices: the same on both, whichever key is [mine]. */
    fun sharedKey(mine: ByteArray, theirs: ByteArray): ByteArray {
        val (first, second) = if (compare(mine, theirs) <= 0) mine to theirs else theirs to mine
        return sha256(first + second)
    }

    private fun compare(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
