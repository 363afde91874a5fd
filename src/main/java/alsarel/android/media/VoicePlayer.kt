/*
 * Plays one local audio file through a single MediaPlayer and reports state changes and playback
 * position through two callbacks. load releases any earlier player and then prepares the new one
 * asynchronously. Each listener ignores events from a player that is no longer the current one.
 * playPause and seekTo act on the state this class last recorded. While playing, a Runnable on the
 * main looper reports the position every 200 ms. release frees the player, stops the ticker and
 * returns the state to IDLE.
 */
package alsarel.android.media

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Stateful voice-note player: one MediaPlayer + a ~5fps progress ticker.
 * State callbacks let the play button reflect the player's actual state.
 */
class VoicePlayer(
    private val onState: (State) -> Unit = {},
    private val onProgress: (positionMs: Int, durationMs: Int) -> Unit = { _, _ -> },
) {
    enum class State { IDLE, PREPARING, READY, PLAYING, PAUSED, COMPLETED, ERROR }

    // This is null before load and after release. The listeners compare against it to drop
    // callbacks from a player that has been replaced.
    private var player: MediaPlayer? = null
    // The ticker runs on the main thread, so progress reports from it arrive there.
    private val handler = Handler(Looper.getMainLooper())
    private var state = State.IDLE

    val currentState: State
        get() = state

    /** Opens the local file at [path] (prepared asynchronously). Returns false if it is missing or cannot be opened. */
    fun load(path: String): Boolean {
        // This also stops the ticker and sets IDLE, so a failed load below moves from IDLE to
        // ERROR.
        release()
        if (!File(path).isFile) {
            setState(State.ERROR)
            return false
        }

        return try {
            val created = MediaPlayer()
            player = created
            // PREPARING is set before setDataSource, so playPause and seekTo ignore the player
            // until the prepared listener moves it to READY.
            setState(State.PREPARING)
            created.setDataSource(path)
            created.setOnPreparedListener { prepared ->
                if (player !== prepared) {
                    // A stale player that finishes preparing is released here and its event is
                    // dropped.
                    prepared.release()
                    return@setOnPreparedListener
                }
                setState(State.READY)
                // Reports position 0 with the full duration so progress can be shown before
                // playback starts.
                onProgress(0, safeDuration(prepared))
            }
            created.setOnCompletionListener { completed ->
                if (player !== completed) return@setOnCompletionListener
                handler.removeCallbacks(ticker)
                setState(State.COMPLETED)
                val duration = safeDuration(completed)
                // Reports the position as the duration so progress ends full. For example, a 4200
                // ms clip reports (4200, 4200).
                onProgress(duration, duration)
            }
            created.setOnErrorListener { failed, _, _ ->
                if (player === failed) {
                    handler.removeCallbacks(ticker)
                    setState(State.ERROR)
                    // reset puts the failed player back to idle. Returning true marks the error as
                    // handled, so MediaPlayer does not follow it with a completion callback.
                    runCatching { failed.reset() }
                }
                true
            }
            created.prepareAsync()
            true
        } catch (e: Exception) {
            // An exception anywhere in setup clears the half-built player before the state is set
            // to ERROR.
            release()
            setState(State.ERROR)
            false
        }
    }

    fun playPause() {
        val active = player ?: return
        try {
            // The transition is chosen from the tracked state. States without a prepared clip do
            // nothing.
            when (state) {
                State.PLAYING -> {
                    active.pause()
                    handler.removeCallbacks(ticker)
                    setState(State.PAUSED)
                    onProgress(safePosition(active), safeDuration(active))
                }
                State.READY, State.PAUSED -> {
                    active.start()
                    setState(State.PLAYING)
                    scheduleTicker()
                }
                State.COMPLETED -> {
                    active.seekTo(0)
                    active.start()
                    setState(State.PLAYING)
                    scheduleTicker()
                }
                State.IDLE, State.PREPARING, State.ERROR -> Unit
            }
        } catch (e: IllegalStateException) {
            // The ticker is not removed here, but it stops rescheduling itself once the state
            // leaves PLAYING.
            setState(State.ERROR)
        }
    }

    /** Seeks to [positionMs], clamped to the clip's duration. */
    fun seekTo(positionMs: Int) {
        val active = player ?: return
        if (state == State.IDLE || state == State.PREPARING || state == State.ERROR) return
        try {
            val duration = safeDuration(active)
            // The target is clamped to 0..duration. For example, on a 4200 ms clip, 9000 seeks to
            // 4200 and -50 seeks to 0.
            val target = positionMs.coerceIn(0, duration.coerceAtLeast(0))
            active.seekTo(target)
            onProgress(target, duration)
        } catch (e: IllegalStateException) {
            setState(State.ERROR)
        }
    }

    fun release() {
        handler.removeCallbacks(ticker)
        val active = player
        // The field is cleared before release, so any listener that still fires sees a different
        // player and returns early.
        player = null
        runCatching { active?.release() }
        setState(State.IDLE)
    }

    private val ticker = object : Runnable {
        override fun run() {
            // The ticker stops reposting itself once the player is gone or the state is no longer
            // PLAYING.
            val active = player ?: return
            if (state == State.PLAYING) {
                val duration = safeDuration(active)
                val position = safePosition(active, duration)
                onProgress(position, duration)
                handler.postDelayed(this, PROGRESS_MS)
            }
        }
    }

    private fun scheduleTicker() {
        // Removing first keeps a single pending tick, so repeated starts do not multiply the
        // update rate.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun setState(next: State) {
        // A repeated state is not reported again.
        if (state == next) return
        state = next
        onState(next)
    }

    // An exception or a negative duration becomes 0.
    private fun safeDuration(p: MediaPlayer): Int = runCatching { p.duration }
        .getOrNull()
        ?.coerceAtLeast(0)
        ?: 0

    // The position is clamped to 0..duration. The ticker passes a duration it has already read,
    // which avoids querying the player twice.
    private fun safePosition(p: MediaPlayer, duration: Int = safeDuration(p)): Int =
        runCatching { p.currentPosition }
            .getOrNull()
            ?.coerceIn(0, duration.coerceAtLeast(0))
            ?: 0

    private companion object {
        const val PROGRESS_MS = 200L
    }
}
