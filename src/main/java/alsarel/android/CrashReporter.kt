package alsarel.android

import android.content.Context
import com.google.gson.JsonObject
import alsarel.client.Client
import alsarel.util.AppLog

/**
 * Crash and error reporting for the Android client. Reports go to the
 * AlsaRel server the user last connected to, or not at all.
 *
 * - TLS trust: reuses the pin stored in the "certpins" preferences for that server.
 * - Scrubbing before transmission: Windows paths, POSIX paths, long
 *   token-like runs and IPv4 addresses are redacted on the device.
 * - Failures while reporting are swallowed; the previously installed
 *   handler is called afterwards.
 */
object CrashReporter {
    private const val PREFS = "alsarel"
    private const val KEY_URL = "server_url"
    private const val PINS = "certpins"
    /**
     * 7 * 1024 = 7168 characters of stack at most, after scrubbing.
     */
    private const val MAX_STACK = 7 * 1024

    // Redaction patterns — applied on-device before anything leaves.
    private val WIN_PATH = Regex("""[A-Za-z]:\\[^\s"']+""")
    private val UNIX_PATH = Regex("""/(?:[\w.@+-]+/)+[\w.@+-]*""")
    private val LONG_TOKEN = Regex("""[A-Za-z0-9+/=_-]{40,}""")
    private val IP_ADDR = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")

    /** Remember the server that reports are sent to. */
    fun rememberServer(ctx: Context, url: String) {
        if (url.isBlank()) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_URL, url).apply()
    }

    /** Install the process-wide handler (chained to any previous one). */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A throw from reporting is swallowed so the previous handler still runs and the process
        // ends the usual way.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val msg = "${e::class.java.simpleName}: ${e.message}"
                AppLog.add("CRASH $msg", e)
                send(app, "crash", msg, e.stackTraceToString(), thread.name)
            } catch (_: Throwable) { /* never crash in the crash reporter */ }
            previous?.uncaughtException(thread, e)
        }
    }

    /** Report a handled (non-fatal) failure. */
    fun report(ctx: Context, where: String, e: Throwable) {
        try {
            AppLog.add("$where failed", e)
            val app = ctx.applicationContext
            val msg = "$where: ${e::class.java.simpleName}: ${e.message}"
            send(app, "error", msg, e.stackTraceToString(), Thread.currentThread().name)
        } catch (_: Throwable) {
        }
    }

    /** On-device redaction. */
    internal fun scrub(text: String): String {
        var s = text
        // Runs before the path patterns, so a key holding '/' is redacted whole; any 40+
        // character run of base64 or url-safe characters is redacted.
        s = LONG_TOKEN.replace(s, "<redacted>")
        s = WIN_PATH.replace(s, "<path>")
        s = UNIX_PATH.replace(s, "<path>")
        // Dotted quads with 1-3 digits each match, including out-of-range ones like 999.1.1.1.
        s = IP_ADDR.replace(s, "<ip>")
        return s
    }

    fun send(ctx: Context, kind: String, message: String, stack: String, thread: String) {
        val base = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null)
        if (base.isNullOrBlank()) return // no server remembered — nowhere to report
        // The pin is looked up by the exact stored URL string; a missing pin passes null to
        // Client.
        val pin = ctx.getSharedPreferences(PINS, Context.MODE_PRIVATE).getString(base, null)
        val payload = JsonObject().apply {
            addProperty("kind", kind)
            addProperty("app", "${BuildConfig.VERSION_CODE}/${BuildConfig.VERSION_NAME}")
            // Messages are scrubbed before truncation so a token cut at the limit cannot slip past
            // the length rule.
            addProperty("message", scrub(message).take(1000))
            addProperty("stack", scrub(stack).take(MAX_STACK))
            // The thread name is sent unscrubbed.
            addProperty("thread", thread)
            addProperty("ts", System.currentTimeMillis() / 1000)
        }
        try {
            Client(base, pin, AppCrypto.core, proxy = ProxyStore.load(ctx)).debugReport(payload)
        } catch (_: Throwable) {
            // Delivery is best-effort; drop silently.
        }
    }
}
