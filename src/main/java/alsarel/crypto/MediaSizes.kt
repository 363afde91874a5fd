package alsarel.crypto

/**
 * Size formatting and thresholds for media. Pure.
 */
object MediaSizes {
    /** Images up to this many bytes travel inline in the message. */
    const val IMAGE_INLINE_MAX_BYTES: Long = 300 * 1024

    /**
     * Thresholds use 1024-byte units, so 1023 prints in bytes and 1024 prints as "1 КБ".
     */
    fun format(bytes: Long): String = when {
        bytes < 1024 -> "$bytes Б"
        bytes < 1024 * 1024 -> "${one(bytes, 1024)} КБ"
        else -> "${one(bytes, 1024 * 1024)} МБ"
    }

    // Rounds to one decimal place; whole numbers print without a fraction.
    private fun one(value: Long, unit: Long): String {
        // Scales by ten, rounds, then divides back, so 1536 bytes at unit 1024 gives 1.5 and 1 MiB
        // gives 1.0, printed as "1".
        val v = kotlin.math.round(value.toDouble() / unit * 10) / 10.0
        return if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
    }
}
