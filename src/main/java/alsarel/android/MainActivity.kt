/*
 * Runs the app's single screen. onCreate chooses one of three paths: resume the profile held in
 * the companion, unlock the stored profile, or create a new one. Each path ends in startSession,
 * which builds a SessionManager for the profile's first address and shows the home view. Each
 * screen is rebuilt whole by show, which reuses the one status view across screens. Slow work runs
 * through background on daemon threads, and results come back on the UI thread. Discovery results
 * are kept in found and compared with the pinned server key, both when they arrive and when a
 * session starts.
 */
package alsarel.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import alsarel.client.Client
import alsarel.crypto.Identity
import alsarel.crypto.Profile
import alsarel.crypto.ProfileManager
import alsarel.crypto.ServerKey
import alsarel.discovery.Discovery
import alsarel.discovery.FoundServer
import alsarel.util.AppLog

/**
 * Start screen: creates or unlocks the profile, then runs its [SessionManager] and shows the
 * contacts and chats. Views are built in code with the [Aurora] helpers; every text goes through [L].
 */
class MainActivity : Activity(), SessionManager.Callback {
    private val core = AppCrypto.core
    private val profiles = ProfileManager(core)
    private lateinit var status: TextView
    private var session: SessionManager? = null
    private var identity: Identity? = null
    private var urlField: EditText? = null
    /**
     * Latest discovery results. checkServerKey reads them after each session start and after each
     * discovery, so it does not matter which of the two finishes first.
     */
    private var found: List<FoundServer> = emptyList()
    /**
     * Public key of the contact whose chat is open, or null on the other screens. onBackPressed
     * and onMessage both branch on it.
     */
    private var chatWith: String? = null
    private var chatMessages: LinearLayout? = null
    /**
     * Peers already asked about in this activity instance. HashSet.add returns false for a repeat,
     * so a peer listed again by a later onPending call gets no second dialog.
     */
    private val askedPeers = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.init(this)
        Aurora.applyWindow(this)
        window.setBackgroundDrawable(AuroraBackground())
        status = Aurora.muted(this, "")
        // The companion's profile survives a recreate, so after a language change the session
        // restarts without asking for the password again.
        val open = profile
        when {
            open != null -> startSession(open)
            ProfileStorage.exists(this) -> showUnlock()
            else -> showCreate()
        }
        // A failed listen gives an empty list, which still goes through onDiscovered and
        // checkServerKey.
        background({ Discovery.listen() }) { r -> onDiscovered(r.getOrDefault(emptyList())) }
    }

    override fun onDestroy() {
        session?.stop()
        // isFinishing is false on a configuration recreate, so the profile is kept for the new
        // instance. The session is stopped either way, and the new instance starts its own in
        // onCreate.
        if (isFinishing) profile = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (chatWith != null) showHome() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    // ---------------- profile ----------------

    private fun showCreate() {
        val name = field("Display name")
        // Prefilled with the current server. Keeping the field in urlField lets onDiscovered fill
        // it later, but only while it is blank.
        val url = field("Server URL").apply { setText(ServerStore.current(this@MainActivity)) }
        urlField = url
        val code = field("Server invite code")
        val password = field("Master password", secret = true)
        val bar = EntropyBar(this)
        val pad = EntropyPad(this)
        // Set by the pad's completion callback and read when Create is pressed. It stays null
        // until the drawing is complete.
        var entropy: ByteArray? = null
        // With n points drawn, the bar shows n / POINTS, reaching 1 when the pad completes.
        pad.onPoint = { bar.progress = it / EntropyPad.POINTS.toFloat() }
        pad.onComplete = { entropy = it }
        show(false, Aurora.title(this, "Create Profile"), name, url, code, password,
            Aurora.muted(this, "Collecting randomness: draw something"), sized(bar, 8), sized(pad, 200),
            button("Create") {
                val digest = entropy
                val pw = password.text.toString()
                when {
                    digest == null -> toast("Collecting randomness: draw something")
                    !profiles.isStrongPassword(pw) ->
                        toast(L.f("Master password must be at least {0} characters", ProfileManager.MIN_PASSWORD_LENGTH))
                    else -> {
                        status.text = "Saving profile…"
                        // Normalized once, so the profile, ServerStore and CrashReporter all get
                        // the same URL string.
                        val serverUrl = ServerStore.normalize(url.text.toString())
                        // Creating the profile, sealing it with the password and saving it all run
                        // off the main thread. Only on success does the returned profile reach
                        // startSession; a failure just shows its message in status.
                        background({
                            val p = profiles.createProfile(name.text.toString().trim(), serverUrl, code.text.toString().trim(), entropy = digest)
                            ProfileStorage.save(this, profiles.sealProfile(p, pw))
                            ServerStore.remember(this, serverUrl)
                            CrashReporter.rememberServer(this, serverUrl)
                            p
                        }) { r -> r.onSuccess { startSession(it) }.onFailure { status.text = L.f("Error: {0}", it.message) } }
                    }
                }
            }, status)
    }

    private fun showUnlock() {
        val password = field("Master password", secret = true)
        show(false, Aurora.title(this, "Profile"), password, button("Login") {
            // openProfile fails on a wrong password. The error shows the message, or the
            // exception's class name when the message is null.
            background({ profiles.openProfile(ProfileStorage.load(this), password.text.toString()) }) { r ->
                r.onSuccess { startSession(it) }.onFailure { status.text = L.f("Error: {0}", it.message ?: it.javaClass.simpleName) }
            }
        }, status)
    }

    // ---------------- session ----------------

    private fun startSession(p: Profile) {
        profile = p
        // Clearing urlField stops later discovery results from writing into a field that is no
        // longer on screen.
        urlField = null
        val url = p.serverUrl
        // The identity comes from the seed of the first address only. first() throws if the
        // profile has no addresses.
        val id = core.identityFromSeed(core.b64d(p.addresses.first().seed)).also { identity = it }
        // The old session is stopped before it is replaced, for example when onServerKeyChanged
        // calls startSession again for the same profile.
        session?.stop()
        // certPin may be null. serverKey falls back to ServerKey.SERVER_IK_B64 when no key is
        // stored for this URL.
        session = SessionManager(
            core, p, id, File(filesDir, "attachments"), this,
            certPin(url), ProxyStore.load(this), serverKey(url),
        ).also { it.connect() }
        showHome()
        // Discovery may have finished before the session existed, so the key is checked against
        // the results already in found.
        checkServerKey()
    }

    private fun showHome() {
        val p = profile ?: return
        val pub = identity?.pk ?: return
        // With both cleared, refreshChat returns at once and onMessage no longer redraws a chat.
        chatWith = null
        chatMessages = null
        val contacts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (c in ContactStore(this).load()) contacts.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Aurora.dp(context, 6), 0, Aurora.dp(context, 6))
            addView(Aurora.avatar(context, c.name))
            addView(text(c.name))
            setOnClickListener { showChat(c) }
        })
        val actions = LinearLayout(this).apply {
            // After recreate(), the texts are rebuilt in the new language, and the profile comes
            // back from the companion.
            addView(button("Language") { L.showLanguageDialog(this@MainActivity) { recreate() } })
            addView(button("Log") { L.Builder(this@MainActivity).setTitle("Log").setMessage(AppLog.text()).setPositiveButton("Close", null).show() })
        }
        show(true, Aurora.title(this, p.name), Aurora.muted(this, core.addressFromPub(pub)),
            Aurora.muted(this, L.f("Fingerprint: {0}", core.fingerprint(pub))), status,
            Aurora.section(this, "Contacts"), contacts, Aurora.fab(this, "+") { addContactDialog() }, actions)
    }

    private fun addContactDialog() {
        val input = LEditText(this).apply { hint = L.t("alsarel address") }
        L.Builder(this).setTitle("Add contact").setView(input)
            .setPositiveButton("Add") { _, _ -> addContact(input.text.toString()) }
            .setNegativeButton("Cancel", null).show()
    }

    private fun addContact(raw: String) {
        // toast returns Unit, so `return toast(...)` both shows the message and leaves the method
        // when the card does not parse.
        val card = core.parseCard(raw) ?: return toast(L.f("Cannot add contact: {0}", "bad card"))
        val url = profile?.serverUrl ?: return
        val name = card.name.ifEmpty { card.address }
        background({
            // The server's identity key for the address is stored only if pubMatchesAddress
            // confirms it belongs to the card's address. Otherwise require throws, and the failure
            // toast shows "address does not match its key".
            val key = Client(url, certPin(url), core, serverKey(url), ProxyStore.load(this)).resolve(card.address).get("ik").asString
            require(core.pubMatchesAddress(card.address, core.b64d(key))) { "address does not match its key" }
            ContactStore(this).add(Contact(name, key, card.address, core.fingerprint(core.b64d(key))))
        }) { r ->
            r.onSuccess { toast(L.f("{0} added", name)); showHome() }
                .onFailure { toast(L.f("Cannot add contact: {0}", it.message)) }
        }
    }

    private fun showChat(c: Contact) {
        chatWith = c.pubB64
        chatMessages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val input = field("Message")
        show(true, Aurora.title(this, c.name), status, chatMessages!!, input, button("Send") {
            val body = input.text.toString()
            val s = session
            // Blank text, or no running session, does nothing; the input is not cleared.
            if (body.isNotBlank() && s != null) {
                input.setText("")
                // failed is the inverse of send's result. A thrown exception becomes
                // getOrDefault(false), so it is also recorded as failed. Either way the entry is
                // appended after the attempt, stamped with the time it finished.
                background({ s.send(c.pubB64, body) }) { r ->
                    MessageStore(this).appendOutgoing(c.pubB64,
                        MessageStore.Entry(System.currentTimeMillis(), true, body, failed = r.getOrDefault(false).not()))
                    refreshChat()
                }
            }
        })
        refreshChat()
    }

    private fun refreshChat() {
        val list = chatMessages ?: return
        list.removeAllViews()
        // The whole list is rebuilt from MessageStore on each call. It stops if chatWith is null.
        for (e in MessageStore(this).load(chatWith ?: return)) list.addView(TextView(this).apply {
            // File entries have an empty body, so their file name is shown instead.
            text = e.body.ifEmpty { e.fileName }
            setTextColor(Aurora.TEXT)
            background = Aurora.bubble(e.isOutgoing)
            val pad = Aurora.dp(context, 10)
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = if (e.isOutgoing) Gravity.END else Gravity.START
                setMargins(0, Aurora.dp(context, 4), 0, Aurora.dp(context, 4))
            }
        })
    }

    // ---------------- discovery and the server key ----------------

    private fun onDiscovered(list: List<FoundServer>) {
        found = list
        val url = urlField
        // Fills the field only on the create screen, where urlField is set, and only if it is
        // still blank. The first server found is used.
        if (url != null && url.text.isBlank() && list.isNotEmpty()) {
            url.setText(list.first().address)
            toast("The first one was filled in. Verify the fingerprint with the server owner.")
        }
        checkServerKey()
    }

    /** A server found at the session's URL whose key differs from the pinned one. */
    private fun checkServerKey() {
        val url = profile?.serverUrl ?: return
        // Both addresses go through ServerStore.normalize before comparing, so differently written
        // forms of the same URL still match.
        val s = found.firstOrNull { ServerStore.normalize(it.address) == ServerStore.normalize(url) } ?: return
        // A server that announces no key is ignored. A different key opens the same trust dialog
        // the session itself uses.
        if (s.serverIk.isNotEmpty() && s.serverIk != serverKey(url)) onServerKeyChanged(s.serverIk, s.fingerprint)
    }

    /**
     * Keys are pinned per URL in the "serverkeys" preferences. onServerKeyChanged is the only
     * place here that writes them.
     */
    private fun serverKey(url: String) = prefs("serverkeys").getString(url, null) ?: ServerKey.SERVER_IK_B64
    private fun certPin(url: String) = prefs("certpins").getString(url, null)
    private fun prefs(name: String) = getSharedPreferences(name, Context.MODE_PRIVATE)

    // ---------------- SessionManager.Callback ----------------

    override fun onState(state: SessionManager.State, detail: String) {
        // The state name is shown with a capital first letter and the rest lower case, e.g.
        // CONNECTED becomes "Connected". It is translated, then followed by " · " and the
        // translated detail.
        status.text = L.t(state.name.lowercase().replaceFirstChar { it.uppercase() }) + " · " + L.t(detail)
    }

    override fun onMessage(msg: SessionManager.IncomingMessage) {
        // Group messages are filed under the group id and direct ones under the sender key. The
        // same key is compared with chatWith below.
        val key = msg.group?.id ?: msg.senderPubB64
        MessageStore(this).appendIncoming(key, MessageStore.Entry(
            System.currentTimeMillis(), false, msg.text, msg.kind, msg.fileName, msg.localPath, msg.mime,
            msg.size, msg.metaJson, msg.durationMs, from = msg.senderPubB64,
        ))
        // Redraws only when this conversation is the one on screen.
        if (chatWith == key) refreshChat()
    }

    override fun onPending(peers: List<String>) {
        for (peer in peers) {
            if (!askedPeers.add(peer)) continue
            val address = core.addressFromPub(core.b64d(peer))
            L.Builder(this).setTitle(L.f("Add {0}?", address))
                .setPositiveButton("Add") { _, _ ->
                    ContactStore(this).add(Contact(address, peer, address, core.fingerprint(core.b64d(peer))))
                    // The contact is saved locally before acceptContact runs. The home view is
                    // redrawn whatever acceptContact returns.
                    session?.let { s -> background({ s.acceptContact(peer) }) { showHome() } }
                }
                .setNegativeButton("Cancel") { _, _ -> session?.let { s -> background({ s.declineContact(peer) }) {} } }
                .show()
        }
    }

    // Shown as dialogs, so the DISCONNECTED state that follows can't overwrite them.
    override fun onServerImpostor() {
        L.Builder(this).setTitle("Warning!")
            .setMessage("The server is not genuine! Change the server address! Ask the person who invited you!")
            .setPositiveButton("OK", null).show()
    }

    override fun onUnauthorized() {
        L.Builder(this).setTitle("Session closed").setPositiveButton("OK", null).show()
    }

    override fun onServerInfo(apkVersion: String, apkVersionCode: Int) {
        // Only a higher version code prompts. For example, with a server code of 12 and an app
        // code of 12, nothing is shown.
        if (apkVersionCode <= BuildConfig.VERSION_CODE) return
        val url = profile?.serverUrl ?: return
        L.Builder(this).setTitle(L.f("Update available: {0}", apkVersion))
            .setPositiveButton("Download") { _, _ ->
                val updater = Updater(this, url, certPin(url), core)
                // The download runs in the background and install runs on success. A
                // SecurityException is reported as "Update rejected"; any other failure as "Update
                // failed".
                background({ updater.download() }) { r ->
                    r.onSuccess { updater.install(it) }.onFailure {
                        toast(if (it is SecurityException) L.f("Update rejected: {0}", it.message) else L.f("Update failed: {0}", it.message))
                    }
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    override fun onServerKeyChanged(serverIkB64: String, fingerprint: String) {
        val p = profile ?: return
        L.Builder(this).setTitle("Server key changed")
            .setMessage("The server presented a NEW identity key.\n\n$fingerprint\n\nRemember it and connect? Trust-on-first-use — verify it out of band if in doubt.")
            .setPositiveButton("Trust") { _, _ ->
                prefs("serverkeys").edit().putString(p.serverUrl, serverIkB64).apply()
                // The session is restarted so that the new SessionManager is built with the key
                // just stored.
                startSession(p)
            }
            .setNegativeButton("Cancel", null).show()
    }

    // ---------------- views ----------------

    private fun show(scroll: Boolean, vararg views: View) {
        (status.parent as? ViewGroup)?.removeView(status)
        val pad = Aurora.dp(this, 16)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            views.forEach { addView(it) }
        }
        // Home and chat screens scroll; the create and unlock screens do not.
        setContentView(if (scroll) ScrollView(this).apply { addView(column) } else column)
    }

    private fun field(hint: String, secret: Boolean = false) = LEditText(this).apply {
        this.hint = L.t(hint)
        setTextColor(Aurora.TEXT)
        setHintTextColor(Aurora.MUTED)
        background = Aurora.field()
        val pad = Aurora.dp(context, 12)
        setPadding(pad, pad, pad, pad)
        inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, Aurora.dp(context, 6), 0, Aurora.dp(context, 6)) }
    }

    private fun button(label: String, onClick: () -> Unit) = LButton(this).apply {
        text = label
        setTextColor(Aurora.INK)
        background = Aurora.rounded(Aurora.MINT, radius = 16f)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, Aurora.dp(context, 8), Aurora.dp(context, 8), Aurora.dp(context, 8)) }
        setOnClickListener { onClick() }
    }

    private fun text(s: String) = LTextView(this).apply { text = s; textSize = 16f; setTextColor(Aurora.TEXT) }

    private fun sized(v: View, heightDp: Int) = v.apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Aurora.dp(context, heightDp))
            .apply { setMargins(0, Aurora.dp(context, 6), 0, Aurora.dp(context, 6)) }
    }

    private fun toast(text: String) = L.toast(this, text, Toast.LENGTH_LONG).show()

    /** Runs [work] off the main thread and hands its result to [done] on the main thread. */
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        // A daemon thread does not keep the process alive. runCatching turns any exception into a
        // failed Result, so done is called in every case.
        Thread { val r = runCatching(work); runOnUiThread { done(r) } }.apply { isDaemon = true }.start()
    }

    private companion object {
        /** The unlocked profile; kept while the activity is only recreated (language change). */
        var profile: Profile? = null
    }
}
