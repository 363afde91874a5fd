package alsarel.android.media

/** A finished voice recording: the encoded bytes with the name and type to send them under. */
data class VoiceClip(
    val data: ByteArray,
    val fileName: String,
    val mimeType: String,
    val extension: String,
    val durationMs: Long,
)
