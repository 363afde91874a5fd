/*
 * Drives MainActivity as the package's launcher intent starts it, under Robolectric. The screen is
 * read back by walking the decor view tree and matching texts, hints and dialog titles. Each test
 * gets a plain-HTTP StubServer, and extra servers join the stubs list so stop() shuts them down
 * together with the activity and every Peer. Profiles are either created through the form, or
 * sealed with PASSWORD and stored beforehand with a trusted server key, then unlocked from the
 * login field.
 */
package alsarel.android

import alsarel.crypto.Profile
import alsarel.crypto.ProfileManager
import alsarel.stub.StubServer
import alsarel.stub.StubSettings
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity as the manifest starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = AppCrypto.core
    private val stubs = mutableListOf(StubServer().start(withHttps = false))
    /**
     * The first server is the default for peers and profiles. Later entries are kept only so
     * stop() can reach them.
     */
    private val stub get() = stubs[0]
    private val peers = mutableListOf<Peer>()
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()

    @After
    fun stop() {
        // Skipped when launch() was never reached. Otherwise the activity is finished and taken
        // through pause, stop and destroy.
        controller?.apply { get().finish(); pause().stop().destroy() }
        peers.forEach { it.manager.stop() }
        stubs.forEach { it.stop() }
    }

    private fun launch() {
        // Checks that the launcher entry resolves to MainActivity, so the test starts the app the
        // way a home screen would.
        val intent = app.packageManager.getLaunchIntentForPackage("alsarel.android")!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Depth-first list of a view and all its descendants, with each group placed before its
     * children.
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    private fun view(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }
    private fun edit(hint: String) = views().filterIsInstance<EditText>().single { it.hint.toString() == hint }
    /**
     * The status line is the first text containing " · ". With none on screen it is empty, so the
     * startsWith checks fail rather than throw.
     */
    private fun status() = texts().firstOrNull { " · " in it } ?: ""
    /**
     * The latest AlertDialog, but only while it is still showing.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    /**
     * The last showing AlertDialog with this title among all dialogs shown so far, even if another
     * dialog opened after it.
     */
    private fun shown(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && shadowOf(it).title.toString() == title }
    private fun peer(name: String) = Peer(stub, name).connect().also { peers += it }

    /** A stored profile whose server key was trusted before. */
    private fun storedProfile(server: StubServer = stub): Profile {
        val pm = ProfileManager(core)
        val p = pm.createProfile("Ann", server.url, server.settings.accessCode)
        ProfileStorage.save(app, pm.sealProfile(p, PASSWORD))
        // Stores the server's real key for its URL, as if it had been accepted before. The
        // creation test stores none and has to confirm a "Server key changed" dialog.
        app.getSharedPreferences("serverkeys", Context.MODE_PRIVATE).edit().putString(server.url, server.serverIkB64).apply()
        return p
    }

    /** The stored profile, unlocked until connected. */
    private fun unlocked(server: StubServer = stub): ByteArray {
        val p = storedProfile(server)
        launch()
        edit("Master password").setText(PASSWORD)
        view("Login").performClick()
        waitFor { status().startsWith("Connected") }
        // Returns the public key of the profile's first address, derived from its stored seed. The
        // chat tests use it as the peer key.
        return core.identityFromSeed(core.b64d(p.addresses.first().seed)).pk
    }

    @Test
    fun aProfileCreatedThroughTheFormConnectsWithTheBeaconsKeyTrusted() {
        Thread.sleep(3_500)  // an earlier activity's discovery has let go of the beacon port
        launch()
        // The URL field fills in asynchronously, and the test then expects it to hold this
        // server's URL.
        waitFor { edit("Server URL").text.isNotEmpty() }
        assertEquals(stub.url, edit("Server URL").text.toString())
        edit("Display name").setText("Ann")
        edit("Server invite code").setText(stub.settings.accessCode)
        // With a six-character password, the first Create only asks for randomness, and the Create
        // after drawing is refused for length. The randomness check therefore comes first.
        edit("Master password").setText("short1")
        view("Create").performClick()
        assertEquals("Collecting randomness: draw something", ShadowToast.getTextOfLatestToast())
        val pad = views().filterIsInstance<EntropyPad>().single()
        var x = 0f
        // Touch-down at x=0, then 400 moves of 10 px. The direction flips every 20 steps (it % 40
        // < 20), so x runs 0→200→0 ten times along y=10.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0))
        repeat(400) {
            x += if (it % 40 < 20) 10f else -10f
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10f, 0))
        }
        view("Create").performClick()
        assertEquals("Master password must be at least 32 characters", ShadowToast.getTextOfLatestToast())
        edit("Master password").setText(PASSWORD)
        view("Create").performClick()
        // With no trusted key stored for this URL, creation asks about the server key. The
        // positive button accepts it, and the key is then expected in serverkeys.
        waitFor { shown("Server key changed") != null }
        shown("Server key changed")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { status().startsWith("Connected") }
        assertEquals(stub.serverIkB64, app.getSharedPreferences("serverkeys", Context.MODE_PRIVATE).getString(stub.url, null))
        assertTrue("Ann" in texts())
    }

    @Test
    fun aRelaunchUnlocksWithThePasswordAndRefusesAWrongOne() {
        storedProfile()
        launch()
        // A password with one extra character must end in an error text, and the right password
        // must still work afterwards.
        edit("Master password").setText(PASSWORD + "x")
        view("Login").performClick()
        waitFor { texts().any { it.startsWith("Error: ") } }
        edit("Master password").setText(PASSWORD)
        view("Login").performClick()
        waitFor { "Ann" in texts() && status().startsWith("Connected") }
        view("Log").performClick()
        assertTrue(shadowOf(dialog()).message.contains("connected"))
        dialog()!!.dismiss()
        view("Language").performClick()
        // Item 1 is expected to be German, given the Kontakte and Verbunden texts awaited next.
        shadowOf(dialog()).clickOnItem(1)
        waitFor { "Kontakte" in texts() && status().startsWith("Verbunden") }
        // Sets English back by hand, because this class has no @After reset of the language.
        L.setLang(app, "en")
    }

    @Test
    fun aServerThatIsNotThePinnedOneLeavesTheImpostorWarningOnScreen() {
        storedProfile()
        // Overwrites the trusted key with a different one, so the real server no longer matches
        // the pinned key.
        app.getSharedPreferences("serverkeys", Context.MODE_PRIVATE).edit().putString(stub.url, core.b64(ByteArray(32) { 1 })).apply()
        launch()
        edit("Master password").setText(PASSWORD)
        view("Login").performClick()
        waitFor { status().startsWith("Disconnected") }
        // The warning dialog must still be showing after the state has reached Disconnected.
        val warning = shadowOf(shown("Warning!"))
        assertEquals("The server is not genuine! Change the server address! Ask the person who invited you!", warning.message.toString())
    }

    @Test
    fun aContactIsAddedFromACard() {
        val bob = peer("bob")
        unlocked()
        view("+").performClick()
        (shadowOf(dialog()).view as EditText).setText("not a card")
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Cannot add contact: bad card" }
        view("+").performClick()
        (shadowOf(dialog()).view as EditText).setText(core.addressFromPub(bob.identity.pk) + "\nBob")
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Bob added" }
        // The stored contact carries bob's identity key, obtained from his address.
        assertEquals(bob.ik, ContactStore(app).load().single().pubB64)
        assertTrue("Bob" in texts())
    }

    @Test
    fun aTextSentFromTheChatIsReceivedAndTheReplyLandsInHistoryAndOnScreen() {
        val bob = peer("bob")
        // Bob is stored before login, so his row is on screen once the profile is unlocked.
        ContactStore(app).add(Contact("Bob", bob.ik, core.addressFromPub(bob.identity.pk), ""))
        val ann = core.b64(unlocked())
        (view("Bob").parent as View).performClick()
        edit("Message").setText("hello bob")
        view("Send").performClick()
        // Bob has not yet accepted Ann, so her message waits in his pending list until
        // acceptContact.
        waitFor { ann in bob.pending }
        bob.manager.acceptContact(ann)
        waitFor { bob.messages.any { it.text == "hello bob" } }
        assertTrue(bob.manager.send(ann, "hi ann"))
        waitFor { "hi ann" in texts() }
        val history = MessageStore(app).load(bob.ik)
        // History keeps the order sent then received, with the outgoing flag set only on Ann's
        // message and bob as sender of the reply.
        assertEquals(listOf(true to "hello bob", false to "hi ann"), history.map { it.isOutgoing to it.body })
        assertEquals(bob.ik, history[1].from)
    }

    @Test
    fun aPendingPeerIsAcceptedFromItsDialog() {
        val ann = core.b64(unlocked())
        val carol = peer("carol")
        assertTrue(carol.manager.send(ann, "hi from carol"))
        // A message from an unknown sender brings up a dialog titled with the sender's address.
        // Accepting it stores the contact and the held message.
        waitFor { dialog()?.let { shadowOf(it).title.toString() } == "Add ${core.addressFromPub(carol.identity.pk)}?" }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { MessageStore(app).load(carol.ik).any { it.body == "hi from carol" } }
        assertEquals(carol.ik, ContactStore(app).load().single().pubB64)
    }

    @Test
    fun anOfferedUpdateIsDownloadedAndRefusedUnpinnedWhileInstallHandsAContentUri() {
        // A second server offering version 0.3.0, with the file under target/ as its APK. Adding
        // it to stubs lets stop() shut it down.
        val server = StubServer(StubSettings(apkFile = File("target/resources.ap_").absolutePath, apkVersion = "0.3.0", apkVersionCode = 60))
            .start(withHttps = false).also { stubs += it }
        unlocked(server)
        waitFor { dialog()?.let { shadowOf(it).title.toString() } == "Update available: 0.3.0" }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The download completes but the update is refused, and the APK file is expected to stay
        // in the cache.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Update rejected: ") == true }
        val apk = File(app.cacheDir, "updates/alsarel.apk")
        assertTrue(apk.isFile)
        // install is called directly on the downloaded file. It must start a VIEW intent with a
        // file-provider content URI and the APK MIME type.
        Updater(activity, server.url, null, core).install(apk)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("content://alsarel.android.fileprovider/updates/alsarel.apk", started.data.toString())
        assertEquals("application/vnd.android.package-archive", started.type)
    }

    private companion object {
        /**
         * 40 characters, above the 32-character minimum that the creation test runs into.
         */
        const val PASSWORD = "a long master password with digits 12345"
    }
}
