/*
 * Runs SessionManager and Client end to end against an in-process StubServer, and also covers
 * crash reporting, beacon discovery, certificate pinning, update signing and the stored proxy. The
 * server is a field, so JUnit's fresh instance per test method gives each test its own server.
 * Every Peer made through peer() is recorded in peers, so stop() can halt its manager before the
 * server goes down. Tests that start extra servers stop them in finally blocks. Most checks poll
 * with waitFor, because connecting, delivery and state changes happen on other threads.
 */
package alsarel.android

import alsarel.android.SessionManager.State
import alsarel.client.Client
import alsarel.client.ProxyConfig
import alsarel.discovery.Discovery
import alsarel.stub.StubServer
import alsarel.stub.StubSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Connect, send and receive, and the account's server calls, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * These settings fix the APK version and code that the connect test expects back in
     * serverInfo.
     */
    private val stub = StubServer(StubSettings(apkVersion = "0.3.0", apkVersionCode = 60)).start(withHttps = false)
    private val peers = mutableListOf<Peer>()
    /**
     * serverIk defaults to the key the server really signs with. The impostor test passes a
     * different key here.
     */
    private fun peer(name: String, serverIk: String = stub.serverIkB64) = Peer(stub, name, serverIk).also { peers += it }

    @After
    fun stop() { peers.forEach { it.manager.stop() }; stub.stop() }

    @Test
    fun connectRegistersHandshakesAndReportsTheServersApk() {
        val a = peer("a").connect()
        // take(2) checks that CONNECTING comes before CONNECTED without fixing which states
        // follow.
        assertEquals(listOf(State.CONNECTING, State.CONNECTED), a.states.take(2))
        assertEquals("0.3.0" to 60, a.serverInfo)
        // Three quick stop/connect cycles, 300 ms apart. The checks below then require the manager
        // to end up connected with no older loop still alive.
        repeat(3) { a.manager.stop(); a.manager.connect(); Thread.sleep(300) }
        waitFor { a.manager.currentState() == State.CONNECTED }
        // Counts live threads that have a connectLoop frame on their stack. The expected 1 means
        // every earlier loop has ended.
        waitFor { Thread.getAllStackTraces().values.count { t -> t.any { it.methodName == "connectLoop" } } == 1 }
    }

    @Test
    fun textReachesThePeerOnceAcceptedAndOnlyOnce() {
        val a = peer("a").connect()
        val b = peer("b").connect()
        // send returns true before delivery happens. Because b has not accepted a, a's key waits
        // in b.pending and nothing reaches b.messages until acceptContact.
        assertTrue(a.manager.send(b.ik, "hello b"))
        waitFor { a.ik in b.pending }
        assertTrue(b.messages.isEmpty())
        assertTrue(b.manager.acceptContact(a.ik))
        waitFor { b.messages.isNotEmpty() }
        // A JSON body whose type is service is expected to arrive as a message of kind service
        // that carries its text.
        assertTrue(a.manager.send(b.ik, "{\"type\":\"service\",\"text\":\"typing\"}"))
        waitFor { b.messages.size == 2 }
        // Waits 4.5 s after both messages have arrived, so any duplicate delivery has time to show
        // up before the exact-list check.
        Thread.sleep(4_500)
        waitFor { true }
        assertEquals(listOf("text" to "hello b", "service" to "typing"), b.messages.map { it.kind to it.text })
        assertEquals(a.ik, b.messages[0].senderPubB64)
        // a already sent to b, so the reply is expected to reach a without any accept step on a's
        // side.
        assertTrue(b.manager.send(a.ik, "hi a"))
        waitFor { a.messages.isNotEmpty() }
        assertEquals("hi a", a.messages.single().text)
    }

    @Test
    fun aWrongPinnedServerKeyEndsInImpostorAndStops() {
        // Pins a server key other than the one the server signs with.
        val a = peer("a", serverIk = AppCrypto.core.b64(ByteArray(32) { 1 }))
        a.manager.connect()
        waitFor { a.impostor && a.manager.currentState() == State.DISCONNECTED }
        // The mismatch must stop the connection before CONNECTED is ever reported.
        assertFalse(State.CONNECTED in a.states)
    }

    @Test
    fun aSessionClosedFromAnotherDeviceEndsInUnauthorized() {
        val a = peer("a").connect()
        // A second Client handshakes with a's identity, which creates a second session on the same
        // account, acting as the other device.
        val other = Client(stub.url, null, AppCrypto.core, stub.serverIkB64)
        val session = other.handshake(a.identity, stub.serverIkB64)
        val sessions = other.sessionsList(session).getAsJsonArray("sessions").map { it.asJsonObject }
        // From this client's view, the only session not flagged current is the one held by a's
        // manager.
        val managers = sessions.filter { !it.get("current").asBoolean }
        assertEquals(1, managers.size)
        other.sessionsClose(session, managers[0].get("id").asString)
        waitFor { a.unauthorized && a.manager.currentState() == State.DISCONNECTED }

        // A bare JDK HttpServer on a random loopback port answers every path with 401 and no body
        // (length -1). This checks Client on its own.
        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            .apply { createContext("/") { it.sendResponseHeaders(401, -1); it.close() }; start() }
        val client = Client("http://127.0.0.1:${bare.address.port}", null, AppCrypto.core)
        var closed = false
        client.onUnauthorized = { closed = true }
        // The session values are arbitrary because every request gets 401. syncPage must throw and
        // must also call onUnauthorized, which sets closed.
        assertTrue(runCatching { client.syncPage(Client.Session("sid", ByteArray(32), 0)) }.isFailure)
        bare.stop(0)
        assertTrue(closed)
    }

    @Test
    fun presenceSessionsLogoutAndAccountDeletionGiveTheServersAnswers() {
        val a = peer("a").connect()
        val b = peer("b").connect()
        waitFor { a.manager.presence(b.ik) == true }
        val client = Client(stub.url, null, AppCrypto.core, stub.serverIkB64)
        val second = client.handshake(a.identity, stub.serverIkB64)
        val list = a.manager.listSessions()!!.map { it.asJsonObject }
        // Two sessions: the manager's own and the one the extra handshake just made.
        assertEquals(2, list.size)
        val otherId = list.single { !it.get("current").asBoolean }.get("id").asString
        assertTrue(a.manager.closeSession(otherId))
        // Once closed, the second session is refused for later calls.
        assertTrue(runCatching { client.sessionsList(second) }.isFailure)
        assertEquals(1, a.manager.listSessions()!!.size())

        b.manager.logout()
        assertEquals(State.DISCONNECTED, b.manager.currentState())
        // After b logs out, a is expected to see b as offline.
        assertEquals(false, a.manager.presence(b.ik))
        assertTrue(a.manager.deleteAccount())
        val address = AppCrypto.core.addressFromPub(a.identity.pk)
        // After deletion, a's address no longer resolves, while b's address still resolves to b's
        // key.
        assertTrue(runCatching { client.resolve(address) }.isFailure)
        assertEquals(b.ik, client.resolve(AppCrypto.core.addressFromPub(b.identity.pk)).get("ik").asString)
    }

    @Test
    fun crashReportsReachTheServerScrubbed() {
        val app = RuntimeEnvironment.getApplication()
        CrashReporter.rememberServer(app, stub.url)
        // A base64 token that must not survive scrubbing.
        val key = "2pWbsgz5Pq4cCcpRNcbqWL/pFmqxvmT/v53UOEeGF1k="
        CrashReporter.report(app, "upload", IllegalStateException("cannot read /data/user/0/alsarel/files/x.json from 10.1.2.3 for $key"))
        val report = stub.reports.single()
        // The report is passed as the failure message. The expected line is the context, then the
        // exception's simple class name, with the path, IP and key replaced by <path>, <ip> and
        // <redacted>.
        assertTrue(report, report.contains("upload: IllegalStateException: cannot read <path> from <ip> for <redacted>"))
        assertFalse(report.contains("10.1.2.3"))
        // Each '/'-separated piece of the key is checked, so a key that is only partly scrubbed
        // still fails.
        assertFalse(report, key.split('/').any { it in report })
    }

    @Test
    fun discoveryFindsTheBeaconWithKeyAndFingerprint() {
        // Listens for three seconds. single throws unless exactly one beacon carries this test's
        // server URL.
        val found = Discovery.listen(seconds = 3).single { it.address == stub.url }
        assertEquals(stub.serverIkB64, found.serverIk)
        assertEquals(stub.fingerprint, found.fingerprint)
        // Ties the advertised fingerprint to the advertised key itself, and not only to the
        // server's own value.
        assertEquals(AppCrypto.core.fingerprint(AppCrypto.core.b64d(found.serverIk)), found.fingerprint)
        assertEquals(60, found.apkVersionCode)
    }

    @Test
    fun certificateProbeGivesThePinAndAPinnedClientConnects() {
        // This server uses the default start(), and the test talks to its httpsUrl.
        val tls = StubServer().start()
        try {
            val pin = Client.probeCertSha256(tls.httpsUrl)
            assertEquals(tls.certSha256, pin)
            assertEquals(tls.serverIkB64, Client(tls.httpsUrl, pin, AppCrypto.core, tls.serverIkB64).serverIdentity())
            // A pin different from the probed one must make the same call fail.
            val wrong = Client(tls.httpsUrl, "00".repeat(32), AppCrypto.core, tls.serverIkB64)
            assertTrue(runCatching { wrong.serverIdentity() }.isFailure)
        } finally { tls.stop() }
    }

    @Test
    fun anUpdateNotSignedWithAPinnedCertificateIsRefused() {
        val apk = java.io.File("target/resources.ap_")
        // The file under target/ is served as the offered update.
        val server = StubServer(StubSettings(apkFile = apk.absolutePath)).start(withHttps = false)
        try {
            val updater = Updater(RuntimeEnvironment.getApplication(), server.url, null, AppCrypto.core)
            // With no pin given, download is expected to throw SecurityException. The exception's
            // text becomes the failure message.
            val e = runCatching { updater.download() }.exceptionOrNull()
            assertTrue(e.toString(), e is SecurityException)
        } finally { server.stop() }
    }

    @Test
    fun theStoredProxyCarriesTheClientsRequests() {
        val app = RuntimeEnvironment.getApplication()
        // An HTTP proxy with credentials, pointing at the test server's own port, is saved and
        // then loaded back for the client.
        ProxyStore.save(app, ProxyConfig(ProxyConfig.HTTP, "127.0.0.1", stub.port, "user", "pw"))
        // The .invalid domain never resolves, so the server identity can only come back through
        // the proxy.
        val viaProxy = Client("http://alsarel-server.invalid", null, AppCrypto.core, stub.serverIkB64, ProxyStore.load(app))
        assertEquals(stub.serverIkB64, viaProxy.serverIdentity())
    }
}
