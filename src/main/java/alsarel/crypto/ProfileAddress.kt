package alsarel.crypto

/** One address key inside a profile. */
data class ProfileAddress(val seed: String, val label: String)
