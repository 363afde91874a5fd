package alsarel.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tiny in-memory log of recent actions / errors, capped at MAX_LINES.
 * Nothing persisted — cleared when the app is killed.
 */
object AppLog {
    private const val MAX_LINES = 400
    private val lines = ArrayDeque<String>()
    private val stamp = SimpleDateFormat("HH:mm:ss", Locale.US)

    @Synchronized
    fun add(msg: String) {
        val line = "${stamp.format(Date())}  $msg"
        lines.addLast(line)
        // Trims oldest entries first, so the log always holds at most the newest 400 lines.
        while (lines.size > MAX_LINES) lines.removeFirst()
    }

    @Synchronized
    fun add(msg: String, e: Throwable?) {
        // Re-entering add is fine because @Synchronized locks are reentrant on the same object.
        if (e == null) add(msg)
        else add("$msg: ${e.javaClass.simpleName}: ${e.message}")
    }

    @Synchronized
    fun text(): String =
        if (lines.isEmpty()) "(log empty)" else lines.joinToString("\n")

    @Synchronized
    fun size(): Int = lines.size

    @Synchronized
    fun clear() = lines.clear()
}
