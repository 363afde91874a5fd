package alsarel.android

/** One text in English, German, French, Chinese and Russian. */
data class Tr(val en: String, val de: String, val fr: String, val zh: String, val ru: String) {
    fun value(code: String): String = when (code) {
        "de" -> de
        "fr" -> fr
        "zh" -> zh
        "ru" -> ru
        else -> en
    }

    /** Every value paired with its language code. */
    fun values(): List<Pair<String, String>> =
        listOf("en" to en, "de" to de, "fr" to fr, "zh" to zh, "ru" to ru)
}
