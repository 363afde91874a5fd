package alsarel.crypto

/** A user profile: connection settings plus the set of address keys. */
data class Profile(
    val name: String,
    val serverUrl: String,
    val accessCode: String,
    val addresses: List<ProfileAddress>,
    val masterSeed: String = "",
    val deviceId: String = "",
)
