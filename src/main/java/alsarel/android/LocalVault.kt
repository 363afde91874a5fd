package alsarel.android

import android.content.Context
import java.io.File
import java.security.SecureRandom
import alsarel.crypto.LocalVaultCodec

/**
 * Encrypted at-rest storage for every local file of the app. Each file is framed as
 * MAGIC || salt(16) || inner nonce(24) || outer nonce(12) || [LocalVaultCodec.seal] output,
 * with the file's name as aad. The 32-byte data key is made once from secure random bytes and
 * kept in the app's private no-backup folder.
 */
object LocalVault {
    private const val KEY_FILE = "vault.key"
    private val MAGIC = "SLV1".toByteArray(Charsets.US_ASCII)
    private val HEADER = MAGIC.size + LocalVaultCodec.SALT_BYTES +
        LocalVaultCodec.INNER_NONCE_BYTES + LocalVaultCodec.OUTER_NONCE_BYTES

    private val rng = SecureRandom()
    private val codec by lazy { LocalVaultCodec(AppCrypto.core) }
    @Volatile private var dek: ByteArray? = null
    private var keyFile: File? = null

    /** Loads the data key of this app, making it on first start. */
    @Synchronized
    fun init(ctx: Context) {
        val f = File(ctx.applicationContext.noBackupFilesDir, KEY_FILE)
        // An already loaded key is kept unless the key file resolves to another path, so repeated
        // calls from readText cost only this check.
        if (f == keyFile && dek != null) return
        // Any length other than DEK_BYTES, including 0 for a missing file, makes a new random key
        // that overwrites the file. Files sealed under the old key then never open again.
        dek = if (f.length() == LocalVaultCodec.DEK_BYTES.toLong()) f.readBytes()
        else random(LocalVaultCodec.DEK_BYTES).also { f.parentFile?.mkdirs(); f.writeBytes(it) }
        keyFile = f
    }

    /** The file's text, or null when it is missing or does not open. */
    fun readText(ctx: Context, file: File): String? {
        init(ctx)
        if (!file.isFile) return null
        return try {
            val b = file.readBytes()
            // The file must be longer than the header, so at least one sealed byte follows it. A
            // failed check lands in the catch and gives null, like a missing file.
            require(b.size > HEADER && MAGIC.indices.all { b[it] == MAGIC[it] })
            var at = MAGIC.size
            fun next(n: Int) = b.copyOfRange(at, at + n).also { at += n }
            val salt = next(LocalVaultCodec.SALT_BYTES)
            val inner = next(LocalVaultCodec.INNER_NONCE_BYTES)
            val outer = next(LocalVaultCodec.OUTER_NONCE_BYTES)
            // The aad is the file's name, so a file renamed or copied under another name fails to
            // open and reads as null.
            val plain = codec.open(key(), salt, inner, outer, aad(file), b.copyOfRange(at, b.size))
            String(plain, Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    fun writeText(file: File, text: String) = writeBytes(file, text.toByteArray(Charsets.UTF_8))

    fun writeBytes(file: File, bytes: ByteArray) {
        // Every write draws a new salt and both nonces, so writing the same text twice gives
        // different bytes.
        val salt = random(LocalVaultCodec.SALT_BYTES)
        val inner = random(LocalVaultCodec.INNER_NONCE_BYTES)
        val outer = random(LocalVaultCodec.OUTER_NONCE_BYTES)
        val sealed = codec.seal(key(), salt, inner, outer, aad(file), bytes)
        file.parentFile?.mkdirs()
        file.writeBytes(MAGIC + salt + inner + outer + sealed)
    }

    /** Deletes the cache folder of decrypted copies. */
    fun clearViewCache(ctx: Context) {
        File(ctx.cacheDir, "view").deleteRecursively()
    }

    /**
     * writeBytes never calls init, so a write before the first init throws here.
     */
    private fun key(): ByteArray = checkNotNull(dek) { "LocalVault.init was not called" }
    private fun aad(file: File): ByteArray = file.name.toByteArray(Charsets.UTF_8)
    private fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }
}
