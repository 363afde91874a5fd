package alsarel.crypto

import com.google.gson.JsonArray
import com.google.gson.JsonObject

// Group descriptor: id, display name, administrator and member identity keys.
data class Group(
    val id: String,
    /** display name */
    val n: String,
    /** admin identity key */
    val a: String,
    /** members (identity keys) */
    val m: List<String>,
) {
    /**
     * Keys match what parse reads back: "id", "n", "a" and "m".
     */
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("n", n)
        addProperty("a", a)
        // Member order is kept in the array.
        add("m", JsonArray().apply { m.forEach { add(it) } })
    }
}
