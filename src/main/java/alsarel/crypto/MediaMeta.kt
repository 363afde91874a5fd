package alsarel.crypto

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** The metadata carried inside an encrypted media envelope. */
data class MediaMeta(
    val kind: MediaKind,
    val name: String,
    val mime: String,
    val size: Int,
    val sha256: String = "",
    val id: String = "",
    val fileKeyB64: String = "", // base64 file key
    val nonceB64: String = "", // base64 nonce
    val durationMs: Long = 0, // voice-note duration
    val width: Int = 0, // natural pixel width (0 = unknown)
    val height: Int = 0, // natural pixel height (0 = unknown)
) {
    val isImage: Boolean get() = mime.startsWith("image/", true)

    /** Image larger than 300 KiB (307200 bytes). */
    val isLargeImage: Boolean get() = isImage && size > MediaSizes.IMAGE_INLINE_MAX_BYTES

    /** Image with a known size of at most 300 KiB (307200 bytes). */
    val isInlineImage: Boolean
        get() = isImage && size > 0 && size <= MediaSizes.IMAGE_INLINE_MAX_BYTES

    /** Human label: `photo.jpg (1.2 MB)`. */
    fun displayName(): String = "$name (${MediaSizes.format(size.toLong())})"

    fun toJson(): String {
        val obj = JsonObject()
        obj.addProperty("type", TYPE_FILE)
        obj.addProperty("kind", kind.wire)
        obj.addProperty("fk", fileKeyB64)
        obj.addProperty("nonce", nonceB64)
        obj.addProperty("name", name)
        obj.addProperty("mime", mime)
        // Size is always written, even when 0. The fields below are omitted at their defaults, and
        // parse restores those same defaults.
        obj.addProperty("size", size)
        if (sha256.isNotEmpty()) obj.addProperty("sha256", sha256)
        if (id.isNotEmpty()) obj.addProperty("id", id)
        if (durationMs > 0) obj.addProperty("duration_ms", durationMs)
        // Natural dimensions are optional and omitted when unknown.
        if (width > 0) obj.addProperty("width", width)
        if (height > 0) obj.addProperty("height", height)
        return obj.toString()
    }

    companion object {
        private const val TYPE_FILE = "file"

        /**
         * Decode a JSON file-meta envelope. Returns null if it is not one, or if
         * required fields are missing/invalid.
         */
        fun parse(json: String): MediaMeta? = try {
            // Input that is not a JSON object throws here and yields null.
            val obj = JsonParser.parseString(json).asJsonObject
            // ?. only covers absent keys. An explicit JSON null makes asString throw, which the
            // catch turns into null.
            val type = obj.get("type")?.asString
            val fk = obj.get("fk")?.asString ?: ""
            val nonce = obj.get("nonce")?.asString ?: ""
            // Without type "file" and a non-empty key and nonce, this is not a media envelope.
            if (type != TYPE_FILE || fk.isEmpty() || nonce.isEmpty()) {
                null
            } else {
                val mime = obj.get("mime")?.asString ?: ""
                val meta = MediaMeta(
                    kind = if (obj.has("kind")) {
                        MediaKind.fromWire(obj.get("kind").asString)
                    } else {
                        MediaKind.fromMime(mime) // senders without a kind
                    },
                    name = obj.get("name")?.asString ?: "",
                    mime = mime,
                    size = obj.get("size")?.asInt ?: 0,
                    sha256 = obj.get("sha256")?.asString ?: "",
                    id = obj.get("id")?.asString ?: "",
                    fileKeyB64 = fk,
                    nonceB64 = nonce,
                    durationMs = obj.get("duration_ms")?.asLong ?: 0L,
                    width = obj.get("width")?.asInt ?: 0,
                    height = obj.get("height")?.asInt ?: 0,
                )
                // A negative size rejects the envelope.
                if (meta.size >= 0) meta else null
            }
        } catch (_: Exception) {
            null
        }
    }
}
