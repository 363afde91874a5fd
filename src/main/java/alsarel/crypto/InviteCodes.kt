package alsarel.crypto

import java.security.MessageDigest
import java.util.Locale

/**
 * Invite codes.
 *
 * A canonical code is `SC` followed by 20 symbols of the alphabet
 * `0123456789ABCDEFGHJKMNPQRSTVWXYZ` (Crockford base32, which has no I/L/O/U),
 * encoding 96 bits of random entropy, rendered for humans as
 * `SC-*****-*****-*****-*****`.
 *
 * [hash] gives `SHA-256(canonical)`. [normalize] canonicalizes user input
 * (strip `SC`/separators, case-fold, accept Crockford substitutions) before
 * hashing.
 *
 * Uses only `java.security.MessageDigest`.
 */
object InviteCodes {

    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Generate a canonical 22-char code (`SC` + 20 symbols) from random entropy. **Never logged.** */
    fun generate(core: Core): String {
        // 12 bytes give 96 bits: 19 full 5-bit symbols use 95 bits, and the last bit becomes a
        // 20th, zero-padded symbol.
        val bytes = core.randomBytes(12) // 96 bits
        // Unpack into 5-bit symbols; the final partial symbol is zero-padded (19 full + 1 = 20).
        val sb = StringBuilder(22)
        sb.append("SC")
        var buf = 0L
        var bits = 0
        for (b in bytes) {
            // The mask undoes Byte sign extension. High bits shifted out of the Long are never
            // read, because at most 12 bits are pending.
            buf = (buf shl 8) or (b.toLong() and 0xFF)
            bits += 8
            while (bits >= 5) {
                val idx = ((buf shr (bits - 5)) and 0x1F).toInt()
                sb.append(ALPHABET[idx])
                bits -= 5
            }
        }
        if (bits > 0) {
            // Shifts the leftover bit up into a full symbol. With one bit left, the index is 0 or
            // 16, so the last symbol is always '0' or 'G'.
            val idx = ((buf shl (5 - bits)) and 0x1F).toInt()
            sb.append(ALPHABET[idx])
        }
        return sb.toString()
    }

    /** Format a canonical code for display: `SC-*****-*****-*****-*****`. */
    fun display(code: String): String {
        val body = code.removePrefix("SC")
        // Throws IllegalArgumentException unless the body is exactly 20 characters.
        require(body.length == 20) { "bad invite code length" }
        return "SC-" + body.substring(0, 5) + "-" + body.substring(5, 10) + "-" +
            body.substring(10, 15) + "-" + body.substring(15, 20)
    }

    /**
     * Canonicalize user input to the canonical 22-char code.
     *
     * Uppercases, strips the `SC` prefix / separators / whitespace, maps ambiguous
     * Crockford glyphs `I`/`L` → `1` and `O` → `0`, then re-prefixes `SC`.
     * Returns null if the body is not exactly 20 characters of the alphabet
     * after substitution.
     */
    fun normalize(raw: String): String? {
        // Locale.ROOT keeps 'i' uppercasing to 'I' in every locale, so the I→1 substitution still
        // applies.
        var body = raw.uppercase(Locale.ROOT)
            .filter { it != '-' && !it.isWhitespace() }
        if (body.startsWith("SC")) body = body.substring(2)
        // Substitutions are one-for-one, so the length can be checked before mapping.
        if (body.length != 20) return null
        val sb = StringBuilder(22)
        sb.append("SC")
        for (ch in body) {
            val mapped = when (ch) {
                'I', 'L' -> '1'
                'O' -> '0'
                else -> ch
            }
            // 'U' and any other symbol outside the alphabet reject the whole input.
            if (mapped !in ALPHABET) return null
            sb.append(mapped)
        }
        return sb.toString()
    }

    /** `SHA-256` of the canonical (normalized) code bytes. */
    fun hash(canonical: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))

    /** Base64url of [hash]. */
    fun hashB64(core: Core, canonical: String): String = core.b64url(hash(canonical))
}
