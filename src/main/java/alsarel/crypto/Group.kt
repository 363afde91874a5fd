package alsarel.crypto

import com.google.gson.JsonArray
import com.google.gson.JsonObject

// Group descriptor: id, display name, administrator and member identity keys.
data class Group(
    val id: String,
    val name: String,
    /** admin identity key */
    val admin: String,
    /** members (identity keys) */
    val members: List<String>,
) {
    /**
     * Keys match what parse reads back: "id", "n", "a" and "m".
     */
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("n", name)
        addProperty("a", admin)
        // Member order is kept in the array.
        add("m", JsonArray().apply { members.forEach { add(it) } })
    }
}
