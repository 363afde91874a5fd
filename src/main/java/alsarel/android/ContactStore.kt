/*
 * Keeps contacts as a JSON array in contacts.json, read through LocalVault and rewritten whole on
 * each change. Contacts are keyed by public key: each mutation reloads the list, and add replaces
 * a matching entry in place or appends it.
 */
package alsarel.android

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ContactStore(private val ctx: Context) {
    private val file = File(ctx.filesDir, "contacts.json")

    fun load(): List<Contact> {
        if (!file.exists()) return emptyList()
        val raw = (LocalVault.readText(ctx, file) ?: "").trim()
        // A missing, empty or "[]" file gives an empty list; addr and fp fall back to empty
        // strings when absent, while a missing name or pub throws.
        if (raw.isEmpty() || raw == "[]") return emptyList()
        val a = JSONArray(raw)
        val out = mutableListOf<Contact>()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            out.add(Contact(o.getString("name"), o.getString("pub"), o.optString("addr", ""), o.optString("fp", "")))
        }
        return out
    }

    fun save(list: List<Contact>) {
        val a = JSONArray()
        for (c in list) a.put(JSONObject().apply {
            put("name", c.name); put("pub", c.pubB64); put("addr", c.address); put("fp", c.fp)
        })
        LocalVault.writeText(file, a.toString())
    }

    fun add(c: Contact) { val l = load().toMutableList(); val i = l.indexOfFirst { it.pubB64 == c.pubB64 }
        if (i >= 0) l[i] = c else l.add(c); save(l) }

    fun remove(pubB64: String) = save(load().filterNot { it.pubB64 == pubB64 })
    fun findByPub(pubB64: String): Contact? = load().find { it.pubB64 == pubB64 }
    fun clear() { file.delete() }
}
