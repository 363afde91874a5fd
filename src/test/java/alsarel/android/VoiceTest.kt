/*
 * Robolectric checks of the voice pieces. The WAV recorder is checked for its RIFF/WAVE header
 * layout. The m4a recorder, imported as M4aRecorder to tell it apart from this package's
 * VoiceRecorder, must hand back its file's bytes and remove the file. VoicePlayer's state and
 * progress callbacks are driven step by step through the main looper.
 */
package alsarel.android

import alsarel.android.media.VoicePlayer
import android.media.MediaRecorder
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import alsarel.android.media.VoiceRecorder as M4aRecorder

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun wavRecorderWrapsPcmInARiffWaveContainer() {
        assertTrue(VoiceRecorder.start())
        Thread.sleep(50)
        // A 50 ms recording is enough, because only the header and a non-empty data part are
        // checked.
        val wav = VoiceRecorder.stop()!!
        // RIFF header fields are little-endian.
        val le = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size at offset 4 counts every byte after the first 8.
        assertEquals(wav.size - 8, le.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        // A 16-byte fmt body puts "data" at 36 and its size at 40: 12 bytes of RIFF header plus 8
        // of fmt chunk header plus 16 of format. The samples therefore start at byte 44.
        assertEquals(16, le.getInt(16))
        assertEquals("data", String(wav, 36, 4))
        assertEquals(wav.size - 44, le.getInt(40))
        assertTrue(wav.size > 44)
    }

    @Test
    fun m4aRecorderReturnsTheEncodedClipAndRemovesItsFile() {
        assertTrue(M4aRecorder.start(app))
        // A second start while a recording is running is refused.
        assertFalse(M4aRecorder.start(app))
        // Reads the private MediaRecorder by reflection to get the output path from its shadow.
        // Nothing is really encoded, so the test writes the clip bytes itself.
        val recorder = M4aRecorder::class.java.getDeclaredField("recorder").apply { isAccessible = true }
            .get(M4aRecorder) as MediaRecorder
        val out = File(shadowOf(recorder).outputPath)
        out.writeBytes(byteArrayOf(1, 2, 3, 4))
        val clip = M4aRecorder.stop()!!
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), clip.data)
        assertEquals(out.name, clip.fileName)
        assertEquals("audio/mp4", clip.mimeType)
        // stop must leave no file behind and no recording running.
        assertFalse(out.exists())
        assertFalse(M4aRecorder.isRecording())
    }

    @Test
    fun playerGoesReadyPlayingPausedCompletedWithProgress() {
        val file = File(app.cacheDir, "note.m4a").apply { writeBytes(ByteArray(16)) }
        // Registers 1000 ms of media for this path with the shadow, so preparing succeeds and
        // playback lasts one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        val states = mutableListOf<VoicePlayer.State>()
        val progress = mutableListOf<Int>()
        val player = VoicePlayer({ states += it }, { pos, _ -> progress += pos })
        // Callbacks run only when the test idles the main looper, which keeps the recorded states
        // in a fixed order.
        val looper = shadowOf(Looper.getMainLooper())
        assertTrue(player.load(file.path))
        looper.idle()
        player.playPause()
        // Plays 400 ms, pauses, resumes, then idles 1200 ms. That is more than the 600 ms left, so
        // playback reaches COMPLETED.
        looper.idleFor(Duration.ofMillis(400))
        player.playPause()
        looper.idle()
        player.playPause()
        looper.idleFor(Duration.ofMillis(1200))
        assertEquals(
            listOf(VoicePlayer.State.PREPARING, VoicePlayer.State.READY, VoicePlayer.State.PLAYING,
                VoicePlayer.State.PAUSED, VoicePlayer.State.PLAYING, VoicePlayer.State.COMPLETED),
            states,
        )
        // At least one progress report must fall strictly inside the clip, and the last one must
        // be at the full 1000 ms.
        assertTrue(progress.any { it in 1..999 })
        assertEquals(1000, progress.last())
    }
}
