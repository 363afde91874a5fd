/*
 * An HTTP client for a JSON API that turns each call into one or more `HttpURLConnection`
 * requests. `handshake` runs the auth begin/finish exchange and returns a `Session`. Every later
 * authenticated call builds its Authorization header through `authHeader`, which takes the next
 * counter value from that session. Small payloads go through `request`, which also checks response
 * signatures on the paths in `signedPaths` against the service key given to the constructor. Large
 * messages, batches and files are split into chunks through `chunkRequest`, and downloads fall
 * back to `Range` windows. The `onUnauthorized` and `onImpostor` callbacks are the shared hooks
 * that report auth failures and signature failures to the caller.
 */
package alsarel.client

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import alsarel.crypto.Core
import alsarel.crypto.Identity
import alsarel.crypto.ServerKey
import alsarel.util.AppLog

/**
 * HTTP client for the Star.Chat service. Cryptographic operations are delegated
 * to [Core]; authenticated requests carry a per-session MAC in the Authorization header.
 */
class Client(
    private val serverUrl: String,
    private val certPinSha256: String? = null,
    private val core: Core,
    pinnedServerIkB64: String = "",
    private val proxy: ProxyConfig = ProxyConfig(),
) {
    /** Соединение с сервисом; при заданном пине — TLS с проверкой leaf-сертификата по SHA-256. */
    private fun openConn(path: String): HttpURLConnection {
        val c = ProxyAuth.connection(URL(serverUrl.trimEnd('/') + path), proxy)
        c.connectTimeout = 10_000; c.readTimeout = 10_000
        // The pinned TLS context is installed only when a pin was supplied and the connection is
        // HTTPS, so a plain HTTP URL gets no pinning at all.
        if (certPinSha256 != null && c is HttpsURLConnection) {
            c.sslSocketFactory = pinnedContext(certPinSha256).socketFactory
            c.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
        return c
    }

    /**
     * This is decoded once at construction. If `b64d` yields null, every 2xx response on a signed
     * path fails the check in `request` and is reported as an impostor.
     */
    private val serviceServerPub: ByteArray? = core.b64d(pinnedServerIkB64)

    /** Пути, чьи ответы сервис подписывает своим identity-ключом (X-Star-Server-Sig). */
    private val signedPaths = setOf(
        "/api/v1/info", "/api/v1/version", "/api/v1/server/identity",
        "/api/v1/auth/begin", "/api/v1/auth/finish", "/api/v1/presence", "/api/v1/stats", "/api/apk/version",
    )
    private val gson = Gson()

    /**
     * Builds the header value "sid counter mac". The MAC binds the session key, sid, counter,
     * method, path and body hash, so a header built for one path or body cannot match another.
     */
    private fun authHeader(s: Session, method: String, path: String, bodyHash: ByteArray): String {
        // Each header uses up one counter value, even when the request that carries it later
        // fails; the first header after a handshake carries 1.
        val ctr = s.next()
        val mac = core.reqMac(s.sk, s.sid, ctr, method, path, bodyHash)
        return "${s.sid} $ctr ${core.b64url(mac)}"
    }

    /**
     * Sends an optional JSON body and optionally signs it with a session. It returns the response
     * text on 2xx, checks the service signature on signed paths, and turns any other status into
     * an `IOException` that carries the error body.
     */
    private fun request(method: String, path: String, body: JsonObject? = null, session: Session? = null): String {
        val c = openConn(path)
        c.requestMethod = method
        // Without a body the MAC still covers the hash of a zero-length array, so GET and
        // body-less POST calls are signed the same way.
        val raw = body?.let { gson.toJson(it).toByteArray(Charsets.UTF_8) } ?: ByteArray(0)
        // Request properties must be set before the output stream is opened, because
        // `HttpURLConnection` rejects header changes once it has connected.
        if (session != null) c.setRequestProperty("Authorization", authHeader(session, method, path, core.bodyHash(raw)))
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(raw) }
        }
        // Reading `responseCode` is what actually sends the request and waits for the status line.
        val code = c.responseCode
        // On an error status `errorStream` can be null, in which case the text becomes an empty
        // string rather than throwing.
        val text = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.readText() ?: ""
        // Сервис подписывает свои ответы. Отсутствие/невалидность подписи на
        // ключевых путях = подмена сервиса.
        val tsH = c.getHeaderField("X-Star-Server-Ts")
        val sigH = c.getHeaderField("X-Star-Server-Sig")
        // Only successful responses on the listed paths are checked. Error responses and all other
        // paths are returned without any signature check.
        if (code in 200..299 && path in signedPaths) {
            // The signature covers the method, the path, the timestamp taken from the header and
            // the exact response text bytes. A missing header, a timestamp that `toLong` cannot
            // parse, or any exception thrown during verification all count as failure.
            val ok = serviceServerPub != null && tsH != null && sigH != null && try {
                core.verifyServiceResponse(serviceServerPub, method, path, tsH.toLong(),
                    text.toByteArray(Charsets.UTF_8), core.b64d(sigH))
            } catch (_: Exception) { false }
            // The callback runs before the throw, so listeners are told even when the caller
            // swallows the exception.
            if (!ok) { onImpostor?.invoke(); throw ServerImpostorException() }
        }
        // `onUnauthorized` fires only for a 401 on a request that carried a session; a 401 on an
        // unauthenticated call just throws.
        if (code !in 200..299) { if (code == 401 && session != null) onUnauthorized?.invoke(); throw IOException("HTTP $code: $text") }
        return text
    }

    /** Вызывается при 401 на авторизованном запросе. */
    var onUnauthorized: (() -> Unit)? = null

    /** Вызывается, когда подпись или identity-ключ сервиса не прошли проверку. */
    var onImpostor: (() -> Unit)? = null

    /**
     * This extends `IOException`, so callers that catch `IOException` also catch signature and
     * identity failures unless they test for this type first.
     */
    class ServerImpostorException : IOException("server identity mismatch")

    fun register(ik: String, accessCode: String) {
        request(
            "POST",
            "/api/v1/register",
            JsonObject().apply {
                addProperty("ik", ik)
                addProperty("access_code", accessCode)
            },
        )
    }

    /**
     * The `device_id` field is sent only when the id is non-empty; `device` is always sent.
     */
    fun authBegin(ik: String, cEphPubB64: String, device: String = "Android", deviceId: String = ""): AuthChallenge {
        val body = JsonObject().apply {
            addProperty("ik", ik)
            addProperty("c_eph", cEphPubB64)
            addProperty("device", device)
            if (deviceId.isNotEmpty()) addProperty("device_id", deviceId)
        }
        // `/auth/begin` is a signed path, so this response passes the constructor-key signature
        // check in `request` before the challenge is parsed.
        return gson.fromJson(request("POST", "/api/v1/auth/begin", body), AuthChallenge::class.java)
    }

    fun authFinish(
        ik: String,
        nonce: String,
        epoch: Long,
        ts: Long,
        sig: String,
    ): AuthResult =
        gson.fromJson(
            request(
                "POST",
                "/api/v1/auth/finish",
                JsonObject().apply {
                    addProperty("ik", ik)
                    addProperty("nonce", nonce)
                    addProperty("epoch", epoch)
                    addProperty("ts", ts)
                    addProperty("sig", sig)
                },
            ),
            AuthResult::class.java,
        )

    /** Full handshake: server authenticity first — verify, only then sign. */
    @Throws(IOException::class)
    fun handshake(id: Identity, pinnedServerIkB64: String, device: String = "Android", deviceId: String = ""): Session {
        // The steps run in a fixed order: create an ephemeral key, get the challenge, verify the
        // server's signature, and only then sign and finish. After that the session key is derived
        // and the server must prove it holds that key.
        val ikB64 = core.b64(id.pk)
        // A fresh 32-byte ephemeral secret is made for each handshake and never leaves this
        // method; only its public half produced by `x25519Base` is sent.
        val cEphSecret = core.randomBytes(32)
        val cEphPub = core.x25519Base(cEphSecret)
        val ch = authBegin(ikB64, core.b64(cEphPub), device, deviceId)
        val nonce = core.b64d(ch.nonce)
        val sEph = core.b64d(ch.sEph)
        // The server's signature over nonce, epoch, timestamp and both ephemeral public keys is
        // checked with the key passed to this method rather than the constructor's key. The client
        // signs nothing if this fails.
        if (!core.authSrvVerify(core.b64d(pinnedServerIkB64), nonce, ch.epoch, ch.ts, cEphPub, sEph, core.b64d(ch.srvSig))) {
            onImpostor?.invoke()
            throw ServerImpostorException()
        }
        // The client's signature covers the same challenge values and both ephemeral keys, tying
        // it to this one exchange.
        val sig = core.b64(core.authSign(id, nonce, ch.epoch, ch.ts, cEphPub, sEph))
        val result = authFinish(ikB64, ch.nonce, ch.epoch, ch.ts, sig)
        // The session key is computed locally from the client's ephemeral secret, the server's
        // ephemeral key and the client identity key; it is never received from the server.
        val sk = core.sessionKey(cEphSecret, sEph, cEphPub, sEph, id.pk)
        // The server's `srvMac` must equal the MAC computed locally over sid and expiry, which
        // shows that both sides derived the same key.
        val expected = core.sessOk(sk, result.sid, result.expires)
        // `MessageDigest.isEqual` compares in constant time. A mismatch throws a plain
        // `IOException` and does not call `onImpostor`.
        if (!MessageDigest.isEqual(expected, core.b64urld(result.srvMac))) {
            throw IOException("server key confirmation failed")
        }
        // A new `Session` starts its counter at zero, so its first authenticated request carries
        // counter 1.
        return Session(result.sid, sk, result.expires)
    }

    fun logout(session: Session) {
        request("POST", "/api/v1/logout", session = session)
    }

    fun sessionsList(session: Session): JsonObject =
        gson.fromJson(
            request("POST", "/api/v1/sessions/list", JsonObject(), session),
            JsonObject::class.java,
        )

    fun sessionsClose(session: Session, id: String) {
        request(
            "POST",
            "/api/v1/sessions/close",
            JsonObject().apply { addProperty("id", id) },
            session,
        )
    }

    fun inviteStatus(session: Session): JsonObject =
        gson.fromJson(
            request("GET", "/api/v1/invites", session = session),
            JsonObject::class.java,
        )

    /** Книга приглашений: получить / сохранить blob вместе с хешами. */
    fun inviteBookGet(session: Session): JsonObject =
        gson.fromJson(request("GET", "/api/v1/invites/book", session = session), JsonObject::class.java)
    fun inviteBookPut(session: Session, blob: String, hashes: List<String>) {
        val body = JsonObject().apply {
            addProperty("blob", blob)
            val arr = JsonArray(); hashes.forEach { arr.add(it) }
            add("hashes", arr)
        }
        request("PUT", "/api/v1/invites/book", body, session)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun send(session: Session, envelope: JsonObject) {
        val raw = gson.toJson(envelope).toByteArray(Charsets.UTF_8)
        // The threshold applies to the serialized JSON size: 15_000 bytes still goes in one
        // request, while 15_001 uses init, chunk and complete.
        if (raw.size <= 15_000) { // маленькое сообщение — одним запросом
            request("POST", "/api/v1/send", envelope, session)
            return
        }
        // The hash of the whole serialized envelope is sent both at init and at complete, so the
        // server can check the reassembled bytes.
        val sha = sha256hex(raw)
        val init = JsonObject().apply { addProperty("size", raw.size); addProperty("sha256", sha) }
        val meta = gson.fromJson(request("POST", "/api/v1/send/init", init, session), JsonObject::class.java)
        val uid = meta.get("uid").asString
        // The chunk size comes from the init response and falls back to 15_000 when the server
        // omits it.
        val chunk = meta.get("chunk_size")?.asInt ?: 15_000
        var off = 0; var idx = 0
        // For example, 40_000 bytes in 15_000-byte chunks gives idx 0 for [0,15000), idx 1 for
        // [15000,30000) and idx 2 for [30000,40000).
        while (off < raw.size) {
            val part = raw.copyOfRange(off, minOf(off + chunk, raw.size))
            // The uid is URL-encoded, and the full path including the query string is what
            // `chunkRequest` puts into the MAC.
            val path = "/api/v1/send/chunk?uid=${java.net.URLEncoder.encode(uid, "UTF-8")}&idx=$idx"
            // Each attempt builds a new Authorization header, so a retried chunk uses a new
            // counter value.
            for (attempt in 1..3) { // до 3 попыток на чанк
                try { chunkRequest(session, path, part); break }
                catch (e: Exception) {
                    AppLog.add("send chunk $idx attempt $attempt failed", e)
                    // The backoff is 300 ms after the first failure and 600 ms after the second;
                    // the third failure rethrows the last exception.
                    if (attempt == 3) throw e; Thread.sleep(300L * attempt)
                }
            }
            idx++; off += chunk
        }
        request("POST", "/api/v1/send/complete", JsonObject().apply { addProperty("uid", uid); addProperty("sha256", sha) }, session)
    }

    /** Пакет конвертов одним запросом; крупный пакет уходит по чанкам. */
    @Throws(IOException::class, InterruptedException::class)
    fun sendBatch(session: Session, envelopes: List<JsonObject>) {
        val arr = JsonArray(); envelopes.forEach { arr.add(it) }
        val body = JsonObject().apply { add("envelopes", arr) }
        val raw = gson.toJson(body).toByteArray(Charsets.UTF_8)
        // The same 15_000-byte threshold applies, measured on the whole `{"envelopes":[...]}` body
        // rather than on each envelope.
        if (raw.size <= 15_000) { request("POST", "/api/v1/send_batch", body, session); return }
        val sha = sha256hex(raw)
        val init = JsonObject().apply { addProperty("size", raw.size); addProperty("sha256", sha) }
        val meta = gson.fromJson(request("POST", "/api/v1/send_batch/init", init, session), JsonObject::class.java)
        val uid = meta.get("uid").asString
        val chunk = meta.get("chunk_size")?.asInt ?: 15_000
        var off = 0; var idx = 0
        while (off < raw.size) {
            val part = raw.copyOfRange(off, minOf(off + chunk, raw.size))
            // Chunks for a batch are posted to the same `/send/chunk` path as single messages;
            // only init and complete use the `send_batch` paths.
            val path = "/api/v1/send/chunk?uid=${java.net.URLEncoder.encode(uid, "UTF-8")}&idx=$idx"
            // The retry schedule matches `send` (three attempts, 300 and 600 ms waits), but failed
            // attempts are not written to `AppLog`.
            for (attempt in 1..3) { try { chunkRequest(session, path, part); break } catch (e: Exception) { if (attempt == 3) throw e; Thread.sleep(300L * attempt) } }
            idx++; off += chunk
        }
        request("POST", "/api/v1/send_batch/complete", JsonObject().apply { addProperty("uid", uid); addProperty("sha256", sha) }, session)
    }

    /** Диагностический отчёт без аутентификации. */
    fun debugReport(body: JsonObject) { request("POST", "/api/v1/debug", body, null) }

    /**
     * Returns only the messages; the `pending` list from the same response is dropped here.
     */
    fun sync(session: Session): List<JsonObject> = syncPage(session).messages

    data class SyncPage(val messages: List<JsonObject>, val pending: List<String>)

    fun syncPage(session: Session): SyncPage {
        val body = request("POST", "/api/v1/sync", JsonObject(), session)
        val j = gson.fromJson(body, JsonObject::class.java)
        /**
         * When the response has no `messages` or `pending` array, an empty list is returned
         * instead of throwing.
         */
        val msgs = j.getAsJsonArray("messages")?.map { it.asJsonObject } ?: emptyList()
        val pending = j.getAsJsonArray("pending")?.map { it.asString } ?: emptyList()
        return SyncPage(msgs, pending)
    }

    /** Принять / отклонить запрос контакта. */
    fun acceptContact(session: Session, peerIk: String) {
        contactDecision(session, peerIk, "accept")
    }
    fun declineContact(session: Session, peerIk: String) {
        contactDecision(session, peerIk, "decline")
    }

    private fun contactDecision(session: Session, peerIk: String, action: String) {
        // The action string becomes part of the path, so accept and decline differ only by
        // endpoint; both send the same body.
        request("POST", "/api/v1/contacts/$action", JsonObject().apply { addProperty("peer_ik", peerIk) }, session)
    }

    /** Удалить аккаунт на сервере. */
    fun deleteAccount(session: Session) {
        request("POST", "/api/v1/account/delete", JsonObject().apply { addProperty("confirm", true) }, session)
    }

    fun ack(session: Session, msgId: String, sig: String) {
        request(
            "POST",
            "/api/v1/ack",
            JsonObject().apply {
                addProperty("msg_id", msgId)
                addProperty("sig", sig)
            },
            session,
        )
    }

    /**
     * No session is sent, and `/version` is a signed path, so the parsed object has already passed
     * the signature check.
     */
    fun version(): JsonObject =
        gson.fromJson(request("GET", "/api/v1/version"), JsonObject::class.java)

    /** Скачать APK в файл. true при HTTP 2xx (файл записан), false иначе. */
    @Throws(IOException::class)
    fun apkFile(destFile: java.io.File): Boolean {
        // This calls `openConn` directly rather than `request`, so the download carries no
        // Authorization header and no response signature check.
        val c = openConn("/api/apk/file")
        // The 60-second read timeout replaces the 10-second default set in `openConn`, to allow
        // for a large body.
        c.requestMethod = "GET"; c.readTimeout = 60_000
        val code = c.responseCode
        // On a non-2xx status the error stream is closed and the destination file is never opened.
        if (code !in 200..299) { c.errorStream?.close(); return false }
        // `File.outputStream()` truncates any existing file before the response bytes are copied
        // in.
        c.inputStream.use { inp -> destFile.outputStream().use { out -> inp.copyTo(out) } }
        return true
    }

    /** Пакетный онлайн-статус контактов. */
    fun presence(session: Session, iks: List<String>): JsonObject {
        // Both presence methods post to the same signed path. They differ only in whether the
        // array is sent under `iks` or `addresses`.
        val body = JsonObject().apply {
            add("iks", JsonArray().also { a -> iks.forEach { a.add(it) } })
        }
        return gson.fromJson(
            request("POST", "/api/v1/presence", body, session), JsonObject::class.java
        )
    }

    /** Presence по мессенджер-адресам. */
    fun presenceByAddress(session: Session, addresses: List<String>): JsonObject {
        val body = JsonObject().apply {
            add("addresses", JsonArray().also { a -> addresses.forEach { a.add(it) } })
        }
        return gson.fromJson(
            request("POST", "/api/v1/presence", body, session), JsonObject::class.java
        )
    }

    fun storage(session: Session): JsonObject =
        gson.fromJson(
            request("POST", "/api/v1/storage", JsonObject(), session),
            JsonObject::class.java,
        )

    /** Резолв адреса (без аутентификации). */
    fun resolve(address: String): JsonObject {
        // Sent without a session, so no Authorization header is attached and a 401 does not
        // trigger `onUnauthorized`.
        val body = JsonObject().apply { addProperty("address", address) }
        return gson.fromJson(
            request("POST", "/api/v1/resolve", body), JsonObject::class.java
        )
    }

    /** Публичный identity-ключ сервиса (GET /server/identity, без auth). */
    fun serverIdentity(): String =
        gson.fromJson(
            request("GET", "/api/v1/server/identity"), JsonObject::class.java
        ).get("server_ik").asString

    // ── Сопряжение с веб-кабинетом (begin/poll без auth, approve — из сессии) ──
    fun webBegin(webEphPubB64: String): JsonObject {
        // Web pairing begin and poll run without a session; only approve, which delivers the
        // envelope, is signed with the session.
        val body = JsonObject().apply { addProperty("web_eph_pub", webEphPubB64) }
        return gson.fromJson(request("POST", "/api/v1/web/begin", body), JsonObject::class.java)
    }
    fun webApprove(session: Session, pairToken: String, envelope: String) {
        val body = JsonObject().apply { addProperty("pair_token", pairToken); addProperty("envelope", envelope) }
        request("POST", "/api/v1/web/approve", body, session)
    }

    /** Адресная книга на сервере: blob (base64) и флаг encrypted. */
    fun bookPut(session: Session, blobB64: String, encrypted: Boolean) {
        // The server stores the blob as given; the `encrypted` flag is only a field next to it,
        // and this method does no encryption.
        val body = JsonObject().apply { addProperty("blob", blobB64); addProperty("encrypted", encrypted) }
        request("POST", "/api/v1/book/put", body, session)
    }
    fun bookGet(session: Session): JsonObject =
        gson.fromJson(request("POST", "/api/v1/book/get", JsonObject(), session), JsonObject::class.java)

    /** История чата на сервере: blob по peer_ik контакта. */
    fun historyPut(session: Session, peerIk: String, blobB64: String, encrypted: Boolean) {
        val body = JsonObject().apply {
            addProperty("peer_ik", peerIk); addProperty("blob", blobB64); addProperty("encrypted", encrypted)
        }
        request("POST", "/api/v1/history/put", body, session)
    }
    fun historyGet(session: Session, peerIk: String): JsonObject =
        gson.fromJson(request("POST", "/api/v1/history/get", JsonObject().apply { addProperty("peer_ik", peerIk) }, session), JsonObject::class.java)
    fun historyList(session: Session): JsonObject =
        gson.fromJson(request("POST", "/api/v1/history/list", JsonObject(), session), JsonObject::class.java)

    fun webPoll(pairToken: String): JsonObject {
        val body = JsonObject().apply { addProperty("pair_token", pairToken) }
        return gson.fromJson(request("POST", "/api/v1/web/poll", body), JsonObject::class.java)
    }

    /**
     * Gson fills these fields from the auth/begin response; `SerializedName` maps the snake_case
     * JSON names, and the other fields match by name.
     */
    data class AuthChallenge(
        val nonce: String,
        val epoch: Long,
        val ts: Long,
        @SerializedName("s_eph") val sEph: String,
        @SerializedName("srv_sig") val srvSig: String,
    )

    /**
     * `srvMac` is base64url-encoded, which is why `handshake` decodes it with `b64urld` rather
     * than `b64d`.
     */
    data class AuthResult(
        val sid: String,
        val expires: Long,
        @SerializedName("srv_mac") val srvMac: String,
    )

    /** Заливка файла одним POST: тело — сырые байты, в MAC входит список получателей (X-Recipients). */
    @Throws(IOException::class)
    fun filePut(
        session: Session, recipients: List<String>, bytes: ByteArray,
        readTimeoutMs: Int = 60_000,
    ): String {
        /**
         * The recipients are joined by commas with no escaping. The same string is both MACed and
         * sent in `X-Recipients`.
         */
        val rcpt = recipients.joinToString(",")
        val c = openConn("/api/v1/file/put")
        c.requestMethod = "POST"
        c.readTimeout = readTimeoutMs
        c.doOutput = true
        val path = "/api/v1/file/put"
        /**
         * The MAC's body hash is computed over the recipient string, not over the uploaded file
         * bytes.
         */
        c.setRequestProperty("Authorization", authHeader(session, "POST", path, core.bodyHash(rcpt.toByteArray(Charsets.UTF_8))))
        c.setRequestProperty("X-Recipients", rcpt)
        c.setRequestProperty("Content-Type", "application/octet-stream")
        c.outputStream.use { it.write(bytes) }
        val code = c.responseCode
        val text = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.readText() ?: ""
        /**
         * Unlike `request`, a 401 here throws without calling `onUnauthorized`, and no response
         * signature is checked.
         */
        if (code !in 200..299) throw IOException("HTTP $code: $text")
        /**
         * A successful response must carry an `id` field; if it is missing, `get` returns null and
         * `asString` throws.
         */
        return gson.fromJson(text, JsonObject::class.java).get("id").asString
    }

    /** Заливка с возобновлением. Файл ≤ 15000 байт — один POST /file/put. Больше —
     *  быстрая попытка одним POST, затем init → чанки (до 3 попыток каждый) → complete. */
    @Throws(IOException::class, InterruptedException::class)
    fun filePutResumable(session: Session, recipients: List<String>, bytes: ByteArray): String {
        // Files of 15_000 bytes or less take one upload with the default 60-second read timeout
        // and no fallback.
        if (bytes.size <= 15_000) return filePut(session, recipients, bytes)
        // Быстрая попытка одним POST с коротким таймаутом; при сбое — init/chunk/complete.
        try { return filePut(session, recipients, bytes, readTimeoutMs = 2_500) } catch (_: Exception) {}
        val sha = sha256hex(bytes)
        val init = JsonObject().apply {
            add("recipients", JsonArray().also { a -> recipients.forEach { a.add(it) } })
            addProperty("size", bytes.size); addProperty("sha256", sha)
        }
        // Unlike the message init, the file init also carries the recipient list as a JSON array.
        val meta = gson.fromJson(request("POST", "/api/v1/file/init", init, session), JsonObject::class.java)
        val uid = meta.get("uid").asString
        val csz = meta.get("chunk_size")?.asInt ?: 15_000
        var off = 0; var idx = 0
        while (off < bytes.size) {
            val part = bytes.copyOfRange(off, minOf(off + csz, bytes.size))
            // The chunk upload uses its own `/file/chunk` path, with the server-issued uid encoded
            // in the query string.
            val path = "/api/v1/file/chunk?uid=${java.net.URLEncoder.encode(uid, "UTF-8")}&idx=$idx"
            var sent = false
            for (attempt in 1..3) {
                try { chunkRequest(session, path, part); sent = true; break }
                catch (e: Exception) {
                    // Each failed attempt is logged with its chunk index and attempt number before
                    // the backoff of 300 ms and then 600 ms.
                    AppLog.add("file chunk $idx attempt $attempt failed", e)
                    if (attempt == 3) throw e
                    Thread.sleep(300L * attempt)
                }
            }
            if (!sent) throw IOException("chunk $idx not sent")
            // The offset advances by the full chunk size even on the last, shorter chunk, which is
            // what ends the loop.
            idx++; off += csz
        }
        return gson.fromJson(
            request("POST", "/api/v1/file/complete",
                JsonObject().apply { addProperty("uid", uid); addProperty("sha256", sha) }, session),
            JsonObject::class.java,
        ).get("id").asString
    }

    /** Один чанк с короткими таймаутами (2 с). */
    @Throws(IOException::class)
    private fun chunkRequest(session: Session, path: String, part: ByteArray) {
        val c = openConn(path)
        // Both the connect and read timeouts are cut to 2 seconds, so a stalled chunk fails fast
        // and the caller's retry loop takes over.
        c.requestMethod = "POST"; c.readTimeout = 2_000; c.connectTimeout = 2_000; c.doOutput = true
        // The MAC covers the raw chunk bytes and the path including its uid and idx query, so a
        // chunk cannot be replayed under another index.
        c.setRequestProperty("Authorization", authHeader(session, "POST", path, core.bodyHash(part)))
        c.setRequestProperty("Content-Type", "application/octet-stream")
        c.outputStream.use { it.write(part) }
        val code = c.responseCode
        val body = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.readText() ?: ""
        if (code !in 200..299) throw IOException("HTTP $code: $body")
    }

    /** 410 от сервера: файл уже удалён. */
    class BlobStaleException : IOException("file_stale")

    /** Скачать файл одним GET; при сетевом сбое — по Range-окнам. 410 пробрасывается как [BlobStaleException]. */
    fun fileGet(session: Session, id: String): ByteArray {
        /**
         * The file id is inserted into the path without URL encoding.
         */
        val path = "/api/v1/file/$id"
        try {
            val c = openConn(path)
            c.requestMethod = "GET"; c.readTimeout = 2_500
            c.setRequestProperty("Authorization", authHeader(session, "GET", path, core.bodyHash(ByteArray(0))))
            val code = c.responseCode
            // A 410 means the server has already removed the file, and it is reported as
            // `BlobStaleException`.
            if (code == 410) { c.errorStream?.close(); throw BlobStaleException() }
            if (code !in 200..299) { c.errorStream?.close(); throw IOException("HTTP $code") }
            return c.inputStream.use { it.readBytes() }
        } catch (e: BlobStaleException) { throw e }
        catch (_: Exception) { return fileGetChunked(session, id, path) }
    }

    private fun fileGetChunked(session: Session, id: String, path: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var off = 0
        while (true) {
            val c = openConn(path)
            c.requestMethod = "GET"; c.readTimeout = 2_000; c.connectTimeout = 2_000
            c.setRequestProperty("Authorization", authHeader(session, "GET", path, core.bodyHash(ByteArray(0))))
            // The ranges are inclusive: offset 0 asks for bytes=0-14999, and offset 15000 asks for
            // bytes=15000-29999.
            c.setRequestProperty("Range", "bytes=$off-${off + 15_000 - 1}")
            val code = c.responseCode
            // A 416 occurs when the file length is an exact multiple of the window. For example,
            // 30_000 bytes returns two full 206 chunks, and the request at offset 30000 gets 416.
            if (code == 416) { c.errorStream?.close(); break }      // за концом файла (ровно кратное)
            if (code == 410) { c.errorStream?.close(); throw BlobStaleException() }
            if (code !in 200..299) { c.errorStream?.close(); throw IOException("HTTP $code") }
            val chunk = c.inputStream.use { it.readBytes() }
            out.write(chunk)
            // A 200 means the server ignored `Range` and sent the whole file. A short chunk is the
            // tail: 32_000 bytes arrives as 15_000, 15_000 and 2_000, then the loop stops.
            if (code == 200 || chunk.size < 15_000) break             // отдал всё / хвост файла
            off += 15_000
        }
        return out.toByteArray()
    }

    /** Подтвердить получение файла. */
    fun fileAck(session: Session, id: String, sig: String) {
        request("POST", "/api/v1/file/ack",
            JsonObject().apply { addProperty("id", id); addProperty("sig", sig) }, session)
    }

    /** Удалить файл на сервере. */
    fun fileDelete(session: Session, id: String) {
        request("POST", "/api/v1/file/delete", JsonObject().apply { addProperty("id", id) }, session)
    }

    companion object {
        /**
         * Re-exports the built-in service key so callers can pass it as the pinned key to the
         * constructor or to `handshake`.
         */
        const val SERVER_IK_B64 = ServerKey.SERVER_IK_B64

        /** SHA-256 (hex) leaf-сертификата сервера; цепочка доверия при этом не проверяется. */
        fun probeCertSha256(url: String, proxy: ProxyConfig = ProxyConfig()): String? = try {
            // A non-HTTPS URL makes this cast fail, and the outer catch turns that into null, as
            // it does for any other connection error.
            val c = ProxyAuth.connection(URL(url.trimEnd('/') + "/api/health"), proxy) as HttpsURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 10_000
            c.sslSocketFactory = trustAllContext().socketFactory
            c.hostnameVerifier = HostnameVerifier { _, _ -> true }
            c.requestMethod = "GET"; c.connect()
            // The first certificate the server presents is treated as the leaf and hashed with the
            // same lowercase-hex `sha256hex` that `pinnedContext` compares against.
            val leaf = (c.serverCertificates.firstOrNull() as? X509Certificate)?.encoded
            leaf?.let { sha256hex(it) }
        } catch (_: Exception) { null }

        @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
        private fun trustAllContext(): SSLContext {
            val tm =
                object : X509TrustManager {
                    override fun checkClientTrusted(
                        chain: Array<out X509Certificate>?,
                        authType: String?,
                    ) {}

                    override fun checkServerTrusted(
                        chain: Array<out X509Certificate>?,
                        authType: String?,
                    ) {}

                    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                }
            return SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), SecureRandom()) }
        }

        /** TLS-контекст, принимающий только leaf-сертификат с заданным SHA-256. */
        fun pinnedContext(pinSha256: String): SSLContext {
            // The trust manager ignores the issuer chain and accepts a connection only when the
            // leaf's SHA-256 matches the pin.
            val tm =
                object : X509TrustManager {
                    override fun checkClientTrusted(
                        chain: Array<out X509Certificate>?,
                        authType: String?,
                    ) {
                        // Any client-certificate check fails, so this context cannot be used to
                        // accept client certificates.
                        throw java.security.cert.CertificateException("client certificates are not accepted")
                    }

                    override fun checkServerTrusted(
                        chain: Array<out X509Certificate>?,
                        authType: String?,
                    ) {
                        // A null or empty chain is rejected before any hashing happens.
                        val leaf = chain?.firstOrNull() ?: throw java.security.cert.CertificateException("empty chain")
                        val leafSha = sha256hex(leaf.encoded)
                        // The comparison ignores case, so a pin written in uppercase hex still
                        // matches the lowercase output of `sha256hex`.
                        if (!leafSha.equals(pinSha256, ignoreCase = true)) {
                            // The error message includes the full received hash but only the first
                            // 16 characters of the expected pin.
                            throw java.security.cert.CertificateException("leaf pin mismatch: got $leafSha expected=${pinSha256.take(16)}…")
                        }
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                }
            return SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), SecureRandom()) }
        }

        /**
         * Each byte becomes two lowercase hex digits (for example, a byte of -1 becomes "ff"),
         * giving 64 characters for a SHA-256 digest.
         */
        private fun sha256hex(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }

    /** Сессия: sid, ключ sk и счётчик запросов для MAC. */
    class Session(val sid: String, val sk: ByteArray, val expires: Long) {
        /**
         * The counter starts at 0, so the first `next()` returns 1; each request header takes one
         * value.
         */
        private var ctr = 0L

        /**
         * Synchronization gives concurrent requests on one session distinct counter values,
         * although they may still reach the server out of order.
         */
        @Synchronized
        fun next(): Long {
            ctr += 1
            return ctr
        }
    }
}
