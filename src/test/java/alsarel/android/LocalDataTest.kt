/*
 * Robolectric tests of startup and of local storage. They cover the vault's round trip and its
 * binding of data to file names, and the contact, message, proxy and profile stores' behaviour on
 * replace, update, clear and tampering. They also check sealing of the profile with its password
 * and with the core's backup format. All tests share the Robolectric application's filesDir.
 */
package alsarel.android

import alsarel.client.ProxyConfig
import alsarel.crypto.ProfileManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Start, the vault and the stores that keep the app's local data. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = AppCrypto.core

    @Test
    fun appStartsFromManifestWithCrashHandlerAndVault() {
        assertTrue(app is AlsaRelApp)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashReporter::class.java.name))
        // The vault key already exists with 32 bytes before this test calls anything in
        // LocalVault.
        assertEquals(32L, File(app.noBackupFilesDir, "vault.key").length())
        val f = File(app.filesDir, "x.json")
        LocalVault.writeText(f, "hello vault")
        assertEquals("hello vault", LocalVault.readText(app, f))
        val moved = File(app.filesDir, "y.json").also { f.renameTo(it) }
        // The file name is the aad, so a renamed file fails to open and readText returns null
        // instead of throwing.
        assertNull(LocalVault.readText(app, moved))
        assertNull(LocalVault.readText(app, File(app.filesDir, "missing")))
    }

    @Test
    fun contactsAreReplacedByKeyEncryptedAndTamperedFileLoadsEmpty() {
        val store = ContactStore(app)
        store.add(Contact("Alice", "pubA", "sc1a", "fpA"))
        store.add(Contact("Bob", "pubB", "sc1b", "fpB"))
        // A second add with the key pubA replaces Alice in her place, so the order stays Alice
        // Two, Bob.
        store.add(Contact("Alice Two", "pubA", "sc1a", "fpA"))
        assertEquals(listOf("Alice Two", "Bob"), store.load().map { it.name })
        store.remove("pubB")
        assertEquals(listOf("pubA"), store.load().map { it.pubB64 })
        val file = File(app.filesDir, "contacts.json")
        val bytes = file.readBytes()
        // The contact name does not appear in the raw bytes on disk.
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("Alice"))
        // Flipping one bit of the last byte makes the file fail to open, and load then returns an
        // empty list.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        file.writeBytes(bytes)
        assertTrue(store.load().isEmpty())
    }

    @Test
    fun messageHistoryKeepsOrderFieldsAndUpdates() {
        val store = MessageStore(app)
        val attachment = File(app.filesDir, "attachments/a.bin").apply { parentFile!!.mkdirs(); writeText("x") }
        store.appendIncoming("peerKey", MessageStore.Entry(1, true, "hi", from = "peerKey"))
        store.appendOutgoing("peerKey", MessageStore.Entry(2, false, "", kind = "file", fileName = "a.bin", size = 1))
        store.appendOutgoing("peerKey", MessageStore.Entry(3, false, "gone"))
        // Entries are addressed by conversation key and timestamp. Entry 2 gets its path and meta,
        // entry 1 is marked failed, and entry 3 is removed.
        store.updateMedia("peerKey", 2, true, attachment.path, "{\"m\":1}")
        store.updateFailed("peerKey", 1, false, true)
        store.remove("peerKey", 3, true)
        val list = store.load("peerKey")
        assertEquals(listOf(1L, 2L), list.map { it.ts })
        // isOutgoing keeps the value given in each Entry, whichever append method stored it.
        assertEquals(listOf(false, true), list.map { it.isOutgoing })
        assertEquals("peerKey", list[0].from)
        assertTrue(list[0].failed)
        assertEquals(attachment.path, list[1].localPath)
        assertEquals("{\"m\":1}", list[1].metaJson)
        store.appendOutgoing("other", MessageStore.Entry(5, true, "b"))
        store.clear("other")
        assertTrue(store.load("other").isEmpty())
        // A key containing a slash can still be stored, and clearAll removes it too.
        store.appendIncoming("G07ZX/cc1A8tKey=", MessageStore.Entry(6, false, "slash"))
        store.clearAll()
        assertTrue(store.load("peerKey").isEmpty())
        assertTrue(store.load("G07ZX/cc1A8tKey=").isEmpty())
        // clearAll also deletes the attachment file the history pointed to.
        assertFalse(attachment.exists())
    }

    @Test
    fun profileIsSealedStoredAndOpensOnlyWithItsPassword() {
        val pm = ProfileManager(core)
        // The quotes, backslash and newline in the name and code check that they survive sealing
        // and opening.
        val profile = pm.createProfile("Ann \"A\\B\"\n", "http://127.0.0.1:1", "co\"de", entropy = ByteArray(32) { 7 })
        val password = "correct horse battery staple 123456"
        ProfileStorage.save(app, pm.sealProfile(profile, password))
        assertTrue(ProfileStorage.exists(app))
        assertEquals(profile, pm.openProfile(ProfileStorage.load(app), password))
        assertTrue(runCatching { pm.openProfile(ProfileStorage.load(app), password + "x") }.isFailure)

        val seed = core.randomBytes(32)
        val backup = core.sealProfile("pw".toByteArray(), "Ann", seed, 3)
        assertTrue(backup.startsWith("SCB2:"))
        val opened = core.openProfile(backup, "pw".toByteArray())
        assertEquals("Ann", opened.name)
        assertTrue(seed.contentEquals(opened.masterSeed))
        assertEquals(3, opened.keyCount)
        val long = core.openProfile(core.sealProfile("pw".toByteArray(), "Я".repeat(200), seed, 3), "pw".toByteArray())
        // A 200-character name comes back as only its first 127 characters, while the seed stays
        // intact.
        assertEquals("Я".repeat(127), long.name)
        assertTrue(seed.contentEquals(long.masterSeed))
    }

    @Test
    fun proxySettingsRoundTripAndUnreadableFileGivesDirect() {
        val socks = ProxyConfig(ProxyConfig.SOCKS5, "127.0.0.1", 1080, "user", "secret")
        ProxyStore.save(app, socks)
        assertEquals(socks, ProxyStore.load(app))
        File(app.filesDir, "proxy.json").writeText("not sealed")
        // A file that is not sealed gives the default ProxyConfig, which describes itself as
        // direct.
        assertEquals(ProxyConfig(), ProxyStore.load(app))
        assertEquals("direct", ProxyStore.load(app).describe())
    }
}
