package alsarel.crypto

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object Groups {

    /** Fresh group id: base64url of 16 random bytes. */
    fun newId(core: Core): String = core.b64url(core.randomBytes(16))

    /**
     * Build a new group. Members = me + the chosen non-empty contacts (deduped, order kept).
     * `a` (admin) is me.
     */
    fun create(core: Core, meIk: String, name: String, members: List<String>): Group {
        // LinkedHashSet drops duplicates and keeps first-seen order, so meIk is always first even
        // if it also appears in members.
        val uniq = LinkedHashSet<String>().apply {
            add(meIk)
            members.filter { it.isNotEmpty() }.forEach { add(it) }
        }.toList()
        return Group(id = newId(core), name = name, admin = meIk, members = uniq)
    }

    /** Members to fan a group message to: everyone but me. */
    fun targets(g: Group, meIk: String): List<String> = g.members.filter { it.isNotEmpty() && it != meIk }

    /** True if [meIk] is the group's administrator. */
    fun isAdmin(g: Group, meIk: String): Boolean = g.admin == meIk

    /**
     * Admin-authority merge of an incoming group descriptor: accept only if the
     * sender is the admin; otherwise keep the local view unchanged.
     */
    fun merge(local: Group?, incoming: Group, senderIk: String): Group {
        // With no local copy, the incoming descriptor is taken as is, whoever sent it.
        if (local == null) return incoming
        // Only the current local admin may change the group; other senders' descriptors are
        // ignored.
        if (senderIk != local.admin) return local
        // The local id is kept. The admin may hand the role to someone else, after which only that
        // new admin is obeyed.
        return local.copy(name = incoming.name, admin = incoming.admin, members = incoming.members)
    }

    /** Parse a group descriptor; null if `id`, `a` or the `m` array is missing. */
    fun parse(el: JsonElement?): Group? {
        if (el == null || !el.isJsonObject) return null
        val o = el.asJsonObject
        return Group(
            id = str(o, "id") ?: return null,
            name = str(o, "n") ?: "",
            admin = str(o, "a") ?: return null,
            members = o.get("m")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf(JsonElement::isJsonPrimitive)?.asString } ?: return null,
        )
    }

    /** Read the `g` field out of a JSON payload (null if absent/invalid). */
    fun fromPayload(o: JsonObject): Group? = parse(o.get("g"))

    /** Encode a group list as a JSON array. */
    fun encodeList(list: List<Group>): JsonArray = JsonArray().apply { list.forEach { add(it.toJson()) } }

    /** Decode a group list; malformed entries are skipped. */
    fun decodeList(el: JsonElement?): List<Group> =
        if (el == null || !el.isJsonArray) emptyList()
        else el.asJsonArray.mapNotNull { parse(it) }

    /**
     * Returns null when the key is absent or not a primitive, for example an object or array.
     */
    private fun str(o: JsonObject, key: String): String? {
        val e = o.get(key) ?: return null
        return if (e.isJsonPrimitive) e.asString else null
    }
}
