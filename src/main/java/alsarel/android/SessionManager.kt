package alsarel.android

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import alsarel.client.Client
import alsarel.client.ProxyConfig
import alsarel.crypto.Core
import alsarel.crypto.Group
import alsarel.crypto.Groups
import alsarel.crypto.Identity
import alsarel.crypto.InviteCodes
import alsarel.crypto.MediaKind
import alsarel.crypto.MediaMeta
import alsarel.crypto.Profile
import alsarel.crypto.ServerKey
import alsarel.util.AppLog

/**
 * Owns the connection lifecycle for one account: challenge-response auth, the
 * sync loop, and reconnection with backoff (5s, then 10s), giving up after
 * three failed attempts in a row.
 *
 * Threading: a background thread runs the blocking network loop; callbacks are
 * delivered on the main thread.
 */
class SessionManager(
    private val core: Core,
    private val profile: Profile,
    private val identity: Identity,
    private val attachDir: File,
    private val callback: Callback,
    private val certPinSha256: String? = null,
    private val proxy: ProxyConfig = ProxyConfig(),
    private val serverIkB64: String = ServerKey.SERVER_IK_B64,
) {
    private companion object {
        const val MAX_CONNECT_ATTEMPTS = 3
    }

    enum class State { DISCONNECTED, CONNECTING, CONNECTED }

    data class IncomingMessage(
        val senderPubB64: String,
        val msgId: String,
        val kind: String,          // "text" | "service" | media wire kind
        val text: String,          // set when kind == "text" or "service"
        val fileName: String,      // set for blob kinds
        val localPath: String,     // decrypted local file path (empty if not fetched)
        val mime: String,
        val size: Long = 0L,       // original file size in bytes
        val metaJson: String = "", // raw inner metadata (for deletion / re-download)
        val durationMs: Long = 0L, // voice/video
        val group: Group? = null,  // group context when the message came from a group
    )

    /** Inner metadata + the local path of the original file, so the caller can
     *  echo the message into the local chat immediately. */
    data class SentMedia(val path: String, val metaJson: String)

    interface Callback {
        fun onState(state: State, detail: String)
        fun onMessage(msg: IncomingMessage)
        fun onServerKeyChanged(serverIkB64: String, fingerprint: String)
        fun onServerImpostor()             // server identity mismatch; the manager stops
        fun onUnauthorized()               // session rejected by the server; the manager stops

        /** Peers awaiting a contact accept. */
        fun onPending(peers: List<String>) {}
        fun onServerInfo(apkVersion: String, apkVersionCode: Int)
    }

    private val client = Client(
        profile.serverUrl, certPinSha256, core, pinnedServerIkB64 = serverIkB64, proxy = proxy,
    )
    private val handler = Handler(Looper.getMainLooper())
    private val ikB64 = core.b64(identity.pk)

    @Volatile private var running = false
    @Volatile var lastAttachmentStale = false
        private set

    @Volatile private var thread: Thread? = null
    private var session: Client.Session? = null
    private val backoffSec = intArrayOf(5, 10, 30)
    private var backoffIdx = 0
    private var state = State.DISCONNECTED
    fun currentState(): State = state

    init {
        // The callback is posted before stop(), so the UI sees onUnauthorized or onServerImpostor
        // ahead of the DISCONNECTED state that stop() emits.
        client.onUnauthorized = { post { callback.onUnauthorized() }; stop() }
        client.onImpostor = { post { callback.onServerImpostor() }; stop() }
    }

    fun connect() {
        // A second connect() while running does nothing, so at most one connect thread is started
        // per running period.
        if (running) return
        running = true
        backoffIdx = 0
        AppLog.add("connect ${profile.serverUrl}")
        emit(State.CONNECTING, "connecting…")
        // thread is set before start(), so the new loop sees itself as the current one.
        Thread { connectLoop() }.apply { isDaemon = true; thread = this; start() }
    }

    fun stop() {
        running = false
        // interrupt() only cuts short sleepSec/sleepMs, which swallow the interrupt; the loops
        // exit because running is false or, after a quick connect(), they are no longer [thread].
        thread?.interrupt()
        session = null
        emit(State.DISCONNECTED, "stopped")
    }

    /** Tear down the server session explicitly (account logout). */
    fun logout() {
        // Logout is best effort: an error from the server is ignored and the local stop still
        // happens.
        session?.let { try { client.logout(it) } catch (_: Exception) {} }
        stop()
    }

    /** True while this network loop is the one that the last connect() started and not stopped. */
    private fun live() = running && thread === Thread.currentThread()

    private fun connectLoop() {
        var attempts = 0
        while (live()) {
            // Register first; its error is only reported together with a failed handshake.
            var regError: Exception? = null
            // A register failure is not fatal: the handshake is still tried, and regError is only
            // shown to the user if the handshake also fails.
            try { client.register(ikB64, profile.accessCode) } catch (e: Exception) { regError = e; AppLog.add("register", e) }
            try {
                val s = client.handshake(identity, serverIkB64,
                    "Android ${Build.MODEL}", profile.deviceId)
                if (!live()) return
                session = s
                backoffIdx = 0
                attempts = 0
                AppLog.add("connected")
                emit(State.CONNECTED, "ok")  // reported immediately, before the long poll
                reportServerInfo()
                // Invite book refresh on its own thread so it doesn't hold up the sync loop.
                Thread { loadInvites() }.apply { isDaemon = true }.start()
                syncLoop()
                if (!live()) return
                // syncLoop returned: drop the session and reconnect below
                session = null
                attempts = 0
            } catch (e: Exception) {
                // stop() interrupts the thread, which can surface as an exception from a blocking
                // call; when running is already false this exits quietly instead of reporting an
                // auth failure.
                if (!live()) return
                AppLog.add("auth failed", e)
                val detail = (e.message ?: e.javaClass.simpleName) + (regError?.message?.let { " (register: $it)" } ?: "")
                emit(State.CONNECTING, "auth: $detail")
            }
            if (!live()) return
            // Give up after three failed attempts in a row.
            if (++attempts >= MAX_CONNECT_ATTEMPTS) {
                AppLog.add("connect: giving up after $MAX_CONNECT_ATTEMPTS attempts")
                running = false
                emit(State.DISCONNECTED, "reconnect failed")
                return
            }
            // Backoff is 5s after the first failure and 10s after the second; the third failure
            // returns before sleeping, so the 30s entry is never reached while
            // MAX_CONNECT_ATTEMPTS is 3.
            sleepSec(backoffSec[backoffIdx])
            if (backoffIdx < backoffSec.lastIndex) backoffIdx++
        }
    }

    private fun syncLoop() {
        var lastVersionCheck = 0L
        while (live() && session != null) {
            try {
                // Probe /version every 30s; an impostor server aborts the sync loop.
                if (System.currentTimeMillis() - lastVersionCheck > 30_000) {
                    try { client.version(); lastVersionCheck = System.currentTimeMillis() }
                    catch (e: Client.ServerImpostorException) { throw e }  // → outer catch
                    catch (e: Exception) { AppLog.add("periodic server check failed", e) }
                }
                val page = client.syncPage(session!!)
                for (item in page.messages) {
                    // Each message carries msg_id and the sender key ik_s.
                    val msgId = item.get("msg_id")?.asString ?: continue
                    try {
                        // open() runs before the ack, so a message that fails to decrypt or parse
                        // is never acked and stays on the server.
                        val plain = String(core.open(item.toString(), identity), Charsets.UTF_8)
                        val senderIkB64 = item.get("ik_s").asString
                        // Ack with a signature over the message id
                        val sig = core.ackSign(identity, core.b64d(msgId))
                        client.ack(session!!, msgId, core.b64(sig))
                        // toIncoming runs after the ack, so a failed attachment fetch inside it
                        // does not un-ack the message; the message is still delivered with an
                        // empty localPath.
                        val incoming = toIncoming(senderIkB64, msgId, plain)
                        post { callback.onMessage(incoming) }
                    } catch (e: Exception) {
                        // Undecryptable messages are not acked
                        AppLog.add("drop message ${msgId.take(8)}", e)
                    }
                }
                // Pending peers are posted on every page that carries any, even if the list is
                // unchanged, so the callback should treat repeated lists as idempotent.
                if (page.pending.isNotEmpty()) post { callback.onPending(page.pending) }
            } catch (e: Exception) {
                AppLog.add("sync failed", e)
                // Any sync error, including a missing session from stop(), ends the loop;
                // connectLoop then counts it as an attempt and applies backoff.
                break  // reconnect via the auth loop
            }
            sleepSec(2)
        }
    }

    /** Fetch the server version (after every handshake) and surface the APK
     *  manifest entry.
     */
    private fun reportServerInfo() {
        try {
            val apk = client.version().getAsJsonObject("apk")
            val version = apk?.get("version")?.asString ?: ""
            val versionCode = apk?.get("version_code")?.asInt ?: 0
            post { callback.onServerInfo(version, versionCode) }
        } catch (e: Exception) {
            AppLog.add("version check failed", e)
        }
    }

    private fun toIncoming(senderIkB64: String, msgId: String, plaintext: String): IncomingMessage {
        val json: JsonObject? = try { JsonParser.parseString(plaintext).asJsonObject } catch (e: Exception) { null }
        val group = json?.let { Groups.fromPayload(it) }
        // Service payloads are checked first and return with empty file fields; their text
        // defaults to "" when absent or not a string.
        if (json != null && json.get("type")?.asString == "service") {
            val text = runCatching { json.get("text")?.asString }.getOrNull() ?: ""
            return IncomingMessage(senderIkB64, msgId, "service", text, "", "", "", 0L, "", 0L, group)
        }
        // Anything that is not JSON, or JSON without type "file", is delivered verbatim as text,
        // including JSON objects of other types.
        if (json == null || !json.has("type") || json.get("type").asString != "file") {
            return IncomingMessage(senderIkB64, msgId, "text", plaintext, "", "", "", group = group)
        }
        // Parsed media metadata wins; raw JSON fields are the fallback
        val m = MediaMeta.parse(plaintext)
        // Each field prefers the parsed MediaMeta value when non-empty and falls back to the raw
        // JSON field, then to a default. A field of the wrong type yields null through runCatching
        // instead of throwing.
        val fileId = m?.id?.takeIf { it.isNotEmpty() } ?: runCatching { json.get("id")?.asString }.getOrNull() ?: ""
        val name = m?.name?.takeIf { it.isNotEmpty() } ?: runCatching { json.get("name")?.asString }.getOrNull() ?: "file"
        val mime = m?.mime?.takeIf { it.isNotEmpty() } ?: runCatching { json.get("mime")?.asString }.getOrNull() ?: "application/octet-stream"
        val size = m?.size?.toLong() ?: runCatching { json.get("size")?.asLong }.getOrNull() ?: 0L
        val kind = m?.kind?.wire ?: "file"
        val durationMs = m?.durationMs ?: 0L
        val metaJson = m?.toJson() ?: plaintext
        // Voice notes and non-inline images are not fetched here; they are
        // downloaded on demand.
        val nonInlineImage = m != null && m.isImage && !m.isInlineImage
        // An empty fileId means there is nothing to fetch, so the message is delivered as metadata
        // only, the same as voice notes and non-inline images.
        if (kind == "voice" || nonInlineImage || fileId.isEmpty()) {
            return IncomingMessage(senderIkB64, msgId, kind, "", name, "", mime,
                size, metaJson, durationMs, group)
        }
        return try {
            // Fetch, decrypt and store; the ack signature confirms receipt
            val encrypted = client.fileGet(session!!, fileId)
            val path = saveAttachment(fileId, name, core.openFile(metaJson, encrypted))
            // File acks sign the base64url-decoded blob id; message acks decode msg ids as
            // standard base64.
            val sig = core.ackSign(identity, core.b64urld(fileId))
            client.fileAck(session!!, fileId, core.b64(sig))
            IncomingMessage(senderIkB64, msgId, kind, "", name, path, mime, size, metaJson, durationMs, group)
        } catch (e: Exception) {
            AppLog.add("file fetch failed", e)
            IncomingMessage(senderIkB64, msgId, kind, "", name, "", mime, size, metaJson, durationMs, group)
        }
    }

    /** Upload an attachment and send metadata to the peer.
     *  Returns the local path, or null on failure. Shim over [sendMedia]
     *  with [MediaKind.FILE].
     */
    fun sendFile(recipientPubB64: String, bytes: ByteArray, name: String, mime: String): String? =
        sendMedia(recipientPubB64, bytes, name, mime, MediaKind.FILE)?.path

    /** Upload an attachment and send the full inner metadata to the peer.
     *  Returns the local path of the original plus the metadata JSON (needed to
     *  echo the bubble locally), or null on failure.
     */
    fun sendMedia(
        recipientPubB64: String,
        bytes: ByteArray,
        name: String,
        mime: String,
        kind: MediaKind,
        durationMs: Long = 0,
    ): SentMedia? {
        val s = session ?: return null
        // Each retry re-encrypts and re-uploads the whole blob, so a failed metadata send on one
        // attempt can leave an earlier blob on the server. Pauses are 350, 700 and 1050 ms.
        repeat(3) { attempt ->
            try {
                val enc = core.encryptFile(bytes)
                val blobId = client.filePutResumable(s, listOf(recipientPubB64), enc.blob)
                val metaJson = MediaMeta(
                    kind = kind, name = name, mime = mime, size = bytes.size,
                    id = blobId, fileKeyB64 = core.b64(enc.fk), nonceB64 = enc.nonceB64, durationMs = durationMs,
                ).toJson()
                // send() retries up to three times on its own, so a metadata failure here may take
                // up to nine send attempts in total.
                if (!send(recipientPubB64, metaJson)) error("metadata send failed")
                return SentMedia(saveAttachment(blobId, name, bytes), metaJson)
            } catch (e: Exception) {
                AppLog.add("sendMedia attempt ${attempt + 1} failed", e)
                sleepMs(350L * (attempt + 1))
            }
        }
        return null
    }

    /** Delete a blob from the server (best effort; the peer may have fetched it
     *  already).
     */
    fun deleteAttachment(metaJson: String): Boolean {
        val s = session ?: return false
        val meta = MediaMeta.parse(metaJson) ?: return false
        if (meta.id.isEmpty()) return false
        return try { client.fileDelete(s, meta.id); true }
        catch (e: Exception) { AppLog.add("file/delete failed", e); false }
    }

    /** Download an attachment from the blob store by its metadata JSON.
     *  Null on failure — [lastAttachmentStale] then tells whether the server
     *  considers the file gone.
     */
    fun downloadAttachment(metaJson: String): String? {
        val s = session ?: return null
        val meta = MediaMeta.parse(metaJson) ?: return null
        if (meta.id.isEmpty()) return null
        // The flag is reset only once a download is actually attempted; an early null return for a
        // missing session or bad metadata leaves the previous value.
        lastAttachmentStale = false
        return try {
            val encrypted = client.fileGet(s, meta.id)
            val path = saveAttachment(meta.id, meta.name, core.openFile(metaJson, encrypted))
            // Ack the download with a signature over the blob id
            client.fileAck(s, meta.id, core.b64(core.ackSign(identity, core.b64urld(meta.id))))
            path
        } catch (e: Client.BlobStaleException) {
            lastAttachmentStale = true
            AppLog.add("attachment is stale", e)
            null
        } catch (e: Exception) {
            AppLog.add("attachment download failed", e); null
        }
    }

    /** Blob storage status of this identity (bytes): used / limit / free. */
    data class StorageUsage(val used: Long, val limit: Long, val free: Long)

    fun storage(): StorageUsage? {
        val s = session ?: return null
        return try {
            val resp = client.storage(s)
            StorageUsage(resp.get("used")?.asLong ?: 0, resp.get("limit")?.asLong ?: 0,
                resp.get("free")?.asLong ?: 0)
        } catch (e: Exception) { AppLog.add("storage query failed", e); null }
    }

    /** Contact request decisions. */
    fun acceptContact(peerIk: String): Boolean = contactDecision(peerIk, accept = true)

    fun declineContact(peerIk: String): Boolean = contactDecision(peerIk, accept = false)

    private fun contactDecision(peerIk: String, accept: Boolean): Boolean {
        val s = session ?: return false
        return try {
            if (accept) client.acceptContact(s, peerIk)
            else client.declineContact(s, peerIk)
            true
        } catch (e: Exception) { AppLog.add("contact decision failed", e); false }
    }

    /** Irreversible server-side deletion; calls stop() itself on success. */
    fun deleteAccount(): Boolean {
        val s = session ?: return false
        return try { client.deleteAccount(s); stop(); true }
        catch (e: Exception) { AppLog.add("account delete failed", e); false }
    }

    private fun saveAttachment(blobId: String, name: String, bytes: ByteArray): String {
        attachDir.mkdirs()
        // Every character outside [A-Za-z0-9._-] becomes "_", so "a b.txt" is saved as "a_b.txt".
        // Because the blob id is the prefix, two files with the same name do not collide.
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        // The id keeps "=" and "-" so base64url ids with padding survive; "/" and "+" become "_".
        val idPart = blobId.replace(Regex("[^A-Za-z0-9_=-]"), "_")
        val out = File(attachDir, "${idPart}__$safe")
        LocalVault.writeBytes(out, bytes)
        return out.absolutePath
    }

    /** Presence probe: null = unknown (probe failed / not reported). */
    fun presence(pubB64: String): Boolean? {
        val s = session ?: return null
        return try {
            client.presence(s, listOf(pubB64)).getAsJsonObject("online").let {
                // A peer missing from the "online" map is reported as unknown (null), not as
                // offline.
                if (it.has(pubB64)) it.get(pubB64).asBoolean else null
            }
        } catch (e: Exception) { null }
    }

    // ------------------------------------------------------------------
    // Sessions (multi-device)
    // ------------------------------------------------------------------

    fun listSessions(): JsonArray? {
        val s = session ?: return null
        return try { client.sessionsList(s).getAsJsonArray("sessions") }
        catch (e: Exception) { AppLog.add("sessions list failed", e); null }
    }

    fun closeSession(id: String): Boolean {
        val s = session ?: return false
        return try { client.sessionsClose(s, id); true }
        catch (e: Exception) { AppLog.add("close session failed", e); false }
    }

    // ------------------------------------------------------------------
    // Book — the E2E-sealed contact index (server stores the blob verbatim).
    // Read-modify-write is the caller's job.
    // ------------------------------------------------------------------

    /** Seed of the first address; seals the book, invite book and history. */
    private val seed: ByteArray
        get() = core.b64d(profile.addresses.first().seed)

    /** Client-side view of the invite pool (decrypted book merged with status). */
    data class InviteRow(val code: String, val used: Boolean)

    data class InviteInfo(
        val generation: Int,
        val quota: Int,
        val used: Int,
        val remaining: Int,
        val canInvite: Boolean,
        val rows: List<InviteRow>,
    )

    /** Reads invite status and, if there is a quota but no book yet, generates
     *  a fresh book and uploads it.
     *  Synchronized: runs on its own thread at connect time and may also be
     *  called by the app; the book's read-modify-write must not interleave
     *  with [deleteUsedInvite].
     */
    @Synchronized
    fun loadInvites(): InviteInfo? {
        val s = session ?: return null
        return try {
            var status = client.inviteStatus(s)
            val generation = status.get("generation")?.asInt ?: 0
            val quota = status.get("quota")?.asInt ?: 0
            var hasBook = status.get("book")?.asBoolean ?: false
            if (quota > 0 && !hasBook) {
                // Fresh book: generate codes locally, hashes go to the server, the book
                // content is sealed with the address seed.
                // Generated codes are deduplicated.
                val codes = mutableListOf<String>()
                val seen = mutableSetOf<String>()
                // The loop runs until it has exactly `quota` distinct codes, with duplicates
                // discarded, so a quota of 3 always gives 3 unique codes.
                while (codes.size < quota) {
                    val c = InviteCodes.generate(core)
                    if (seen.add(c)) codes += c
                }
                val content = JsonObject().apply {
                    addProperty("v", 1)
                    addProperty("g", generation)
                    addProperty("q", quota)
                    val arr = JsonArray()
                    for (c in codes) arr.add(JsonObject().apply {
                        addProperty("c", c); addProperty("u", false)
                    })
                    add("codes", arr)
                }
                val blob = core.sealInviteBook(seed, content.toString())
                val hashes = codes.map { InviteCodes.hashB64(core, it) }
                client.inviteBookPut(s, blob, hashes)
                // Status is re-read after the upload so the per-hash used flags and counters
                // reflect the new book.
                status = client.inviteStatus(s)
                hasBook = true
            }

            val usedState = HashMap<String, Boolean>()  // code_hash_b64 -> used
            status.getAsJsonArray("codes")?.forEach { e ->
                val o = e.asJsonObject
                usedState[o.get("h").asString] = o.get("used")?.asBoolean ?: false
            }

            val rows = ArrayList<InviteRow>(quota)
            if (hasBook) {
                val content = JsonParser.parseString(
                    core.openInviteBook(seed, client.inviteBookGet(s).get("blob").asString),
                ).asJsonObject
                content.getAsJsonArray("codes")?.forEach { e ->
                    val o = e.asJsonObject
                    val code = o.get("c").asString
                    val h = InviteCodes.hashB64(core, code)
                    // server status wins; otherwise the book's own flag
                    val used = usedState[h] ?: (o.get("u")?.asBoolean ?: false)
                    rows.add(InviteRow(code, used))
                }
            }
            InviteInfo(
                generation = status.get("generation")?.asInt ?: generation,
                quota = status.get("quota")?.asInt ?: quota,
                used = status.get("used")?.asInt ?: 0,
                remaining = status.get("remaining")?.asInt ?: 0,
                canInvite = status.get("can_invite")?.asBoolean ?: false,
                rows = rows,
            )
        } catch (e: Exception) {
            AppLog.add("invites load failed", e)
            null
        }
    }

    /** Removes one code from the local book; the server's hash list is
     *  re-sent unchanged.
     */
    @Synchronized
    fun deleteUsedInvite(code: String): Boolean {
        val s = session ?: return false
        return try {
            // hashes from the server: the write must not lose codes even if the
            // local book is incomplete
            val status = client.inviteStatus(s)
            val serverHashes = mutableListOf<String>()
            status.getAsJsonArray("codes")?.forEach { serverHashes += it.asJsonObject.get("h").asString }
            val content = JsonParser.parseString(
                core.openInviteBook(seed, client.inviteBookGet(s).get("blob").asString),
            ).asJsonObject
            val kept = JsonArray()
            content.getAsJsonArray("codes")?.forEach { e ->
                if (e.asJsonObject.get("c").asString != code) kept.add(e)
            }
            content.add("codes", kept)
            // The server hash list is re-sent as the server reported it, so a removed code stays
            // valid there; only the sealed local book loses the entry.
            client.inviteBookPut(s, core.sealInviteBook(seed, content.toString()), serverHashes)
            true
        } catch (e: Exception) {
            AppLog.add("invite delete failed", e)
            false
        }
    }

    /** load/save/delete the book blob (client-side sealing). */
    fun loadBook(): String? {
        val s = session ?: return null
        return try {
            val blob = client.bookGet(s).get("blob")?.asString ?: ""
            if (blob.isEmpty()) null else core.openBook(seed, blob)
        } catch (_: Exception) { null }
    }

    fun saveBook(json: String): Boolean {
        val s = session ?: return false
        return try { client.bookPut(s, core.sealBook(seed, json), encrypted = true); true }
        catch (_: Exception) { false }
    }

    fun deleteBook(): Boolean {
        val s = session ?: return false
        // Deletion is an upload of an empty blob; loadBook treats an empty blob as "no book" and
        // returns null.
        return try { client.bookPut(s, blobB64 = "", encrypted = true); true }
        catch (_: Exception) { false }
    }

    /** Chat history with one peer (per-pubkey blob). */
    fun loadHistory(peerPubB64: String): String? {
        val s = session ?: return null
        return try {
            val blob = client.historyGet(s, peerPubB64).get("blob")?.asString ?: ""
            // History is sealed with both the address seed and the raw peer key, so a blob only
            // opens for the same peer key.
            if (blob.isEmpty()) null else core.openHistory(seed, core.b64d(peerPubB64), blob)
        } catch (_: Exception) { null }
    }

    fun saveHistory(peerPubB64: String, json: String): Boolean {
        val s = session ?: return false
        return try {
            client.historyPut(s, peerPubB64, core.sealHistory(seed, core.b64d(peerPubB64), json), encrypted = true); true
        } catch (_: Exception) { false }
    }

    // ------------------------------------------------------------------
    // Operations
    // ------------------------------------------------------------------

    /** Encrypted send with up to three attempts (350/700/1050ms pauses); each
     *  attempt seals a fresh envelope.
     */
    fun send(recipientPubB64: String, plaintext: String): Boolean {
        val s = session ?: run { AppLog.add("send: no session"); return false }
        repeat(3) { attempt ->
            try {
                // Only the public halves are needed to seal to the recipient; the zero-filled
                // arrays fill the private-key slots of Identity.
                val recipient = Identity(core.b64d(recipientPubB64), ByteArray(64),
                    core.ed25519ToX25519Pub(core.b64d(recipientPubB64)), ByteArray(32))
                // The timestamp is in seconds and is recomputed on every attempt, together with a
                // fresh envelope.
                val ts = System.currentTimeMillis() / 1000
                val envelope = core.sealEnvelope(identity, recipient, plaintext.toByteArray(), ts)
                val body = JsonObject().apply { add("envelope", JsonParser.parseString(envelope)) }
                client.send(s, body)
                AppLog.add("sent to ${recipientPubB64.take(12)}")
                return true
            } catch (e: Exception) {
                AppLog.add("send to ${recipientPubB64.take(12)} attempt ${attempt + 1} failed", e)
                sleepMs(350L * (attempt + 1))
            }
        }
        return false
    }

    /** Re-deliver a media metadata envelope. Same send path. */
    fun resendMeta(recipientPubB64: String, metaJson: String): Boolean = send(recipientPubB64, metaJson)

    /** One envelope per group member, sent in a single `/send/batch` call.
     *  Returns the number of envelopes sent.
     */
    fun sendToGroup(g: Group, payload: JsonObject): Int {
        val s = session ?: run { AppLog.add("sendToGroup: no session"); return 0 }
        repeat(3) { attempt ->
            try {
                val ts = System.currentTimeMillis() / 1000
                val messages = ArrayList<JsonObject>()
                for (pk in Groups.targets(g, ikB64)) {
                    val to = Identity(core.b64d(pk), ByteArray(64),
                        core.ed25519ToX25519Pub(core.b64d(pk)), ByteArray(32))
                    // The payload is deep-copied per member so adding "g" never changes the
                    // caller's object; every copy carries the same group JSON.
                    val out = payload.deepCopy().apply { add("g", g.toJson()) }
                    val env = core.sealEnvelope(identity, to, out.toString().toByteArray(), ts)
                    messages.add(JsonParser.parseString(env).asJsonObject)
                }
                // No targets means nothing is sent and no retry happens; callers such as
                // sendGroupMedia read 0 as failure.
                if (messages.isEmpty()) return 0
                client.sendBatch(s, messages)
                AppLog.add("group '${g.name}': sent ${messages.size}")
                return messages.size
            } catch (e: Exception) {
                AppLog.add("sendToGroup '${g.name}' attempt ${attempt + 1} failed", e)
                sleepMs(350L * (attempt + 1))
            }
        }
        return 0
    }

    /** One cargo uploaded once, one metadata envelope per member. */
    fun sendGroupFile(g: Group, bytes: ByteArray, name: String, mime: String): String? =
        sendGroupMedia(g, bytes, name, mime, MediaKind.FILE)?.path

    fun sendGroupMedia(
        g: Group,
        bytes: ByteArray,
        name: String,
        mime: String,
        kind: MediaKind,
        durationMs: Long = 0,
    ): SentMedia? {
        val s = session ?: return null
        repeat(3) { attempt ->
            try {
                val targets = Groups.targets(g, ikB64)
                if (targets.isEmpty()) return null
                val enc = core.encryptFile(bytes)
                // One upload shared by all targets
                val blobId = client.filePutResumable(s, targets, enc.blob)
                val metaJson = MediaMeta(
                    kind = kind, name = name, mime = mime, size = bytes.size,
                    id = blobId, fileKeyB64 = core.b64(enc.fk), nonceB64 = enc.nonceB64, durationMs = durationMs,
                ).toJson()
                val payload = JsonParser.parseString(metaJson).asJsonObject
                // A 0 result aborts this attempt and leads to a full re-upload, with sendToGroup's
                // own three retries nested inside each of these three.
                if (sendToGroup(g, payload) == 0) error("group metadata send failed")
                return SentMedia(saveAttachment(blobId, name, bytes), metaJson)
            } catch (e: Exception) {
                AppLog.add("sendGroupMedia attempt ${attempt + 1} failed", e)
                sleepMs(350L * (attempt + 1))
            }
        }
        return null
    }

    private fun sleepSec(s: Int) { try { Thread.sleep(s * 1000L) } catch (_: InterruptedException) {} }
    private fun sleepMs(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }

    private fun emit(s: State, detail: String) {
        // state is written from the network thread and read by currentState() without
        // synchronization, while listeners get the value in order on the main thread.
        state = s
        post { callback.onState(s, detail) }
    }

    private fun post(action: () -> Unit) { handler.post(action) }
}
