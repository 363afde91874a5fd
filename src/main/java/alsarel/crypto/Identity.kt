/*
 * Bundles four byte arrays into one value.
 */
package alsarel.crypto

/**
 * Generated equals and hashCode compare these arrays by reference, not content.
 */
data class Identity(
    val pk: ByteArray,
    val sk: ByteArray,
    val xpk: ByteArray,
    val xsk: ByteArray,
)
