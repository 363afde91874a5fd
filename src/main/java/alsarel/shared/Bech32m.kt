/*
 * Builds and checks Bech32m strings made of a lowercase prefix, the separator '1', the payload as
 * 5-bit groups from CHARSET, and six checksum characters. encode regroups bytes with convertBits
 * and takes the checksum from polymod over hrpExpand, the data and six zeros, XORed with
 * BECH32M_CONST. decode accepts a string only when polymod over prefix and data, checksum
 * included, equals that constant.
 */
package alsarel.shared

object Bech32m {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GENERATOR = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
    private const val BECH32M_CONST = 0x2bc830a3

    fun encode(hrp: String, payload: ByteArray): String {
        val data = convertBits(payload, 8, 5, true).map { it.toInt() }
        val values = hrpExpand(hrp) + data.toIntArray() + IntArray(6)
        val polymod = polymod(values) xor BECH32M_CONST
        // Splits the 30-bit checksum into six 5-bit values, highest first, with a shift of 25 for
        // the first.
        val checksum = IntArray(6) { (polymod shr (5 * (5 - it))) and 31 }
        val out = StringBuilder(hrp).append('1')
        for (d in data + checksum.toList()) {
            out.append(CHARSET[d])
        }
        return out.toString()
    }

    /** Возвращает (hrp, payload) или null при неверном формате/контрольной сумме. */
    fun decode(s: String): Pair<String, ByteArray>? {
        // Total length must be 8 to 90. Mixed case is rejected next, and all-uppercase is
        // accepted.
        if (s.length in 0..7 || s.length > 90) return null
        if (s.any { it in 'a'..'z' } && s.any { it in 'A'..'Z' }) return null
        val lower = s.lowercase()
        val sep = lower.lastIndexOf('1')
        // The last '1' is the separator because the prefix may itself contain '1'. It must leave a
        // non-empty prefix and at least six characters after it.
        if (sep < 1 || sep + 7 > lower.length) return null
        val hrp = lower.substring(0, sep)
        val data = IntArray(lower.length - sep - 1)
        for (i in data.indices) {
            val idx = CHARSET.indexOf(lower[sep + 1 + i])
            if (idx < 0) return null
            data[i] = idx
        }
        if (polymod(hrpExpand(hrp) + data) != BECH32M_CONST) return null
        val payloadValues = data.copyOfRange(0, data.size - 6)
        // With pad=false, trailing bits that do not fill a byte are dropped.
        return hrp to convertBits(payloadValues.map { it.toByte() }.toByteArray(), 5, 8, false)
    }

    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk shr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) {
                if ((top shr i) and 1 == 1) chk = chk xor GENERATOR[i]
            }
        }
        return chk
    }

    private fun hrpExpand(hrp: String): IntArray {
        val out = IntArray(hrp.length * 2 + 1)
        // For "ab" this gives [3, 3, 0, 1, 2]: the high bits of each char, a zero, then the low
        // five bits.
        for ((i, c) in hrp.withIndex()) out[i] = c.code shr 5
        out[hrp.length] = 0
        for ((i, c) in hrp.withIndex()) out[hrp.length + 1 + i] = c.code and 31
        return out
    }

    private fun convertBits(data: ByteArray, from: Int, to: Int, pad: Boolean): ByteArray {
        var acc = 0
        var bits = 0
        val out = ArrayList<Byte>()
        val maxv = (1 shl to) - 1
        for (b in data) {
            acc = (acc shl from) or (b.toInt() and 0xFF)
            bits += from
            while (bits >= to) {
                bits -= to
                out.add(((acc shr bits) and maxv).toByte())
            }
        }
        if (pad && bits > 0) {
            out.add(((acc shl (to - bits)) and maxv).toByte())
        }
        return out.toByteArray()
    }
}
