package alsarel.crypto

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * At-rest codec for the local vault.
 *
 * Two layers, both keyed from a 32-byte DEK and a 16-byte salt:
 * - inner = [Core.aeadEncrypt] with innerKey = HKDF-SHA256(dek, salt, "alsarel/local/inner/v1", 32)
 *   and a 24-byte nonce;
 * - outer = AES-GCM (128-bit tag) with outerKey = HKDF-SHA256(dek, salt, "alsarel/local/outer/v1", 32)
 *   and a 12-byte nonce, over the inner ciphertext.
 *
 * The salt, both nonces and the `aad` are not part of the output and must be
 * passed in again to open.
 */
class LocalVaultCodec(private val core: Core) {

    /**
     * Seal [plain] under [dek]. Returns the outer AES-GCM ciphertext of the inner ciphertext.
     *
     * @param dek 32-byte data encryption key.
     * @param salt 16-byte HKDF salt.
     * @param innerNonce 24-byte nonce for the inner AEAD.
     * @param outerNonce 12-byte AES-GCM nonce.
     * @param aad associated data, used by both layers.
     */
    fun seal(
        dek: ByteArray,
        salt: ByteArray,
        innerNonce: ByteArray,
        outerNonce: ByteArray,
        aad: ByteArray,
        plain: ByteArray,
    ): ByteArray {
        require(dek.size == DEK_BYTES) { "DEK must be $DEK_BYTES bytes" }
        require(salt.size == SALT_BYTES) { "salt must be $SALT_BYTES bytes" }
        require(innerNonce.size == INNER_NONCE_BYTES) { "inner nonce must be $INNER_NONCE_BYTES bytes" }
        require(outerNonce.size == OUTER_NONCE_BYTES) { "outer nonce must be $OUTER_NONCE_BYTES bytes" }

        // The distinct info strings derive independent inner and outer keys from one DEK and salt.
        // Changing either string makes existing vaults unopenable.
        val innerKey = core.hkdfSha256(dek, salt, INNER_INFO, 32)
        val inner = core.aeadEncrypt(innerKey, innerNonce, aad, plain)
        val outerKey = core.hkdfSha256(dek, salt, OUTER_INFO, 32)
        // The output is the inner ciphertext plus a 16-byte GCM tag. The caller must use a fresh
        // outerNonce for every seal under the same DEK and salt, because GCM nonce reuse breaks
        // it.
        return aesSeal(outerKey, outerNonce, aad, inner)
    }

    /**
     * Open a sealed frame. Throws `IllegalStateException` on ANY failure,
     * deliberately indistinguishable ("cannot decrypt").
     */
    fun open(
        dek: ByteArray,
        salt: ByteArray,
        innerNonce: ByteArray,
        outerNonce: ByteArray,
        aad: ByteArray,
        outerCt: ByteArray,
    ): ByteArray {
        // Bad sizes throw the same exception as a failed decryption, so callers cannot tell which
        // one happened.
        if (dek.size != DEK_BYTES || salt.size != SALT_BYTES ||
            innerNonce.size != INNER_NONCE_BYTES || outerNonce.size != OUTER_NONCE_BYTES
        ) throw IllegalStateException("cannot decrypt")
        try {
            val innerKey = core.hkdfSha256(dek, salt, INNER_INFO, 32)
            val outerKey = core.hkdfSha256(dek, salt, OUTER_INFO, 32)
            // Layers open in reverse of seal order: the outer tag is checked before the inner AEAD
            // runs.
            val inner = aesOpen(outerKey, outerNonce, aad, outerCt)
            return core.aeadDecrypt(innerKey, innerNonce, aad, inner)
        } catch (_: Exception) {
            // The original cause is dropped, so nothing about the failure reaches the caller.
            throw IllegalStateException("cannot decrypt")
        }
    }

    // --- Outer layer: AES/GCM via the JCA Cipher ---

    private fun aesSeal(key: ByteArray, nonce: ByteArray, aad: ByteArray, pt: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        cipher.updateAAD(aad)
        return cipher.doFinal(pt)
    }

    private fun aesOpen(key: ByteArray, nonce: ByteArray, aad: ByteArray, ct: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        cipher.updateAAD(aad)
        return cipher.doFinal(ct)
    }

    companion object {
        const val DEK_BYTES = 32
        const val SALT_BYTES = 16
        const val INNER_NONCE_BYTES = 24
        const val OUTER_NONCE_BYTES = 12
        /**
         * 16 bytes matches the 128-bit tag length passed to GCMParameterSpec.
         */
        const val TAG_BYTES = 16

        /**
         * These bytes feed HKDF directly, so any edit to the text changes both derived keys.
         */
        private val INNER_INFO = "alsarel/local/inner/v1".toByteArray(Charsets.US_ASCII)
        private val OUTER_INFO = "alsarel/local/outer/v1".toByteArray(Charsets.US_ASCII)
    }
}
