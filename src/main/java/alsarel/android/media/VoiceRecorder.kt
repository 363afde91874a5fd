/*
 * Records the microphone to an AAC file in an MPEG-4 container under the cache's voice folder and
 * returns the finished bytes as a VoiceClip. A single recorder is held in this object, and start,
 * stop and cancel are synchronized on it. Calls go start, then either stop to keep the clip or
 * cancel to discard it. After a recording has started, the temporary file is deleted on either
 * path.
 */
package alsarel.android.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * MediaRecorder (AAC/M4A) wrapping for voice messages. The API 31+ context
 * constructor is used only where available. start() must be called with
 * RECORD_AUDIO granted.
 */
object VoiceRecorder {
    const val MIME = "audio/mp4"
    const val EXTENSION = "m4a"

    /**
     * A successful start sets these three fields together, and stop or cancel clears them. A
     * non-null recorder means a recording is in progress.
     */
    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var startedAtMs = 0L

    @Synchronized
    fun isRecording(): Boolean = recorder != null

    /** Starts recording; returns false when the microphone/format is unavailable. */
    @Synchronized
    fun start(context: Context): Boolean {
        // A second start while recording returns false and leaves the first recording running.
        if (recorder != null) return false
        val dir = File(context.cacheDir, "voice").apply { mkdirs() }
        val file = File(dir, "voice_${System.currentTimeMillis()}.$EXTENSION")
        val created = newRecorder(context)
        return try {
            // MediaRecorder needs the source, then the output format, then the encoder settings
            // and output file, all before prepare. Reordering these calls makes them throw.
            created.setAudioSource(MediaRecorder.AudioSource.MIC)
            created.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            created.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            created.setAudioChannels(CHANNELS)
            created.setAudioSamplingRate(SAMPLE_RATE)
            created.setAudioEncodingBitRate(BIT_RATE)
            created.setOutputFile(file.absolutePath)
            created.prepare()
            created.start()
            // Shared state is stored only after start succeeds, so a failed start leaves
            // isRecording false.
            recorder = created
            output = file
            startedAtMs = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            // A failed setup frees the recorder and removes any partial file.
            runCatching { created.release() }
            file.delete()
            false
        }
    }

    /** Stops recording and returns the recorded clip, or null when nothing usable was recorded. */
    @Synchronized
    fun stop(): VoiceClip? {
        val active = recorder ?: return null
        val file = output
        // The duration comes from the elapsed-real-time clock, not from the file. For example,
        // starting at 10000 and stopping at 13500 gives 3500 ms.
        val durationMs = SystemClock.elapsedRealtime() - startedAtMs
        // State is cleared before stopping, so a stop that throws still leaves the object ready
        // for a new start.
        recorder = null
        output = null
        startedAtMs = 0L
        try {
            active.stop()
        } catch (e: Exception) {
            // stop() throws when no valid audio was recorded.
            file?.delete()
            return null
        } finally {
            runCatching { active.release() }
        }
        return try {
            // A missing or empty output file yields null.
            val bytes = file?.takeIf { it.isFile && it.length() > 0 }?.readBytes()
            if (bytes == null || bytes.isEmpty()) null
            else VoiceClip(
                data = bytes,
                fileName = file!!.name,
                mimeType = MIME,
                extension = EXTENSION,
                durationMs = durationMs.coerceAtLeast(0),
            )
        } finally {
            // The file is deleted after reading in every case, so the returned bytes are the
            // clip's only copy.
            file?.delete()
        }
    }

    /** Stops and discards the clip. */
    @Synchronized
    fun cancel() {
        val active = recorder ?: return
        recorder = null
        val file = output
        output = null
        startedAtMs = 0L
        file?.delete()
        // Errors from stop and release are ignored because the clip is discarded anyway.
        runCatching { active.stop() }
        runCatching { active.release() }
    }

    /**
     * API 31 and later use the constructor that takes a context. Older versions use the deprecated
     * constructor with no arguments.
     */
    private fun newRecorder(context: Context): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

    private const val SAMPLE_RATE = 44_100
    private const val CHANNELS = 1
    private const val BIT_RATE = 64_000
}
