/*
 * Keeps a most-recent-first list of server URLs as a JSON array in one preferences file, and the
 * selected URL in a separate preferences file. Every URL goes through normalize before it is
 * stored, so trailing slashes or surrounding spaces never create a second entry. remember moves a
 * URL to the front and selects it. forget removes it and, if it was selected, falls back to the
 * next remaining entry or to an empty string.
 */
package alsarel.android

import android.content.Context
import org.json.JSONArray

/** Remembered servers plus the current one. */
object ServerStore {
    private const val PREFS = "servers"
    private const val KEY = "list"
    private const val CUR_PREFS = "alsarel"
    private const val CUR_KEY = "server_url"

    fun normalize(url: String): String = url.trim().trimEnd('/')

    fun list(ctx: Context): List<String> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "") ?: return emptyList()
        // A missing or unparseable value, including the default empty string, makes JSONArray
        // throw, so the result is an empty list rather than an error.
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { a.optString(it, "").takeIf { s -> s.isNotEmpty() } }
        } catch (e: Exception) { emptyList() }
    }

    fun remember(ctx: Context, url: String) {
        val u = normalize(url)
        if (u.isEmpty()) return
        // With a stored list [a, b, c], remembering b gives [b, a, c].
        val next = listOf(u) + list(ctx).filter { it != u }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, JSONArray(next).toString()).apply()
        setCurrent(ctx, u)
    }

    fun forget(ctx: Context, url: String) {
        val u = normalize(url)
        val next = list(ctx).filter { it != u }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, JSONArray(next).toString()).apply()
        if (current(ctx) == u) setCurrent(ctx, next.firstOrNull() ?: "")
    }

    fun current(ctx: Context): String =
        ctx.getSharedPreferences(CUR_PREFS, Context.MODE_PRIVATE).getString(CUR_KEY, "") ?: ""

    fun setCurrent(ctx: Context, url: String) {
        ctx.getSharedPreferences(CUR_PREFS, Context.MODE_PRIVATE).edit()
            .putString(CUR_KEY, normalize(url)).apply()
    }
}
