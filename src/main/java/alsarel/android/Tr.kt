package alsarel.android

/** One text in English, German, French, Chinese and Russian. */
data class Tr(val en: String, val de: String, val fr: String, val zh: String, val ru: String) {
    fun value(code: String): String = when (code) {
        "" -> de
        "" -> fr
        "" -> zh
        "" -> ru
        else -> en
    }

    /** Every value paired with its language code. */
    fun values(): List<Pair<String, String>> =
        listOf("" to en, "" to de, "" to fr, "" to zh, "" to ru)
}
