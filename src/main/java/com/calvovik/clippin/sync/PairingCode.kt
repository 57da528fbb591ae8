package com.calvovik.clippin.sync

import java.security.SecureRandom

/**
 * The pairing code: 9 random Crockford-base32 characters.
 */
object PairingCode {
    const val LENGTH = 9
    /**
     * 32 symbols carry 5 bits each, so 9 characters give 45 bits.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ" // Crockford: no I, L, O, U

    /** Strip separators/case the user may have typed; map look-alike characters onto the set. */
    fun normalize(raw: String): String {
        val sb = StringBuilder()
        for (ch in raw.uppercase()) {
            if (ch.isWhitespace() || ch == '-') continue
            // Look-alike letters map onto the digits they resemble, so a misread code still
            // matches.
            when (ch) {
                'I', 'L' -> sb.append('1')
                'O' -> sb.append('0')
                'U' -> Unit // not in the alphabet; drop it
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    fun generate(): String {
        val rng = SecureRandom()
        // nextInt(bound) picks each symbol with equal chance.
        return (0 until LENGTH).map { ALPHABET[rng.nextInt(ALPHABET.length)] }.joinToString("")
    }

    /** Show the code as ABC-DEF-GHJ. */
    fun format(code: String): String =
        if (code.length == LENGTH) "${code.substring(0, 3)}-${code.substring(3, 6)}-${code.substring(6, 9)}"
        else code
}
