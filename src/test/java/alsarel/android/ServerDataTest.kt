/*
 * Tests of features that round-trip through a StubServer on plain HTTP, using peers that are
 * already connected. They cover direct and group attachments, group merge rules, invite codes,
 * sealed book and history storage, and web pairing. peer() connects an account and adds it to
 * peers, so the @After method can stop every manager before stopping the server. Group messages
 * and inline files must reach every member. Invite codes register an account once. Media larger
 * than the inline case arrives as metadata and is downloaded on demand.
 */
package alsarel.android

import alsarel.client.Client
import alsarel.crypto.Groups
import alsarel.crypto.InviteCodes
import alsarel.crypto.MediaKind
import alsarel.stub.StubServer
import alsarel.stub.StubSettings
import com.google.gson.JsonObject
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Attachments, groups, invites, sealed backups and web pairing against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerDataTest {
    private val stub = StubServer(StubSettings(putLimit = 15_000)).start(withHttps = false)
    private val core = AppCrypto.core
    private val peers = mutableListOf<Peer>()
    private fun peer(name: String, code: String = stub.settings.accessCode) = Peer(stub, name, accessCode = code).connect().also { peers += it }

    @After
    fun stop() { peers.forEach { it.manager.stop() }; stub.stop() }

    @Test
    fun filesAndMediaAreSentFetchedDeletedAndCounted() {
        val a = peer("a")
        val b = peer("b")
        assertTrue(b.manager.send(a.ik, "hi"))  // sending accepts the peer
        assertTrue(a.manager.sendFile(b.ik, "hello file".toByteArray(), "note.txt", "text/plain") != null)
        waitFor { b.messages.isNotEmpty() }
        val file = b.messages.single()
        assertEquals("file" to "note.txt", file.kind to file.fileName)
        // Received inline files are written through LocalVault, so they are read back with
        // readText.
        assertEquals("hello file", LocalVault.readText(b.app, File(file.localPath)))

        val image = ByteArray(310_000) { (it % 251).toByte() }
        val sent = a.manager.sendMedia(b.ik, image, "big.png", "image/png", MediaKind.FILE)!!
        assertTrue(a.manager.storage()!!.used > image.size)
        waitFor { b.messages.size == 2 }
        val meta = b.messages[1]
        // This media arrives as metadata only: its local path is empty and its size is set.
        // downloadAttachment fetches the bytes later.
        assertEquals("" to image.size.toLong(), meta.localPath to meta.size)
        val path = b.manager.downloadAttachment(meta.metaJson)!!
        assertEquals(File(path).length(), File(sent.path).length())
        assertTrue(a.manager.deleteAttachment(sent.metaJson))
        // After the sender deletes the attachment, the download returns null, lastAttachmentStale
        // is set, and the sender's used storage drops back to 0.
        assertNull(b.manager.downloadAttachment(meta.metaJson))
        assertTrue(b.manager.lastAttachmentStale)
        assertEquals(0L, a.manager.storage()!!.used)
    }

    @Test
    fun groupMessagesAndFilesReachEveryMemberWithTheGroup() {
        val admin = peer("admin")
        val b = peer("b")
        val c = peer("c")
        for (p in listOf(b, c)) assertTrue(p.manager.send(admin.ik, "hi"))
        val g = Groups.create(core, admin.ik, "team", listOf(b.ik, c.ik, b.ik))
        // b.ik appears twice in the member list, yet sendToGroup reports 2.
        assertEquals(2, admin.manager.sendToGroup(g, JsonObject().apply { addProperty("text", "hi team") }))
        assertTrue(admin.manager.sendGroupFile(g, "shared".toByteArray(), "s.txt", "text/plain") != null)
        for (p in listOf(b, c)) {
            waitFor { p.messages.size == 2 }
            assertEquals(listOf(g, g), p.messages.map { it.group })
            assertEquals("shared", LocalVault.readText(p.app, File(p.messages[1].localPath)))
        }
        val renamed = g.copy(name = "renamed", members = g.members - c.ik)
        // A change signed off by the admin is accepted, while the same change merged under member
        // b's key leaves the group as it was.
        assertEquals(renamed, Groups.merge(g, renamed, admin.ik))
        assertEquals(g, Groups.merge(g, renamed, b.ik))
    }

    @Test
    fun inviteCodesRegisterNewAccountsOnceAndUsedOnesLeaveTheBook() {
        val a = peer("a")
        val info = a.manager.loadInvites()!!
        assertEquals(3, info.rows.map { it.code }.distinct().size)
        val code = info.rows[0].code
        // The display form in lower case is still accepted as an invite code.
        peer("d", InviteCodes.display(code).lowercase())
        val client = Client(stub.url, null, core)
        // A code that has already been used cannot register a second account.
        assertTrue(runCatching { client.register(core.b64(core.randomBytes(32)), code) }.isFailure)
        val after = a.manager.loadInvites()!!
        assertEquals(listOf(true, false, false), after.rows.map { it.used })
        assertEquals(1 to 2, after.used to after.remaining)
        assertTrue(a.manager.deleteUsedInvite(code))
        val left = a.manager.loadInvites()!!
        // Deleting the used code removes its row, but the used count stays at 1.
        assertEquals(info.rows.drop(1).map { it.code }, left.rows.map { it.code })
        assertEquals(1, left.used)
    }

    @Test
    fun sealedBookAndHistoryRoundTripAndTheBookCanBeDeleted() {
        val a = peer("a")
        assertNull(a.manager.loadBook())
        assertTrue(a.manager.saveBook("{\"contacts\":[1]}"))
        assertEquals("{\"contacts\":[1]}", a.manager.loadBook())
        val peerKey = core.b64(core.randomBytes(32))
        assertTrue(a.manager.saveHistory(peerKey, "[\"hello\"]"))
        assertEquals("[\"hello\"]", a.manager.loadHistory(peerKey))
        // History for a peer never saved comes back as null.
        assertNull(a.manager.loadHistory(core.b64(core.randomBytes(32))))
        assertTrue(a.manager.deleteBook())
        assertNull(a.manager.loadBook())
    }

    @Test
    fun webPairingHandsTheSealedKeyToTheBrowser() {
        val a = peer("a")
        val client = Client(stub.url, null, core, stub.serverIkB64)
        val webEph = core.x25519Base(core.randomBytes(32))
        val begun = client.webBegin(core.b64(webEph))
        val token = begun.get("pair_token").asString
        assertEquals("pending", client.webPoll(token).get("status").asString)
        val qr = core.verifyQRPayload(begun.get("qr").asString, core.b64d(stub.serverIkB64))
        assertArrayEquals(webEph, qr.webEphPub)
        // Checking the QR payload against any key other than the server's fails.
        assertTrue(runCatching { core.verifyQRPayload(begun.get("qr").asString, ByteArray(32)) }.isFailure)
        val envelope = core.sealWebKey(qr.webEphPub, core.b64d(a.profile.addresses.first().seed))
        // Approval goes through a handshake as account a. The browser's poll then returns the
        // envelope.
        client.webApprove(client.handshake(a.identity, stub.serverIkB64), qr.pairToken, envelope)
        val polled = client.webPoll(token)
        assertEquals("approved" to envelope, polled.get("status").asString to polled.get("envelope").asString)
        // The envelope does not contain the seed's base64 text.
        assertFalse(envelope.contains(a.profile.addresses.first().seed))
    }
}
