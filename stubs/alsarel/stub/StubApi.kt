// Stand-in for the messaging server: the HTTP API that alsarel.client.Client calls, doing the
// real work on in-memory state (accounts, sessions, queues, blobs, invites, backups, pairing).
package alsarel.stub

import alsarel.crypto.Core
import alsarel.crypto.InviteCodes
import alsarel.shared.EngineInfo
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

class HttpError(val code: Int, message: String) : Exception(message)

internal class StubApi(private val server: StubServer, private val core: Core) {
    private val settings = server.settings

    private class Account(val ik: String) {
        val queue = mutableListOf<JsonObject>()
        val held = LinkedHashMap<String, MutableList<JsonObject>>()
        val accepted = mutableSetOf<String>()
        var book = ""
        val history = LinkedHashMap<String, String>()
        var inviteBook: String? = null
        var inviteHashes = listOf<String>()
        val usedHashes = mutableSetOf<String>()
    }

    private class Challenge(val ik: String, val cEph: ByteArray, val sEphSecret: ByteArray, val sEph: ByteArray,
                            val epoch: Long, val ts: Long, val device: String, val deviceId: String)

    private class Session(val sid: String, val id: String, val ik: String, val sk: ByteArray,
                          val device: String, val deviceId: String) {
        val usedCounters = mutableSetOf<Long>()
        @Volatile var lastSync = 0L
    }

    private class Upload(val ik: String, val recipients: List<String>, val size: Int, val sha256: String) {
        val chunks = TreeMap<Int, ByteArray>()
    }

    private class Blob(val uploader: String, val recipients: Set<String>, var bytes: ByteArray) {
        val size = bytes.size.toLong()
        val acked = mutableSetOf<String>()
        var gone = false
    }

    private class Pairing { var envelope: String? = null }

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val blobs = ConcurrentHashMap<String, Blob>()
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private var epoch = 1L

    fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        val reply = try {
            route(ex, method, path, ex.requestBody.readBytes())
        } catch (e: HttpError) {
            json(JsonObject().apply { addProperty("error", e.message) }, e.code)
        } catch (e: Exception) {
            json(JsonObject().apply { addProperty("error", e.toString()) }, 400)
        }
        if (reply.type == "application/json") {
            // Every JSON reply is signed by the server identity (Core.verifyServiceResponse).
            val ts = System.currentTimeMillis() / 1000
            val msg = "alsarel/v1/srvresp".toByteArray() + 0 + method.toByteArray() + 0 + path.toByteArray() + 0 +
                core.beLong(ts) + core.bodyHash(reply.body)
            ex.responseHeaders.add("X-Star-Server-Ts", ts.toString())
            ex.responseHeaders.add("X-Star-Server-Sig", core.b64(core.identitySign(server.identity, msg)))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun route(ex: HttpExchange, method: String, path: String, body: ByteArray): Reply {
        val req = if (body.isEmpty() || path.contains("/chunk") || path == "/api/v1/file/put") JsonObject()
        else parse(body)
        when ("$method $path") {
            "GET /api/health" -> return Reply(200, "ok".toByteArray(), "text/plain")
            "POST /api/v1/register" -> return register(req.str("ik"), req.str("access_code"))
            "POST /api/v1/auth/begin" -> return authBegin(req)
            "POST /api/v1/auth/finish" -> return authFinish(req)
            "POST /api/v1/debug" -> {
                server.reports += req.toString()
                println("[stand-in] debug report: $req")
                return ok()
            }
            "POST /api/v1/resolve" -> {
                val ik = synchronized(lock) { ikOf(req.str("address")) } ?: throw HttpError(404, "unknown address")
                return json(JsonObject().apply { addProperty("ik", ik) })
            }
            "GET /api/v1/server/identity" -> return json(JsonObject().apply { addProperty("server_ik", server.serverIkB64) })
            "GET /api/v1/version" -> return json(JsonObject().apply {
                addProperty("version", StubServer.VERSION)
                addProperty("engine", EngineInfo.name())
                addProperty("protocol", EngineInfo.protocolVersion())
                add("apk", server.apkJson())
            })
            "GET /api/apk/file" -> {
                val f = File(settings.apkFile)
                if (settings.apkFile.isEmpty() || !f.isFile) throw HttpError(404, "no apk")
                return Reply(200, f.readBytes(), "application/vnd.android.package-archive")
            }
            "POST /api/v1/web/begin" -> return webBegin(req.str("web_eph_pub"))
            "POST /api/v1/web/poll" -> {
                val p = pairings[req.str("pair_token")] ?: throw HttpError(404, "unknown pairing")
                return json(JsonObject().apply {
                    val env = p.envelope
                    addProperty("status", if (env == null) "pending" else "approved")
                    if (env != null) addProperty("envelope", env)
                })
            }
        }
        // Everything else needs a session; file/put's MAC covers its recipient list.
        val recipients = ex.requestHeaders.getFirst("X-Recipients") ?: ""
        val macOver = if (path == "/api/v1/file/put") recipients.toByteArray() else body
        val query = ex.requestURI.rawQuery?.let { "?$it" } ?: ""
        val s = authenticate(ex.requestHeaders.getFirst("Authorization"), method, path + query, macOver)
        if (method == "GET" && path.startsWith("/api/v1/file/")) return fileGet(s, path.removePrefix("/api/v1/file/"), ex.requestHeaders.getFirst("Range"))
        return synchronized(lock) { authenticated(s, account(s), "$method $path", req, body, queryParams(ex.requestURI.rawQuery), recipients) }
    }

    private fun authenticated(s: Session, a: Account, route: String, req: JsonObject, body: ByteArray, q: Map<String, String>,
                              recipients: String): Reply {
        when (route) {
            "POST /api/v1/sync" -> {
                s.lastSync = System.currentTimeMillis()
                return json(JsonObject().apply {
                    add("messages", JsonArray().apply { a.queue.forEach { add(it) } })
                    add("pending", JsonArray().apply { a.held.keys.forEach { add(it) } })
                })
            }
            "POST /api/v1/ack" -> {
                val msgId = req.str("msg_id")
                if (!core.verifySig(core.b64d(a.ik), "ack/v1".toByteArray() + core.b64d(msgId), core.b64d(req.str("sig"))))
                    throw HttpError(403, "bad ack signature")
                a.queue.removeAll { it.get("msg_id")?.asString == msgId }
            }
            "POST /api/v1/send" -> deliver(a, req.getAsJsonObject("envelope"))
            "POST /api/v1/send_batch" -> req.getAsJsonArray("envelopes").forEach { deliver(a, it.asJsonObject) }
            "POST /api/v1/send/init", "POST /api/v1/send_batch/init" -> return initUpload(a, emptyList(), req)
            "POST /api/v1/file/init" -> return initUpload(a, req.getAsJsonArray("recipients").map { it.asString }, req)
            "POST /api/v1/send/chunk", "POST /api/v1/file/chunk" -> {
                val u = uploads[q["uid"]] ?: throw HttpError(404, "unknown upload")
                if (u.ik != a.ik) throw HttpError(403, "not your upload")
                u.chunks[q["idx"]?.toInt() ?: throw HttpError(400, "idx")] = body
            }
            "POST /api/v1/send/complete" -> deliver(a, parse(completeUpload(a, req)).getAsJsonObject("envelope"))
            "POST /api/v1/send_batch/complete" ->
                parse(completeUpload(a, req)).getAsJsonArray("envelopes").forEach { deliver(a, it.asJsonObject) }
            "POST /api/v1/file/put" -> {
                if (body.size > settings.putLimit) throw HttpError(413, "too large for one request")
                return storeBlob(a, recipients.split(',').filter { it.isNotEmpty() }, body)
            }
            "POST /api/v1/file/complete" -> {
                val u = uploads[req.str("uid")]!!
                return storeBlob(a, u.recipients, completeUpload(a, req))
            }
            "POST /api/v1/file/ack" -> {
                val id = req.str("id")
                val b = blobs[id] ?: throw HttpError(404, "unknown file")
                if (a.ik !in b.recipients) throw HttpError(403, "not a recipient")
                if (!core.verifySig(core.b64d(a.ik), "ack/v1".toByteArray() + core.b64urld(id), core.b64d(req.str("sig"))))
                    throw HttpError(403, "bad ack signature")
                b.acked += a.ik
                if (b.acked.containsAll(b.recipients)) drop(b)
            }
            "POST /api/v1/file/delete" -> {
                val b = blobs[req.str("id")] ?: throw HttpError(404, "unknown file")
                if (b.uploader != a.ik) throw HttpError(403, "not the uploader")
                drop(b)
            }
            "POST /api/v1/storage" -> {
                val used = usedStorage(a)
                return json(JsonObject().apply {
                    addProperty("used", used); addProperty("limit", settings.storageLimit)
                    addProperty("free", settings.storageLimit - used)
                })
            }
            "POST /api/v1/contacts/accept" -> {
                val peer = req.str("peer_ik")
                a.accepted += peer
                a.held.remove(peer)?.let { a.queue += it }
            }
            "POST /api/v1/contacts/decline" -> a.held.remove(req.str("peer_ik"))
            "POST /api/v1/presence" -> {
                val now = System.currentTimeMillis()
                fun online(ik: String?) = sessions.values.any { it.ik == ik && now - it.lastSync < 30_000 }
                return json(JsonObject().apply {
                    add("online", JsonObject().apply {
                        req.getAsJsonArray("iks")?.forEach { addProperty(it.asString, online(it.asString)) }
                        req.getAsJsonArray("addresses")?.forEach { e ->
                            addProperty(e.asString, online(ikOf(e.asString)))
                        }
                    })
                })
            }
            "POST /api/v1/sessions/list" -> return json(JsonObject().apply {
                add("sessions", JsonArray().apply {
                    sessions.values.filter { it.ik == a.ik }.forEach { o ->
                        add(JsonObject().apply {
                            addProperty("id", o.id); addProperty("device", o.device)
                            addProperty("device_id", o.deviceId); addProperty("current", o === s)
                        })
                    }
                })
            })
            "POST /api/v1/sessions/close" -> {
                val o = sessions.values.find { it.ik == a.ik && it.id == req.str("id") } ?: throw HttpError(404, "unknown session")
                sessions.remove(o.sid)
            }
            "POST /api/v1/logout" -> sessions.remove(s.sid)
            "POST /api/v1/account/delete" -> {
                if (req.get("confirm")?.asBoolean != true) throw HttpError(400, "confirm")
                accounts.remove(a.ik)
                sessions.values.removeIf { it.ik == a.ik }
            }
            "GET /api/v1/invites" -> {
                val used = a.inviteHashes.count { it in a.usedHashes }
                return json(JsonObject().apply {
                    addProperty("generation", 1); addProperty("quota", settings.inviteQuota)
                    addProperty("used", used); addProperty("remaining", settings.inviteQuota - used)
                    addProperty("can_invite", settings.inviteQuota - used > 0); addProperty("book", a.inviteBook != null)
                    add("codes", JsonArray().apply {
                        a.inviteHashes.forEach { h -> add(JsonObject().apply { addProperty("h", h); addProperty("used", h in a.usedHashes) }) }
                    })
                })
            }
            "GET /api/v1/invites/book" -> return json(JsonObject().apply { addProperty("blob", a.inviteBook ?: "") })
            "PUT /api/v1/invites/book" -> {
                a.inviteBook = req.str("blob")
                a.inviteHashes = req.getAsJsonArray("hashes").map { it.asString }
            }
            "POST /api/v1/book/put" -> a.book = req.str("blob")
            "POST /api/v1/book/get" -> return json(JsonObject().apply { addProperty("blob", a.book) })
            "POST /api/v1/history/put" -> a.history[req.str("peer_ik")] = req.str("blob")
            "POST /api/v1/history/get" -> return json(JsonObject().apply { addProperty("blob", a.history[req.str("peer_ik")] ?: "") })
            "POST /api/v1/history/list" -> return json(JsonObject().apply {
                add("peers", JsonArray().apply { a.history.keys.forEach { add(it) } })
            })
            "POST /api/v1/web/approve" -> {
                val p = pairings[req.str("pair_token")] ?: throw HttpError(404, "unknown pairing")
                p.envelope = req.str("envelope")
            }
            else -> throw HttpError(404, "no route $route")
        }
        return ok()
    }

    private fun register(ik: String, accessCode: String): Reply = synchronized(lock) {
        require(core.b64d(ik).size == 32) { "bad ik" }
        if (accessCode != settings.accessCode) {
            val hash = InviteCodes.normalize(accessCode)?.let { InviteCodes.hashB64(core, it) }
            val owner = accounts.values.find { hash != null && hash in it.inviteHashes && hash !in it.usedHashes }
                ?: throw HttpError(403, "access denied")
            owner.usedHashes += hash!!
        }
        accounts.getOrPut(ik) { Account(ik) }
        ok()
    }

    private fun authBegin(req: JsonObject): Reply {
        val ik = req.str("ik")
        if (synchronized(lock) { ik !in accounts }) throw HttpError(403, "unknown account")
        val cEph = core.b64d(req.str("c_eph"))
        val nonce = core.randomBytes(32)
        val sEphSecret = core.randomBytes(32)
        val sEph = core.x25519Base(sEphSecret)
        val ts = System.currentTimeMillis() / 1000
        val device = req.get("device")?.asString ?: ""
        challenges[core.b64(nonce)] = Challenge(ik, cEph, sEphSecret, sEph, epoch, ts, device, req.get("device_id")?.asString ?: "")
        val sig = core.identitySign(server.identity,
            "alsarel/v1/authsrv".toByteArray() + nonce + core.beLong(epoch) + core.beLong(ts) + cEph + sEph)
        return json(JsonObject().apply {
            addProperty("nonce", core.b64(nonce)); addProperty("epoch", epoch); addProperty("ts", ts)
            addProperty("s_eph", core.b64(sEph)); addProperty("srv_sig", core.b64(sig))
        })
    }

    private fun authFinish(req: JsonObject): Reply {
        val c = challenges.remove(req.str("nonce")) ?: throw HttpError(403, "unknown challenge")
        val ik = core.b64d(req.str("ik"))
        val signed = "alsarel/v1/auth".toByteArray() + core.b64d(req.str("nonce")) + core.beLong(c.epoch) + core.beLong(c.ts) + c.cEph + c.sEph
        if (c.ik != req.str("ik") || req.get("epoch").asLong != c.epoch || req.get("ts").asLong != c.ts ||
            !core.verifySig(ik, signed, core.b64d(req.str("sig")))) throw HttpError(403, "bad signature")
        val sk = core.sessionKey(c.sEphSecret, c.cEph, c.cEph, c.sEph, ik)
        val sid = core.b64url(core.randomBytes(18))
        val expires = System.currentTimeMillis() / 1000 + 86_400
        sessions[sid] = Session(sid, core.b64url(core.randomBytes(9)), c.ik, sk, c.device, c.deviceId)
        return json(JsonObject().apply {
            addProperty("sid", sid); addProperty("expires", expires)
            addProperty("srv_mac", core.b64url(core.sessOk(sk, sid, expires)))
        })
    }

    private fun authenticate(header: String?, method: String, path: String, macOver: ByteArray): Session {
        val parts = header?.split(' ') ?: throw HttpError(401, "no session")
        val s = sessions[parts.getOrNull(0)] ?: throw HttpError(401, "unknown session")
        val ctr = parts.getOrNull(1)?.toLongOrNull() ?: throw HttpError(401, "bad counter")
        val mac = runCatching { core.b64urld(parts[2]) }.getOrNull() ?: throw HttpError(401, "bad mac")
        if (!MessageDigest.isEqual(core.reqMac(s.sk, s.sid, ctr, method, path, core.bodyHash(macOver)), mac)) throw HttpError(401, "bad mac")
        synchronized(s) { if (!s.usedCounters.add(ctr)) throw HttpError(401, "counter reused") }
        return s
    }

    private fun ikOf(address: String) = accounts.keys.find { core.addressFromPub(core.b64d(it)) == address }

    private fun account(s: Session) = accounts[s.ik] ?: throw HttpError(401, "no account")

    /** Queues [env] for its recipient, or holds it until the recipient accepts the sender. */
    private fun deliver(from: Account, env: JsonObject) {
        val to = accounts[env.get("ik_r").asString] ?: throw HttpError(404, "unknown recipient")
        from.accepted += to.ik
        if (from.ik in to.accepted) to.queue += env else to.held.getOrPut(from.ik) { mutableListOf() } += env
    }

    private fun initUpload(a: Account, recipients: List<String>, req: JsonObject): Reply {
        val uid = core.b64url(core.randomBytes(12))
        uploads[uid] = Upload(a.ik, recipients, req.get("size").asInt, req.str("sha256"))
        return json(JsonObject().apply { addProperty("uid", uid); addProperty("chunk_size", CHUNK) })
    }

    private fun completeUpload(a: Account, req: JsonObject): ByteArray {
        val u = uploads.remove(req.str("uid")) ?: throw HttpError(404, "unknown upload")
        if (u.ik != a.ik) throw HttpError(403, "not your upload")
        val bytes = java.io.ByteArrayOutputStream().apply { u.chunks.values.forEach { write(it) } }.toByteArray()
        val sha = sha256Hex(bytes)
        if (bytes.size != u.size || sha != u.sha256 || sha != req.str("sha256")) throw HttpError(400, "sha256 mismatch")
        return bytes
    }

    private fun storeBlob(a: Account, recipients: List<String>, bytes: ByteArray): Reply {
        if (usedStorage(a) + bytes.size > settings.storageLimit) throw HttpError(413, "storage limit reached")
        val id = core.b64url(core.randomBytes(16))
        blobs[id] = Blob(a.ik, recipients.toSet(), bytes)
        return json(JsonObject().apply { addProperty("id", id) })
    }

    private fun usedStorage(a: Account) = blobs.values.filter { it.uploader == a.ik && !it.gone }.sumOf { it.size }

    private fun drop(b: Blob) { b.gone = true; b.bytes = ByteArray(0) }

    private fun fileGet(s: Session, id: String, range: String?): Reply {
        val b = blobs[id] ?: throw HttpError(404, "unknown file")
        if (s.ik != b.uploader && s.ik !in b.recipients) throw HttpError(403, "not yours")
        if (b.gone) throw HttpError(410, "file_stale")
        val bytes = b.bytes
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) } ?: return Reply(200, bytes, "application/octet-stream")
        val from = m.groupValues[1].toInt()
        if (from >= bytes.size) throw HttpError(416, "range past the end")
        val to = (m.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        return Reply(206, bytes.copyOfRange(from, to + 1), "application/octet-stream")
    }

    private fun webBegin(webEphPubB64: String): Reply {
        val webEphPub = core.b64d(webEphPubB64)
        val token = core.b64url(core.randomBytes(16))
        val nonce = core.b64url(core.randomBytes(16))
        val ts = System.currentTimeMillis() / 1000
        val sig = core.identitySign(server.identity,
            "alsarel/v1/web".toByteArray() + webEphPub + token.toByteArray() + nonce.toByteArray() + core.beLong(ts))
        pairings[token] = Pairing()
        val qr = JsonObject().apply {
            addProperty("server_ik", server.serverIkB64); addProperty("web_eph_pub", webEphPubB64)
            addProperty("pair_token", token); addProperty("nonce", nonce); addProperty("ts", ts)
            addProperty("sig", core.b64(sig))
        }
        return json(JsonObject().apply {
            addProperty("pair_token", token)
            addProperty("qr", "SCQ1:" + core.b64url(qr.toString().toByteArray()))
        })
    }

    private fun queryParams(raw: String?): Map<String, String> =
        raw?.split('&')?.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            ?: emptyMap()

    private fun parse(bytes: ByteArray) = JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
    private fun JsonObject.str(key: String): String = get(key)?.asString ?: throw HttpError(400, "missing $key")
    private fun json(o: JsonObject, code: Int = 200) = Reply(code, o.toString().toByteArray(Charsets.UTF_8))
    private fun ok() = json(JsonObject())
    private operator fun ByteArray.plus(b: Int): ByteArray = this + byteArrayOf(b.toByte())

    private companion object {
        const val CHUNK = 15_000
    }
}
