package alsarel.crypto

/**
 * What a media attachment IS (from the parsed envelope), so the UI can render
 * the right bubble.
 */
enum class MediaKind(val wire: String) {
    TEXT("text"), // plain message
    FILE("file"), // generic downloadable attachment
    VOICE("voice"); // voice note

    companion object {
        /**
         * A null or unrecognized wire value maps to FILE instead of failing.
         */
        fun fromWire(value: String?): MediaKind =
            entries.firstOrNull { it.wire == value } ?: FILE

        /** Infer from the MIME for frames without a kind. */
        fun fromMime(mime: String): MediaKind =
            if (mime.startsWith("audio/", true)) VOICE else FILE
    }
}
