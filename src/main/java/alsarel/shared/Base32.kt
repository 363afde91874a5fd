/*
 * Converts bytes to and from base32 text over the 32-character alphabet, five bits per character,
 * and writes no '=' padding. decode accepts either case and skips '='.
 */
package alsarel.shared

object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun encode(bytes: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and 0x1F])
            }
        }
        if (bits > 0) {
            // Leftover bits are padded with zeros on the right. Byte 0xFF gives 31 ('7'), then 3
            // bits shifted to 28 ('4'), so "74"; decode drops the final 2 bits and returns 0xFF.
            out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        }
        return out.toString()
    }

    fun decode(s: String): ByteArray {
        val out = ArrayList<Byte>()
        var buffer = 0
        var bits = 0
        for (c in s.uppercase()) {
            if (c == '=') continue
            val idx = ALPHABET.indexOf(c)
            if (idx < 0) throw IllegalArgumentException("bad base32")
            buffer = (buffer shl 5) or idx
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.add(((buffer shr bits) and 0xFF).toByte())
            }
        }
        return out.toByteArray()
    }
}
