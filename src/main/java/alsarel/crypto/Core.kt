/*
 * Provides the cryptographic building blocks of a messaging protocol on top of libsodium (through
 * LazySodium) and the JDK: key derivation, Ed25519/X25519 identities, handshake signatures, sealed
 * message envelopes, request MACs, addresses, file and local-storage encryption, QR pairing and
 * password-protected profile backups. Envelopes, files and stored blobs share one layered scheme:
 * an inner libsodium AEAD or secretbox ciphertext is wrapped in AES-GCM under outerKey(innerKey,
 * innerNonce), and opening peels the layers in reverse. Every signed, MACed or derived input
 * starts with its own ASCII domain tag, so equal field values under different purposes never
 * produce the same bytes. Apart from the sodium instance and the constant tags and sizes, no state
 * is shared between calls, so methods can be called in any order.
 */
package alsarel.crypto

import com.google.gson.JsonParser
import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.interfaces.PwHash
import com.sun.jna.NativeLong
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import alsarel.shared.Base32
import alsarel.shared.Bech32m

/**
 * ALSAREL v1 — криптоядро на Kotlin: libsodium (lazysodium-java + jna) + JDK.
 * b64/b64d — для JSON-полей.
 */
open class Core(protected val sodium: LazySodium) {

    /**
     * Standard Base64 with padding, used for the JSON fields written and read in this class.
     */
    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun b64d(s: String): ByteArray = Base64.getDecoder().decode(s)
    /**
     * URL-safe alphabet without padding; the matching JDK decoder also accepts input without
     * padding, which the QR payload relies on.
     */
    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun b64urld(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
    /**
     * Big-endian 8-byte encoding: i = 0 takes the top byte (shift 56). Example: 258 becomes 00 00
     * 00 00 00 00 01 02.
     */
    fun beLong(v: Long): ByteArray = ByteArray(8) { i -> (v ushr (8 * (7 - i)) and 0xFF).toByte() }

    // HKDF-SHA-256 (RFC 5869).
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        // Extract step: salt is the HMAC key and ikm the data. The JDK rejects an empty key, so
        // every caller here passes a non-empty salt.
        val prk = hmacSha256(salt, ikm)
        var t = ByteArray(0)
        val okm = ByteArray(len)
        var pos = 0
        var block = 1
        while (pos < len) {
            // Expand step: T(i) = HMAC(PRK, T(i-1) || info || i). The counter starts at 1 and is
            // written as a single byte, and T(0) is empty.
            t = hmacSha256(prk, t + info + byteArrayOf(block.toByte()))
            // Only the last block is cut short. Example: len 40 copies 32 bytes from block 1, then
            // 8 from block 2.
            val n = minOf(len - pos, t.size)
            System.arraycopy(t, 0, okm, pos, n)
            pos += n; block++
        }
        return okm
    }
    private fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    // BLAKE2b (libsodium generic hash).
    fun blake2b(outLen: Int, data: ByteArray): ByteArray {
        val out = ByteArray(outLen)
        // Output length is chosen by the caller (32, 20 and 16 here) and must lie in libsodium's
        // generic-hash range of 16 to 64 bytes. A failure return becomes an IllegalStateException.
        check(sodium.cryptoGenericHash(out, outLen, data, data.size.toLong())) { "cryptoGenericHash" }
        return out
    }

    // X25519.
    fun x25519Base(sk: ByteArray): ByteArray {
        val out = ByteArray(32)
        // Derives the X25519 public key from a 32-byte scalar.
        check(sodium.cryptoScalarMultBase(out, sk)) { "cryptoScalarMultBase" }
        return out
    }
    fun x25519(sk: ByteArray, pk: ByteArray): ByteArray {
        val out = ByteArray(32)
        // libsodium reports failure when the shared secret comes out all-zero (a low-order peer
        // key), so check throws instead of returning that value.
        check(sodium.cryptoScalarMult(out, sk, pk)) { "cryptoScalarMult" }
        return out
    }

    // AEAD = XChaCha20-Poly1305 (IETF).
    fun aeadEncrypt(key: ByteArray, nonce: ByteArray, ad: ByteArray, msg: ByteArray): ByteArray {
        // The output is the message plus the 16-byte Poly1305 tag. The key must be 32 bytes and
        // the nonce 24.
        val out = ByteArray(msg.size + 16)
        val outLen = LongArray(1)
        check(sodium.cryptoAeadXChaCha20Poly1305IetfEncrypt(out, outLen, msg, msg.size.toLong(), ad, ad.size.toLong(), null, nonce, key)) { "aead encrypt" }
        return out
    }
    fun aeadDecrypt(key: ByteArray, nonce: ByteArray, ad: ByteArray, ct: ByteArray): ByteArray {
        // The ciphertext must hold at least the 16-byte tag, or this allocation throws before
        // libsodium runs. A wrong key, nonce or AD, or any altered byte, makes the check throw.
        val out = ByteArray(ct.size - 16)
        val outLen = LongArray(1)
        check(sodium.cryptoAeadXChaCha20Poly1305IetfDecrypt(out, outLen, null, ct, ct.size.toLong(), ad, ad.size.toLong(), nonce, key)) { "aead decrypt (wrong key/tampered)" }
        return out
    }

    // Identity: Ed25519; X25519 = конверт ed25519->curve25519.
    fun identityFromSeed(seed: ByteArray): Identity {
        // The same seed always yields the same four keys. Identity takes pk (32), sk (64, seed
        // plus public key) and the converted X25519 pair.
        require(seed.size == 32) { "seed must be 32 bytes" }
        val pk = ByteArray(32); val sk = ByteArray(64)
        check(sodium.cryptoSignSeedKeypair(pk, sk, seed)) { "cryptoSignSeedKeypair" }
        val xpk = ByteArray(32)
        // The X25519 pair is converted from the Ed25519 keys rather than generated, so one seed
        // gives both the signing and the key-agreement identity.
        check(sodium.convertPublicKeyEd25519ToCurve25519(xpk, pk)) { "ed25519 pk -> x25519" }
        val xsk = ByteArray(32)
        check(sodium.convertSecretKeyEd25519ToCurve25519(xsk, sk)) { "ed25519 sk -> x25519" }
        return Identity(pk, sk, xpk, xsk)
    }

    /**
     * Detached 64-byte Ed25519 signature made with the 64-byte secret key.
     */
    fun identitySign(id: Identity, msg: ByteArray): ByteArray {
        val sig = ByteArray(64)
        check(sodium.cryptoSignDetached(sig, msg, msg.size.toLong(), id.sk)) { "cryptoSignDetached" }
        return sig
    }

    // SERVER_ACK: Ed25519(ik_r, "ack/v1" || msg_id).
    private val ackTag = "ack/v1".toByteArray(Charsets.US_ASCII)
    /**
     * The tag has a fixed length, so concatenating msgId straight after it leaves no ambiguity
     * about where the id starts.
     */
    fun ackSign(recipient: Identity, msgId: ByteArray): ByteArray = identitySign(recipient, ackTag + msgId)

    // Рукопожатие: подписи клиента/сервера и сессионный ключ.
    private val authTag = "alsarel/v1/auth".toByteArray(Charsets.US_ASCII)
    private val authSrvTag = "alsarel/v1/authsrv".toByteArray(Charsets.US_ASCII)
    private val sessTag = "alsarel/v1/sess".toByteArray(Charsets.US_ASCII)
    /**
     * Client transcript: tag || nonce || epoch (8 bytes BE) || ts (8 bytes BE) || cEph || sEph.
     * authSrvVerify checks the same fields under a different tag, so a client signature never
     * verifies as a server one.
     */
    fun authSign(id: Identity, nonce: ByteArray, epoch: Long, ts: Long, cEph: ByteArray, sEph: ByteArray): ByteArray =
        identitySign(id, authTag + nonce + beLong(epoch) + beLong(ts) + cEph + sEph)
    fun authSrvVerify(serverPub: ByteArray, nonce: ByteArray, epoch: Long, ts: Long, cEph: ByteArray, sEph: ByteArray, sig: ByteArray): Boolean =
        verifySig(serverPub, authSrvTag + nonce + beLong(epoch) + beLong(ts) + cEph + sEph, sig)
    /**
     * Both sides reach the same 32-byte key when each passes its own ephemeral private key with
     * the other's ephemeral public key, and both use the same cEph/sEph order and the same ik in
     * the salt.
     */
    fun sessionKey(ownPriv: ByteArray, peerEphPub: ByteArray, cEphPub: ByteArray, sEphPub: ByteArray, ik: ByteArray): ByteArray =
        hkdfSha256(x25519(ownPriv, peerEphPub), cEphPub + sEphPub + ik, sessTag, 32)

    // --- Sealed Sender конверт.
    private val envTag = "alsarel/v1/env".toByteArray(Charsets.US_ASCII)
    private val msgInfo = "alsarel/v1/msg".toByteArray(Charsets.US_ASCII)
    /**
     * The version goes in as a single byte, so versions 1 and 2 authenticate different AAD even
     * when every other field is the same.
     */
    private fun envAad(v: Int, ts: Long, msgId: ByteArray, ikS: ByteArray, ikR: ByteArray, epk: ByteArray): ByteArray =
        envTag + byteArrayOf(v.toByte()) + beLong(ts) + msgId + ikS + ikR + epk

    /** Зашифровать устройством отправителя; esk/msg_id/nonce — случайные. */
    fun seal(sender: Identity, recipient: Identity, plaintext: ByteArray, ts: Long): EnvResult {
        // A fresh 32-byte ephemeral scalar, 16-byte message id and 24-byte XChaCha nonce for each
        // call; the 12-byte outer nonce comes from sealWith's default.
        val esk = randomBytes(32); val msgId = randomBytes(16); val nonce = randomBytes(24)
        return sealWith(sender, recipient, plaintext, ts, esk, msgId, nonce)
    }

    /** Зашифровать и собрать JSON-конверт v2. */
    fun sealEnvelope(sender: Identity, recipient: Identity, plaintext: ByteArray, ts: Long): String {
        val esk = randomBytes(32); val msgId = randomBytes(16); val nonce = randomBytes(24)
        val r = sealWith(sender, recipient, plaintext, ts, esk, msgId, nonce)
        // Field names must match those read by open. "ct" holds the outer AES-GCM ciphertext, and
        // "ononce" is the nonce of that outer layer.
        return "{\"v\":2,\"ts\":$ts,\"msg_id\":\"${b64(msgId)}\",\"ik_s\":\"${b64(sender.pk)}\",\"ik_r\":\"${b64(recipient.pk)}\",\"epk\":\"${b64(r.epk)}\",\"nonce\":\"${b64(nonce)}\",\"ononce\":\"${b64(r.ononce)}\",\"ct\":\"${b64(r.ct)}\",\"sig\":\"${b64(r.sig)}\"}"
    }

    /** Детерминированное ядро: esk/msg_id/nonce — входы. */
    fun sealWith(
        sender: Identity, recipient: Identity, plaintext: ByteArray,
        ts: Long, esk: ByteArray, msgId: ByteArray, nonce: ByteArray,
        ononce: ByteArray = randomBytes(OUTER_NONCE_SIZE),
    ): EnvResult {
        // Only the ephemeral key and the recipient's X25519 key enter the DH. The sender's X25519
        // key goes into the HKDF salt, which binds the key to the sender without adding to the
        // shared secret.
        val epk = x25519Base(esk)
        val dhSR = x25519(esk, recipient.xpk)
        val anchor = epk + sender.xpk + recipient.xpk
        val key = hkdfSha256(dhSR, anchor, msgInfo, 32)
        val aad = envAad(2, ts, msgId, sender.pk, recipient.pk, epk)
        // Plaintext of 10 bytes gives an inner ciphertext of 26 bytes, and then an outer
        // ciphertext of 42 bytes after AES-GCM.
        val ct = aeadEncrypt(key, nonce, aad, plaintext)
        val outerCt = aesSeal(outerKey(key, nonce), ononce, aad, ct)
        // The signature covers a 32-byte BLAKE2b of aad || nonce || ononce || outer ciphertext, so
        // open can check it before any DH or decryption.
        val sig = identitySign(sender, blake2b(32, aad + nonce + ononce + outerCt))
        return EnvResult(epk, outerCt, sig, ononce)
    }

    /** Расшифровать устройством получателя (конверты v1 и v2). */
    fun open(envJson: String, recipient: Identity): ByteArray {
        // A missing field makes the accessor return null and the property access throw, so a
        // malformed envelope fails with an exception rather than a result.
        val o = JsonParser.parseString(envJson).asJsonObject
        val v = o["v"].asInt
        require(v == 1 || v == 2) { "envelope version" }
        val ts = o["ts"].asLong
        val msgId = b64d(o["msg_id"].asString); val ikS = b64d(o["ik_s"].asString)
        // Rejects an envelope addressed to another identity before doing any crypto work.
        val ikR = b64d(o["ik_r"].asString); require(ikR.contentEquals(recipient.pk)) { "wrong recipient" }
        val epk = b64d(o["epk"].asString); val nonce = b64d(o["nonce"].asString)
        val ct = b64d(o["ct"].asString); val sig = b64d(o["sig"].asString)
        // Version 1 has no outer layer, so an empty array takes the place of ononce and the hashed
        // layout matches what a v1 sender signed.
        val ononce = if (v >= 2) b64d(o["ononce"].asString) else ByteArray(0)
        val aad = envAad(v, ts, msgId, ikS, ikR, epk)
        // Verifies the sender signature first. A bad signature throws IllegalArgumentException,
        // and nothing is decrypted.
        require(verifySig(ikS, blake2b(32, aad + nonce + ononce + ct), sig)) { "bad signature" }
        val dhSR = x25519(recipient.xsk, epk)
        // Rebuilds the sender's X25519 key from its Ed25519 key, which gives the same anchor that
        // sealWith built from sender.xpk.
        val anchor = epk + ed25519ToX25519Pub(ikS) + recipient.xpk
        val key = hkdfSha256(dhSR, anchor, msgInfo, 32)
        // Version 2 peels the outer AES-GCM layer first. A failure there already throws "cannot
        // decrypt" from aesOpen.
        val inner = if (v >= 2) aesOpen(outerKey(key, nonce), ononce, aad, ct) else ct
        // Every inner failure is reported with the same message, so a caller cannot tell which
        // step failed.
        return try { aeadDecrypt(key, nonce, aad, inner) } catch (e: Exception) { throw IllegalStateException("cannot decrypt") }
    }

    private val outerTag = "alsarel/v1/outer".toByteArray(Charsets.US_ASCII)
    private val fileTag = "alsarel/v1/file".toByteArray(Charsets.US_ASCII)
    private val randomTag = "alsarel/v1/random".toByteArray(Charsets.US_ASCII)
    /**
     * 12 bytes is the standard GCM IV size, used for envelopes, files and stored blobs.
     */
    private val OUTER_NONCE_SIZE = 12
    /**
     * Four-byte ASCII markers at the start of stored blobs and file ciphertexts. Their presence
     * selects the layered format when opening.
     */
    private val blobMagic = byteArrayOf('S'.code.toByte(), 'B'.code.toByte(), 'L'.code.toByte(), '2'.code.toByte())
    private val fileMagic = byteArrayOf('S'.code.toByte(), 'F'.code.toByte(), '2'.code.toByte(), ':'.code.toByte())
    /**
     * Used both as the GCM tag length (16 × 8 = 128 bits) and as the truncation length of the
     * session and request HMACs.
     */
    private val MAC_SIZE = 16
    /**
     * Uses the inner nonce as salt, so two messages under the same inner key still get different
     * outer keys.
     */
    fun outerKey(innerKey: ByteArray, innerNonce: ByteArray): ByteArray =
        hkdfSha256(innerKey, innerNonce, outerTag, 32)
    /**
     * Derives 32 bytes that depend on both the seed and the extra entropy.
     */
    fun mixSeed(seed: ByteArray, entropy: ByteArray): ByteArray =
        hkdfSha256(seed, entropy, randomTag, 32)
    /**
     * Keys from outerKey are 32 bytes, so this is AES-256. The JDK appends the 16-byte tag to the
     * returned ciphertext, and a new Cipher is created for each call.
     */
    fun aesSeal(key: ByteArray, nonce: ByteArray, aad: ByteArray, ct: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(MAC_SIZE * 8, nonce)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), spec)
        cipher.updateAAD(aad)
        return cipher.doFinal(ct)
    }
    /**
     * Any failure (wrong tag, key, nonce or AAD) becomes IllegalStateException("cannot decrypt").
     */
    fun aesOpen(key: ByteArray, nonce: ByteArray, aad: ByteArray, ct: ByteArray): ByteArray {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(MAC_SIZE * 8, nonce)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), spec)
            cipher.updateAAD(aad)
            return cipher.doFinal(ct)
        } catch (_: Exception) { throw IllegalStateException("cannot decrypt") }
    }

    /**
     * ct is the outer ciphertext and sig the Ed25519 signature over its hash. msgId and the inner
     * nonce are not part of this result.
     */
    class EnvResult(val epk: ByteArray, val ct: ByteArray, val sig: ByteArray, val ononce: ByteArray)

    // ================= MAC сессии и запросов =================
    private val sessOkTag = "alsarel/v1/sessok".toByteArray(Charsets.US_ASCII)
    private val srvRespTag = "alsarel/v1/srvresp".toByteArray(Charsets.US_ASCII)
    private val reqTag = "alsarel/v1/req".toByteArray(Charsets.US_ASCII)
    /** HMAC-SHA-256(sk, "alsarel/v1/sessok" || sid || expires)[:16]. */
    fun sessOk(sk: ByteArray, sid: String, expires: Long): ByteArray =
        hmacSha256(sk, sessOkTag + sid.toByteArray(Charsets.UTF_8) + beLong(expires)).copyOf(MAC_SIZE)
    /**
     * A 32-byte SHA-256 digest, used as the body_hash input of reqMac and inside
     * verifyServiceResponse.
     */
    fun bodyHash(body: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(body)
    /** mac = HMAC-SHA-256(sk, "alsarel/v1/req" || sid || ctr || method || path || body_hash)[:16]. */
    fun reqMac(sk: ByteArray, sid: String, ctr: Long, method: String, path: String, bodyHash: ByteArray): ByteArray =
        hmacSha256(
            sk,
            reqTag + sid.toByteArray(Charsets.UTF_8) + beLong(ctr) +
                method.toByteArray(Charsets.UTF_8) + path.toByteArray(Charsets.UTF_8) + bodyHash
        ).copyOf(MAC_SIZE)
    /**
     * Signed layout: tag, 0, method, 0, path, 0, ts (8 bytes BE), SHA-256(body). The zero bytes
     * mark where each variable-length string ends.
     */
    fun verifyServiceResponse(pub: ByteArray, method: String, path: String, ts: Long, body: ByteArray, sig: ByteArray): Boolean =
        verifySig(pub, srvRespTag + byteArrayOf(0) + method.toByteArray(Charsets.UTF_8) + byteArrayOf(0) + path.toByteArray(Charsets.UTF_8) + byteArrayOf(0) + beLong(ts) + bodyHash(body), sig)

    // ================= Fingerprint =================
    /** BLAKE2b-128(identity_pub), hex верхнего регистра, первые 24 символа, сгруппированы по 4: "XXXX-...". */
    fun fingerprint(pk: ByteArray): String {
        /**
         * 16 hash bytes give 32 hex characters, of which 24 are kept. chunked(4) then makes six
         * groups joined by five hyphens, 29 characters in all.
         */
        val hex = blake2b(16, pk).joinToString("") { "%02X".format(it) }.substring(0, 24)
        return hex.chunked(4).joinToString("-")
    }

    // ================= Bech32m-адрес =================
    private val addressCommit = 20
    private val addressVersion = 1
    /**
     * A 20-byte BLAKE2b of the public key, so the address commits to the key without containing
     * it.
     */
    fun addressCommitment(pub: ByteArray): ByteArray = blake2b(addressCommit, pub)
    /**
     * Payload of 21 bytes: the version byte (1) followed by the 20-byte commitment, encoded under
     * hrp "sc".
     */
    fun addressFromPub(pub: ByteArray): String = bech32mEncode("sc", byteArrayOf(addressVersion.toByte()) + addressCommitment(pub))
    fun addressCommitmentOf(s: String): ByteArray {
        // A null decode result counts as a malformed address and throws IllegalArgumentException,
        // as do the checks that follow.
        val (hrp, data) = requireNotNull(bech32mDecode(s)) { "bad address" }
        require(hrp == "sc") { "bad address hrp" }
        require(data.size == addressCommit + 1 && data[0].toInt() == addressVersion) { "bad address payload" }
        // Drops the version byte and returns only the 20-byte commitment.
        return data.copyOfRange(1, data.size)
    }
    /**
     * Turns any exception from decoding or validation into false.
     */
    fun addressValid(s: String): Boolean = try { addressCommitmentOf(s); true } catch (e: Exception) { false }
    /**
     * Compares with MessageDigest.isEqual. An invalid address still throws here, because this
     * method does not catch exceptions.
     */
    fun pubMatchesAddress(s: String, pub: ByteArray): Boolean =
        MessageDigest.isEqual(addressCommitmentOf(s), addressCommitment(pub))
    // Карточка: JSON {"a": адрес, "n": имя} либо строки — адрес, затем имя.
    fun parseCard(raw: String): Card? {
        // A card can be JSON {"a","n"} or plain lines. Either way the address must be valid or the
        // result is null, and a missing name becomes "".
        val t = raw.trim()
        if (t.startsWith("{")) {
            val o = runCatching { JsonParser.parseString(t).asJsonObject }.getOrNull() ?: return null
            val address = o["a"]?.asString ?: return null
            if (!addressValid(address)) return null
            val name = o["n"]?.asString ?: ""
            return Card(address, name)
        }
        // Blank lines are dropped before indexing. For example, "\n sc1… \n\n Name \n" becomes
        // [address, "Name"], and any lines after the second are ignored.
        val lines = t.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return null
        if (!addressValid(lines[0])) return null
        return Card(lines[0], if (1 < lines.size) lines[1] else "")
    }

    // ================= Bech32m / подписи / случайные байты =================
    fun bech32mEncode(hrp: String, payload: ByteArray): String = Bech32m.encode(hrp, payload)
    /**
     * A null result is treated as an invalid address by addressCommitmentOf.
     */
    fun bech32mDecode(s: String): Pair<String, ByteArray>? = Bech32m.decode(s)
    /**
     * Throws when libsodium cannot convert the key, for example when the bytes are not a valid
     * Ed25519 point.
     */
    fun ed25519ToX25519Pub(pk: ByteArray): ByteArray {
        val out = ByteArray(32)
        check(sodium.convertPublicKeyEd25519ToCurve25519(out, pk)) { "ed25519→x25519" }
        return out
    }
    /**
     * Returns false on mismatch instead of throwing, so each caller decides what to do, usually
     * through require.
     */
    fun verifySig(pk: ByteArray, msg: ByteArray, sig: ByteArray): Boolean =
        sodium.cryptoSignVerifyDetached(sig, msg, msg.size, pk)
    /**
     * Bytes come from libsodium's random generator.
     */
    fun randomBytes(n: Int): ByteArray = sodium.randomBytesBuf(n)

    // --- Файлы: secretbox + внешний AES-GCM ---
    class SecretBox(val nonce: ByteArray, val ct: ByteArray)
    /**
     * fk is the per-file key, nonceB64 the secretbox nonce in Base64, and blob the magic + outer
     * nonce + outer ciphertext.
     */
    class FileBlob(val fk: ByteArray, val nonceB64: String, val blob: ByteArray)
    /**
     * libsodium secretbox (XSalsa20-Poly1305) with a 24-byte nonce. The output is the message plus
     * 16 bytes.
     */
    fun secretboxSeal(key: ByteArray, msg: ByteArray): SecretBox {
        val nonce = randomBytes(24)
        val ct = ByteArray(msg.size + 16)
        check(sodium.cryptoSecretBoxEasy(ct, msg, msg.size.toLong(), nonce, key)) { "secretbox seal" }
        val fileNonce = randomBytes(OUTER_NONCE_SIZE)
        // The fixed file tag serves as the AAD of the outer layer. Only the inner nonce is
        // returned separately; the outer nonce travels inside the blob.
        val outerCt = aesSeal(outerKey(key, nonce), fileNonce, fileTag, ct)
        // Blob layout: 4-byte magic, 12-byte nonce, outer ciphertext. A 100-byte file gives an
        // inner 116, an outer 132 and a blob of 148 bytes.
        return SecretBox(nonce, fileMagic + fileNonce + outerCt)
    }
    fun secretboxOpen(key: ByteArray, nonce: ByteArray, ct: ByteArray): ByteArray {
        // The layered format is chosen only when the input is longer than 16 bytes and starts with
        // the magic. Anything else is treated as a bare secretbox ciphertext.
        val inner = if (ct.size > fileMagic.size + OUTER_NONCE_SIZE && fileMagic.indices.all { ct[it] == fileMagic[it] }) {
            val fileNonce = ct.copyOfRange(fileMagic.size, fileMagic.size + OUTER_NONCE_SIZE)
            aesOpen(
                outerKey(key, nonce),
                fileNonce,
                fileTag,
                ct.copyOfRange(fileMagic.size + OUTER_NONCE_SIZE, ct.size),
            )
        } else {
            ct
        }
        // The inner ciphertext must hold the 16-byte tag, or this allocation throws.
        val out = ByteArray(inner.size - 16)
        check(sodium.cryptoSecretBoxOpenEasy(out, inner, inner.size.toLong(), nonce, key)) { "cannot decrypt" }
        return out
    }
    fun encryptFile(bytes: ByteArray): FileBlob {
        // A fresh random key for each file. It is returned so it can be sent inside the file
        // message, and it is not kept anywhere in this class.
        val fk = randomBytes(32)
        val box = secretboxSeal(fk, bytes)
        return FileBlob(fk, b64(box.nonce), box.ct)
    }
    /** Обёртка-ссылка для отправки файла: {"type":"file","fk","nonce","name","mime","size","id"} (файл — в вызывающем). */
    fun fileMessage(fk: ByteArray, nonceB64: String, name: String, mime: String, size: Int, id: String): String =
        "{\"type\":\"file\",\"fk\":\"${b64(fk)}\",\"nonce\":\"$nonceB64\",\"name\":${jsonStr(name)},\"mime\":${jsonStr(mime)},\"size\":$size,\"id\":${jsonStr(id)}}"
    /**
     * Reads the "fk" and "nonce" fields written by fileMessage. A missing field throws
     * NullPointerException through !!.
     */
    fun openFile(metaJson: String, blob: ByteArray): ByteArray {
        val o = JsonParser.parseString(metaJson).asJsonObject
        return secretboxOpen(b64d(o["fk"]!!.asString), b64d(o["nonce"]!!.asString), blob)
    }
    /**
     * Escapes only the quote, backslash, \n, \r and \t; all other characters are copied as is.
     */
    private fun jsonStr(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) when (c) {
            '"' -> sb.append("\\\""); '\\' -> sb.append("\\\\"); '\n' -> sb.append("\\n"); '\r' -> sb.append("\\r"); '\t' -> sb.append("\\t"); else -> sb.append(c)
        }
        return sb.append("\"").toString()
    }

    // ================= QR-сопряжение =================
    private val webTag = "alsarel/v1/web".toByteArray(Charsets.US_ASCII)
    private val webKeyTag = "alsarel/v1/webkey".toByteArray(Charsets.US_ASCII)
    /** Запечатать seed на эфемерный X25519-ключ веб-клиента. Возвращает JSON-строку. */
    fun sealWebKey(webEphPub: ByteArray, seed: ByteArray): String {
        // A fresh ephemeral key for each call, so sealing the same seed twice gives different epk
        // and ct values.
        val eskWeb = randomBytes(32)
        val ephPub = x25519Base(eskWeb)
        val dhW = x25519(eskWeb, webEphPub)
        // Both public keys go into the salt, which ties the derived key to this particular pair of
        // ephemeral keys.
        val anchor = ephPub + webEphPub
        val wk = hkdfSha256(dhW, anchor, webKeyTag, 32)
        val nonce = randomBytes(24)
        // The tag doubles as the AEAD associated data. The ciphertext is the seed plus 16 bytes.
        val ct = aeadEncrypt(wk, nonce, webKeyTag, seed)
        return "{\"v\":1,\"epk\":\"${b64(ephPub)}\",\"nonce\":\"${b64(nonce)}\",\"ct\":\"${b64(ct)}\"}"
    }
    class QRInfo(val webEphPub: ByteArray, val pairToken: String)
    fun verifyQRPayload(qrStr: String, pinnedServerIk: ByteArray?): QRInfo {
        /**
         * The payload is "SCQ1:" followed by URL-safe Base64 of a JSON object. The substring(5)
         * strips exactly that prefix.
         */
        require(qrStr.startsWith("SCQ1:")) { "bad qr prefix" }
        val jsonBytes = b64urld(qrStr.substring(5))
        val o = JsonParser.parseString(String(jsonBytes)).asJsonObject
        val serverIk = b64d(o["server_ik"]!!.asString)
        val webEphPub = b64d(o["web_eph_pub"]!!.asString)
        val pairToken = o["pair_token"]!!.asString
        val qrNonce = o["nonce"]!!.asString
        val ts = o["ts"]!!.asLong
        val sig = b64d(o["sig"]!!.asString)
        /**
         * Signed message: tag || web_eph_pub || pair_token || nonce (both ASCII) || ts (8 bytes
         * BE), with no separators between fields.
         */
        val msg = webTag + webEphPub + pairToken.toByteArray(Charsets.US_ASCII) + qrNonce.toByteArray(Charsets.US_ASCII) + beLong(ts)
        /**
         * The key used for verification comes from the payload itself. Only the pinned comparison
         * below ties it to a known server, and that comparison is skipped when pinnedServerIk is
         * null.
         */
        require(verifySig(serverIk, msg, sig)) { "bad server signature" }
        if (pinnedServerIk != null) require(serverIk.contentEquals(pinnedServerIk)) { "unknown server key" }
        return QRInfo(webEphPub, pairToken)
    }

    // ================= Зашифрованные хранилища =================
    private val bookTag = "alsarel/v1/book".toByteArray(Charsets.US_ASCII)
    private val historyTag = "alsarel/v1/history".toByteArray(Charsets.US_ASCII)
    private val inviteTag = "alsarel/v1/invites".toByteArray(Charsets.US_ASCII)
    /**
     * The tag is used as both HKDF salt and info. Each store gets its own key from the same seed,
     * and its tag is also the AAD of both layers.
     */
    fun sealBook(seed: ByteArray, json: String): String = sealBlob(hkdfSha256(seed, bookTag, bookTag, 32), bookTag, json)
    fun openBook(seed: ByteArray, blobB64: String): String = openBlob(hkdfSha256(seed, bookTag, bookTag, 32), bookTag, blobB64)
    /**
     * The peer's public key goes into the salt, so every conversation history has a separate key.
     */
    fun sealHistory(seed: ByteArray, peerPub: ByteArray, json: String): String = sealBlob(hkdfSha256(seed, historyTag + peerPub, historyTag, 32), historyTag, json)
    fun openHistory(seed: ByteArray, peerPub: ByteArray, blobB64: String): String = openBlob(hkdfSha256(seed, historyTag + peerPub, historyTag, 32), historyTag, blobB64)
    fun sealInviteBook(seed: ByteArray, json: String): String = sealBlob(hkdfSha256(seed, inviteTag, inviteTag, 32), inviteTag, json)
    fun openInviteBook(seed: ByteArray, blobB64: String): String = openBlob(hkdfSha256(seed, inviteTag, inviteTag, 32), inviteTag, blobB64)
    private fun sealBlob(key: ByteArray, tag: ByteArray, json: String): String {
        val nonce = randomBytes(24)
        val plaintext = json.toByteArray(Charsets.UTF_8)
        val ct = aeadEncrypt(key, nonce, tag, plaintext)
        val outerNonce = randomBytes(OUTER_NONCE_SIZE)
        // The outer key comes from the inner key and its nonce, as in sealWith.
        val outer = aesSeal(outerKey(key, nonce), outerNonce, tag, ct)
        // Layout: 4-byte magic, 24-byte nonce, 12-byte outer nonce, outer ciphertext. A 10-byte
        // JSON gives an inner 26, an outer 42, a blob of 82 bytes and 112 Base64 characters.
        return b64(blobMagic + nonce + outerNonce + outer)
    }
    private fun openBlob(key: ByteArray, tag: ByteArray, blobB64: String): String {
        val blob = b64d(blobB64)
        // The layered format needs more than 40 bytes and the magic. Otherwise the blob is read as
        // the single-layer form of nonce then ciphertext.
        if (blob.size > blobMagic.size + 24 + OUTER_NONCE_SIZE && blobMagic.indices.all { blob[it] == blobMagic[it] }) {
            val nonce = blob.copyOfRange(blobMagic.size, blobMagic.size + 24)
            val outerNonce = blob.copyOfRange(blobMagic.size + 24, blobMagic.size + 24 + OUTER_NONCE_SIZE)
            val outer = aesOpen(outerKey(key, nonce), outerNonce, tag, blob.copyOfRange(blobMagic.size + 24 + OUTER_NONCE_SIZE, blob.size))
            return try { String(aeadDecrypt(key, nonce, tag, outer), Charsets.UTF_8) } catch (e: Exception) { throw IllegalStateException("cannot decrypt") }
        }
        // A single-layer blob shorter than 24 bytes makes copyOfRange throw.
        val nonce = blob.copyOfRange(0, 24)
        val ct = blob.copyOfRange(24, blob.size)
        return try { String(aeadDecrypt(key, nonce, tag, ct), Charsets.UTF_8) } catch (e: Exception) { throw IllegalStateException("cannot decrypt") }
    }

    // ================= Бэкап профиля =================
    private val backupTag = "backup/v1".toByteArray(Charsets.US_ASCII)
    /**
     * t is the Argon2 pass count and m the memory in KiB. len is the derived key length, and p is
     * written into the backup header.
     */
    class KdfParams(val t: Int, val m: Int, val p: Int, val len: Int)
    fun argon2id(password: ByteArray, salt: ByteArray, t: Int, mKib: Int, len: Int): ByteArray {
        val out = ByteArray(len)
        // libsodium takes memory in bytes, so 32768 KiB becomes 33,554,432 bytes (32 MiB).
        check(sodium.cryptoPwHash(out, len, password, password.size, salt, t.toLong(), NativeLong(mKib * 1024L), PwHash.Alg.PWHASH_ALG_ARGON2ID13)) { "argon2id (cryptoPwHash)" }
        return out
    }
    /**
     * The info string ends with the decimal index, for example "alsarel/v1/key0" or
     * "alsarel/v1/key12". The same master seed and index always give the same 32 bytes.
     */
    fun keySeed(masterSeed: ByteArray, index: Int): ByteArray =
        hkdfSha256(masterSeed, "alsarel/v1/key".toByteArray(Charsets.US_ASCII), "alsarel/v1/key$index".toByteArray(Charsets.US_ASCII), 32)
    private fun backupPayload(displayName: String, masterSeed: ByteArray, keyCount: Int): ByteArray {
        val nameBytes = displayName.toByteArray(Charsets.UTF_8)
        // The length is one byte: a longer name is cut after its last whole character within 255 bytes.
        var n = minOf(nameBytes.size, 255)
        // UTF-8 continuation bytes match 10xxxxxx. Example: 254 ASCII bytes followed by a 2-byte
        // character puts index 255 on a continuation byte, so n becomes 254 and the whole
        // character is dropped.
        while (n < nameBytes.size && (nameBytes[n].toInt() and 0xC0) == 0x80) n--
        return byteArrayOf(1, n.toByte()) + nameBytes.copyOf(n) + byteArrayOf(keyCount.toByte()) + masterSeed
    }
    fun sealProfile(password: ByteArray, name: String, masterSeed: ByteArray, keyCount: Int): String =
        sealProfileNonce(password, name, masterSeed, keyCount, randomBytes(16), randomBytes(24), KdfParams(3, 32768, 1, 32))
    fun sealProfileNonce(password: ByteArray, name: String, masterSeed: ByteArray, keyCount: Int, salt: ByteArray, nonce: ByteArray, kdf: KdfParams): String {
        val key = argon2id(password, salt, kdf.t, kdf.m, kdf.len)
        val ct = aeadEncrypt(key, nonce, backupTag, backupPayload(name, masterSeed, keyCount))
        // 8-byte header: version, t, m as 4 big-endian bytes (32768 gives 00 00 80 00), p, len. It
        // is followed by the 16-byte salt and the 24-byte nonce, 48 bytes before the ciphertext.
        val header = byteArrayOf(
            1,
            kdf.t.toByte(),
            (kdf.m ushr 24).toByte(),
            (kdf.m ushr 16).toByte(),
            (kdf.m ushr 8).toByte(),
            kdf.m.toByte(),
            kdf.p.toByte(),
            kdf.len.toByte(),
        )
        return "SCB2:" + Base32.encode(header + salt + nonce + ct)
    }
    fun openProfile(s: String, password: ByteArray): ProfileBackup {
        require(s.startsWith("SCB2:")) { "bad backup prefix" }
        val b = Base32.decode(s.substring(5))
        // 48 bytes is the header, salt and nonce without any ciphertext. A ciphertext shorter than
        // 16 bytes would still fail in aeadDecrypt.
        require(b.size >= 48 && b[0].toInt() == 1) { "bad backup" }
        val t = b[1].toInt() and 0xff
        val m = ((b[2].toInt() and 0xff) shl 24) or ((b[3].toInt() and 0xff) shl 16) or ((b[4].toInt() and 0xff) shl 8) or (b[5].toInt() and 0xff)
        val len = b[7].toInt() and 0xff
        val salt = b.copyOfRange(8, 24)
        val nonce = b.copyOfRange(24, 48)
        val ct = b.copyOfRange(48, b.size)
        // Derives the key from the stored t, m and len, so a backup sealed with other parameters
        // can still be opened.
        val key = argon2id(password, salt, t, m, len)
        // A wrong password or an altered backup makes this throw IllegalStateException from the
        // AEAD check.
        val pt = aeadDecrypt(key, nonce, backupTag, ct)
        require(pt.size >= 3 && pt[0].toInt() == 1) { "bad payload" }
        val nameLen = pt[1].toInt() and 0xff
        val displayName = String(pt, 2, nameLen, Charsets.UTF_8)
        // Reads keyCount right after the name. Its offset therefore depends on nameLen, and a
        // payload too short for it throws.
        val keyCount = pt[2 + nameLen].toInt() and 0xff
        val masterSeed = pt.copyOfRange(3 + nameLen, pt.size)
        // Exactly 32 bytes must remain after keyCount, so a truncated payload, or one with extra
        // trailing bytes, is rejected.
        require(masterSeed.size == 32) { "bad master seed" }
        return ProfileBackup(displayName, masterSeed, keyCount)
    }
}
