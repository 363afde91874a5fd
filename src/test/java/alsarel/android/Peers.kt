/*
 * Test helpers for running real SessionManager sessions against a StubServer. waitFor repeatedly
 * drains the main looper, where callbacks are posted, until a condition holds or the time runs
 * out. Each Peer makes a fresh profile and identity for the stub's URL and access code. It acts as
 * its own SessionManager callback and records the states, messages, pending peers and flags it
 * sees, so tests can assert on them after waitFor. connect returns only once the session is
 * connected and server info has arrived.
 */
package alsarel.android

import alsarel.crypto.ProfileManager
import alsarel.stub.StubServer
import android.os.Looper
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where SessionManager posts its callbacks) until [cond] holds. */
fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Draining the looper runs posted callbacks first, so the state they record is current
        // when cond is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // Past the deadline it throws IllegalStateException("timed out"). Otherwise it sleeps 20
        // ms and polls again.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** One account of the app against the stand-in: its profile, identity, SessionManager and what its callback saw. */
class Peer(stub: StubServer, val name: String, serverIk: String = stub.serverIkB64, accessCode: String = stub.settings.accessCode) :
    SessionManager.Callback {
    val core = AppCrypto.core
    val app = RuntimeEnvironment.getApplication()
    val profile = ProfileManager(core).createProfile(name, stub.url, accessCode)
    val identity = core.identityFromSeed(core.b64d(profile.addresses.first().seed))
    val ik: String = core.b64(identity.pk)
    val states = mutableListOf<SessionManager.State>()
    val messages = mutableListOf<SessionManager.IncomingMessage>()
    val pending = mutableListOf<String>()
    var impostor = false
    var unauthorized = false
    var serverInfo: Pair<String, Int>? = null
    /**
     * Each peer gets its own attachments folder, since all peers share one filesDir.
     */
    val manager = SessionManager(core, profile, identity, File(app.filesDir, "attachments-$name"), this, serverIkB64 = serverIk)

    fun connect(): Peer {
        manager.connect()
        // Both conditions are needed: the CONNECTED state alone does not mean onServerInfo has
        // arrived yet.
        waitFor { manager.currentState() == SessionManager.State.CONNECTED && serverInfo != null }
        return this
    }

    override fun onState(state: SessionManager.State, detail: String) { states += state }
    override fun onMessage(msg: SessionManager.IncomingMessage) { messages += msg }
    override fun onServerKeyChanged(serverIkB64: String, fingerprint: String) {}
    override fun onServerImpostor() { impostor = true }
    override fun onUnauthorized() { unauthorized = true }
    override fun onPending(peers: List<String>) { pending += peers }
    override fun onServerInfo(apkVersion: String, apkVersionCode: Int) { serverInfo = apkVersion to apkVersionCode }
}
