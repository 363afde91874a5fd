// Stand-in for the messaging server: a small working replacement, written from the calls of
// alsarel.client.Client, CrashReporter, Updater and Discovery. State is kept in memory; it listens
// on 127.0.0.1 only. Start it with `mvn -q exec:java@stub` (see README).
package alsarel.stub

import alsarel.android.AppCrypto
import alsarel.crypto.Core
import alsarel.crypto.Identity
import alsarel.discovery.Discovery
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Settings of the stand-in; each has a system property of the same name with `stub.` before it. */
data class StubSettings(
    val port: Int = 0,
    val httpsPort: Int = 0,
    val accessCode: String = "alsarel",
    val name: String = "AlsaRel stand-in",
    val apkFile: String = "",
    val apkVersion: String = "0.2.41",
    val apkVersionCode: Int = 56,
    val storageLimit: Long = 50L * 1024 * 1024,
    /** Largest body one file/put takes; larger files go through file/init, chunks and complete. */
    val putLimit: Int = 8 * 1024 * 1024,
    val inviteQuota: Int = 3,
    val beaconPort: Int = Discovery.PORT,
)

class StubServer(val settings: StubSettings = StubSettings(), private val core: Core = AppCrypto.core) {
    val identity: Identity = core.identityFromSeed(core.randomBytes(32))
    val serverIkB64: String = core.b64(identity.pk)
    val fingerprint: String = core.fingerprint(identity.pk)
    /** Every crash or error report received, as its JSON text. */
    val reports: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val api = StubApi(this, core)
    private lateinit var http: HttpServer
    private var https: HttpsServer? = null
    private val beacon = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-beacon").apply { isDaemon = true } }
    val port: Int get() = http.address.port
    val httpsPort: Int get() = https!!.address.port
    val url: String get() = "http://127.0.0.1:$port"
    val httpsUrl: String get() = "https://127.0.0.1:$httpsPort"
    /** SHA-256 (hex) of the https port's certificate, the pin a client is given. */
    var certSha256: String = ""
        private set

    fun start(withHttps: Boolean = true): StubServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), settings.port), 0).serve()
        if (withHttps) https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), settings.httpsPort), 0)
            .apply { httpsConfigurator = HttpsConfigurator(selfSignedContext()) }.serve()
        beacon.scheduleAtFixedRate({ sendBeacon() }, 0, 1, java.util.concurrent.TimeUnit.SECONDS)
        return this
    }

    private fun <T : HttpServer> T.serve(): T = apply {
        createContext("/") { api.handle(it) }
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun stop() {
        beacon.shutdownNow()
        http.stop(0)
        https?.stop(0)
    }

    /** The version reply, also carried by the beacon. */
    fun apkJson() = JsonObject().apply {
        addProperty("version", settings.apkVersion)
        addProperty("version_code", settings.apkVersionCode)
    }

    private fun sendBeacon() {
        val json = JsonObject().apply {
            addProperty("t", "alsarel")
            addProperty("port", port)
            addProperty("transport", "http")
            addProperty("name", settings.name)
            addProperty("server_ik", serverIkB64)
            addProperty("fp", fingerprint)
            addProperty("version", VERSION)
            add("apk", apkJson())
        }.toString().toByteArray(Charsets.UTF_8)
        runCatching {
            DatagramSocket().use { it.send(DatagramPacket(json, json.size, InetAddress.getLoopbackAddress(), settings.beaconPort)) }
        }
    }

    /** A self-signed certificate made with the JDK's keytool for this run. */
    private fun selfSignedContext(): SSLContext {
        val dir = kotlin.io.path.createTempDirectory("stub-tls").toFile()
        val store = File(dir, "stub.p12")
        val pass = core.b64url(core.randomBytes(12))
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", pass, "-keypass", pass)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $out" }
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass.toCharArray()) } }
        dir.deleteRecursively()
        certSha256 = sha256Hex(ks.getCertificate("stub").encoded)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    companion object {
        const val VERSION = "stand-in-1"
    }
}

/** SHA-256 in lower-case hex, as Client sends and pins it. */
internal fun sha256Hex(bytes: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** `mvn -q exec:java@stub`: runs the stand-in until it is stopped. */
fun main() {
    val d = StubSettings()
    fun prop(name: String) = System.getProperty("stub.$name")?.takeIf { it.isNotBlank() }
    val settings = StubSettings(
        port = prop("port")?.toInt() ?: 8080,
        httpsPort = prop("httpsPort")?.toInt() ?: 8443,
        accessCode = prop("accessCode") ?: d.accessCode,
        name = prop("name") ?: d.name,
        apkFile = prop("apkFile") ?: d.apkFile,
        apkVersion = prop("apkVersion") ?: d.apkVersion,
        apkVersionCode = prop("apkVersionCode")?.toInt() ?: d.apkVersionCode,
        storageLimit = prop("storageLimit")?.toLong() ?: d.storageLimit,
        putLimit = prop("putLimit")?.toInt() ?: d.putLimit,
        inviteQuota = prop("inviteQuota")?.toInt() ?: d.inviteQuota,
    )
    val server = StubServer(settings).start()
    println("AlsaRel stand-in server on ${server.url} and ${server.httpsUrl}")
    println("server key: ${server.serverIkB64}")
    println("fingerprint: ${server.fingerprint}")
    println("https certificate SHA-256: ${server.certSha256}")
    println("access code: ${settings.accessCode}")
    Thread.currentThread().join()
}
