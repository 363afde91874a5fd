package alsarel.crypto

/** A profile name with its master seed and key count. */
data class ProfileBackup(val name: String, val masterSeed: ByteArray, val keyCount: Int)
