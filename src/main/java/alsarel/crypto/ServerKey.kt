package alsarel.crypto

/**
 * The server's pinned identity public key, baked into the app as an offline trust anchor.
 */
object ServerKey {
    /**
     * Base64 of the pinned key bytes; changing it breaks trust in the existing server identity.
     */
    const val SERVER_IK_B64: String = "dlCB6TeyJ3fRdbbY4rcIQQ5Qv0A4wAauJwUSFKhivTM="
}
