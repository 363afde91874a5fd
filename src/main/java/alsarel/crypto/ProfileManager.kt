package alsarel.crypto

import java.security.SecureRandom

/** Profile manager: key derivation + sealing the profile into a string. */
class ProfileManager(private val core: Core) {

    private val rng = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    /** Legacy password lock (BLAKE2b): old format only, kept for reading. */
    fun deriveKey(password: String, salt: ByteArray): ByteArray =
        core.blake2b(32, salt + password.encodeToByteArray())

    /** Profile lock: Argon2id (memory-hard, brute-force resistant). */
    fun deriveKeyArgon2id(password: String, salt: ByteArray): ByteArray =
        core.argon2id(password.encodeToByteArray(), salt, KDF_T, KDF_M_KIB, KDF_LEN)

    /** Checks the minimum length and a mix of letters with digits or symbols. */
    fun isStrongPassword(password: String): Boolean {
        if (password.length < MIN_PASSWORD_LENGTH) return false
        var hasLetter = false
        var hasOther = false
        for (ch in password) {
            when {
                ch.isLetter() -> hasLetter = true
                ch.isDigit() -> hasOther = true
                // Whitespace counts as neither a letter nor an "other" character, so spaces alone
                // never satisfy the mix rule.
                !ch.isLetterOrDigit() && !ch.isWhitespace() -> hasOther = true // symbols, punctuation
            }
        }
        return hasLetter && hasOther
    }

    /** Creates a profile with a fresh crypto-random master seed (never a password). */
    fun createProfile(
        name: String, serverUrl: String, accessCode: String,
        addressCount: Int = 1, entropy: ByteArray? = null,
    ): Profile {
        var masterSeed = randomBytes(32)
        // Mix caller-supplied entropy into the random seed.
        if (entropy != null) masterSeed = core.mixSeed(masterSeed, entropy)
        return Profile(
            name, serverUrl, accessCode,
            deriveAddresses(masterSeed, addressCount), core.b64(masterSeed), newDeviceId(),
        )
    }

    /** Generates a random device UID. */
    fun newDeviceId(): String = core.b64url(randomBytes(16))

    /** Derives the primary addresses K1..Kn from the master. */
    fun deriveAddresses(masterSeed: ByteArray, count: Int): List<ProfileAddress> =
        (1..count).map { i -> ProfileAddress(core.b64(core.keySeed(masterSeed, i)), "K$i") }

    private fun escape(s: String) = buildString {
        for (c in s) when (c) {
            '\\' -> append("\\\\"); '"' -> append("\\\"")
            '\n' -> append("\\n"); '\r' -> append("\\r"); '\t' -> append("\\t")
            else -> append(c)
        }
    }

    /**
     * The master seed and address seeds are base64 and inserted unescaped; every free-text field
     * goes through escape.
     */
    private fun Profile.toJson() =
        """{"v":1,"name":"${escape(name)}","server":"${escape(serverUrl)}","ac":"${escape(accessCode)}","ms":"$masterSeed","did":"${escape(deviceId)}","addresses":[""" +
        addresses.joinToString(",") { """{"seed":"${it.seed}","label":"${escape(it.label)}"}""" } +
        "]}"

    /** Packs the profile into a password-locked `SCP2:` string (Argon2id). */
    fun sealProfile(p: Profile, password: String): String {
        // An empty password is rejected here; short or weak ones are not, as isStrongPassword is a
        // separate check.
        require(password.isNotEmpty()) { "empty master password" }
        val salt = randomBytes(16)
        val nonce = randomBytes(24)
        val key = deriveKeyArgon2id(password, salt)
        val ct = core.aeadEncrypt(key, nonce, ByteArray(0), p.toJson().encodeToByteArray())
        // The KDF parameters are written into the envelope, but opening only checks "algo" and
        // always derives with the current constants.
        val env = """{"v":2,"t":"profile","kdf":{"algo":"argon2id","t":$KDF_T,"m":$KDF_M_KIB,"p":$KDF_P,"len":$KDF_LEN},"salt":"${core.b64(salt)}","nonce":"${core.b64(nonce)}","ct":"${core.b64(ct)}"}"""
        return "SCP2:" + core.b64url(env.encodeToByteArray())
    }

    // ---- minimal flat JSON extraction ----

    /** True when the string is a legacy (BLAKE2b-locked) profile; false for Argon2id. */
    fun isLegacy(s: String): Boolean = s.startsWith("SCP1:")

    /** Opens a profile string (`SCP2:` Argon2id or legacy `SCP1:`). Wrong password or tamper → fail. */
    fun openProfile(s: String, password: String): Profile {
        val legacy = isLegacy(s)
        require(legacy || s.startsWith("SCP2:")) { "not a profile" }
        val env = core.b64urld(s.substringAfter(':')).decodeToString()
        // Only SCP2 envelopes carry a KDF block; SCP1 strings skip this check and go straight to
        // the BLAKE2b key.
        if (!legacy) require(field(env, "algo") == "argon2id") { "unsupported KDF" }
        val saltB64 = field(env, "salt")
        val nonceB64 = field(env, "nonce")
        val ctB64 = field(env, "ct")
        val key = if (legacy) deriveKey(password, core.b64d(saltB64))
                  else deriveKeyArgon2id(password, core.b64d(saltB64))
        // The AEAD decrypt with an empty associated data must match the empty array used when
        // sealing; a wrong key or altered bytes fail here before any JSON is read.
        return fromJson(core.aeadDecrypt(key, core.b64d(nonceB64), ByteArray(0), core.b64d(ctB64)).decodeToString())
    }

    /** Reverses [escape]; the patterns below read a value up to its first unescaped quote. */
    private fun unescape(s: String) = Regex("\\\\(.)").replace(s) {
        when (val c = it.groupValues[1]) { "n" -> "\n"; "r" -> "\r"; "t" -> "\t"; else -> c }
    }

    private fun field(json: String, key: String): String =
        fieldOpt(json, key) ?: throw IllegalArgumentException("missing field: $key")

    private fun fromJson(json: String): Profile {
        val name = field(json, "name")
        val server = field(json, "server")
        // ac is optional and defaults to empty.
        val ac = fieldOpt(json, "ac") ?: ""
        // Seeds and labels are matched across the whole JSON and paired by position; zip drops any
        // unpaired extra.
        val seeds = Regex("\"seed\"\\s*:\\s*\"([^\"]*)\"").findAll(json).map { it.groupValues[1] }.toList()
        val labels = Regex("\"label\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(json).map { unescape(it.groupValues[1]) }.toList()
        val ms = fieldOpt(json, "ms") ?: ""
        val did = fieldOpt(json, "did") ?: ""
        return Profile(name, server, ac, seeds.zip(labels).map { (s, l) -> ProfileAddress(s, l) }, ms, did)
    }

    private fun fieldOpt(json: String, key: String): String? =
        Regex("\"$key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(json)?.groupValues?.get(1)?.let(::unescape)

    companion object {
        const val KDF_T = 3        // time cost (passes)
        const val KDF_M_KIB = 65536 // memory cost: 64 MiB
        const val KDF_P = 1        // parallelism
        const val KDF_LEN = 32     // output key length
        const val MIN_PASSWORD_LENGTH = 32
    }
}
