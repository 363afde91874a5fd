package alsarel.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

/**
 * Microphone capture for voice notes. Records 16-bit mono PCM at 44.1 kHz and
 * wraps it in a WAV container.
 *
 * Only one recording runs at a time.
 */
object VoiceRecorder {

    private const val SAMPLE_RATE = 44_100
    private const val CHANNELS = 1
    private const val BITS_PER_SAMPLE = 16

    private var audioRecord: AudioRecord? = null
    private var capture: Thread? = null
    private val buffer = ByteArrayOutputStream()

    @Volatile
    var isRecording: Boolean = false
        private set

    /** Begin capturing. Returns false when the microphone cannot be opened. */
    fun start(): Boolean {
        if (isRecording) return false

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val ar = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, 4096),
            )
        } catch (e: Exception) {
            return false
        }
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            return false
        }

        ar.startRecording()
        audioRecord = ar
        buffer.reset()
        isRecording = true

        capture = Thread {
            val chunk = ByteArray(8192)
            while (isRecording) {
                val read = ar.read(chunk, 0, chunk.size)
                if (read > 0) synchronized(buffer) { buffer.write(chunk, 0, read) }
            }
        }.apply { isDaemon = true; start() }

        return true
    }

    /** Stop capturing and return the recording as WAV bytes, or null when nothing was recorded. */
    fun stop(): ByteArray? {
        if (!isRecording) return null
        isRecording = false

        val ar = audioRecord
        audioRecord = null
        try { ar?.stop() } catch (_: Exception) {}
        // stop() ends a pending read; the capture thread is done before the recorder is released.
        capture?.join()
        try { ar?.release() } catch (_: Exception) {}

        val pcm = synchronized(buffer) { buffer.toByteArray() }
        if (pcm.isEmpty()) return null

        return wrapWav(pcm)
    }

    private fun wrapWav(pcm: ByteArray): ByteArray {
        val dataSize = pcm.size
        val total = 36 + dataSize
        val out = ByteArrayOutputStream(44 + dataSize)

        fun le16(v: Int) {
            out.write(v and 0xff); out.write((v shr 8) and 0xff)
        }
        fun le32(v: Int) {
            out.write(v and 0xff); out.write((v shr 8) and 0xff)
            out.write((v shr 16) and 0xff); out.write((v shr 24) and 0xff)
        }

        out.write("RIFF".toByteArray())
        le32(total)
        out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray())
        le32(16)                                    // PCM fmt chunk size
        le16(1)                                     // format = PCM
        le16(CHANNELS)
        le32(SAMPLE_RATE)
        le32(SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8) // byte rate
        le16(CHANNELS * BITS_PER_SAMPLE / 8)        // block align
        le16(BITS_PER_SAMPLE)
        out.write("data".toByteArray())
        le32(dataSize)
        out.write(pcm)
        return out.toByteArray()
    }
}
