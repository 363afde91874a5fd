/*
 * Fetches an update APK into the cache directory through Client, using the stored proxy. download
 * then checks the signer and the version code in that order, and it throws on any failure, so any
 * File it returns has passed both checks. install is meant to be called afterwards with that file:
 * it exposes the file through a FileProvider and starts the system package installer.
 */
package alsarel.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import alsarel.client.Client
import alsarel.crypto.Core

/**
 * Downloads the server's APK, checks that its signing certificate matches one
 * pinned into this app and that it is newer than this build, then hands it to
 * the package installer.
 */
class Updater(private val context: Context, private val serverUrl: String, private val certPinSha256: String? = null, private val core: Core) {

    fun download(): File {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Removing any APK left from an earlier run means the checks below only ever see bytes
        // written by this download.
        val file = File(dir, "alsarel.apk").apply { if (exists()) delete() }

        val ok = Client(serverUrl, certPinSha256, core, proxy = ProxyStore.load(context)).apkFile(file)
        if (!ok) throw IllegalStateException("download failed")

        verifySignature(file)
        verifyNewer(file)
        return file
    }

    /** Accept only a certificate pinned into this app at build time. */
    private fun verifySignature(apk: File) {
        // Blank pins are dropped, and both sides are lowercased before comparing with the hex
        // fingerprint from sha256, so a pin written in uppercase hex still matches.
        val accepted = listOf(BuildConfig.DEV_CERT_SHA256, BuildConfig.DEV_CERT_SHA256_LEGACY)
            .filter { it.isNotBlank() }.map { it.lowercase() }

        // With both pins blank, every update is refused rather than accepting any signer.
        if (accepted.isEmpty()) {
            throw IllegalStateException("no pinned certificate in this build")
        }

        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw SecurityException("unreadable apk")

        val signers = info.signingInfo?.apkContentsSigners
            ?: throw SecurityException("apk is not signed")

        // One matching signer is enough when the APK lists several.
        val presented = signers.any { sig ->
            val fp = sha256(sig.toByteArray()).lowercase()
            accepted.any { it == fp }
        }
        if (!presented) throw SecurityException("wrong signature")
    }

    /** Reject anything whose version code is not above this build's. */
    private fun verifyNewer(apk: File) {
        val pm = context.packageManager
        val incoming = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw SecurityException("unreadable apk")
        // If this build's VERSION_CODE is 42, an APK with 42 or 41 is rejected and 43 is accepted,
        // so reinstalling the same version is refused too.
        if (incoming.longVersionCode <= BuildConfig.VERSION_CODE) {
            throw SecurityException("downgrade rejected")
        }
    }

    fun install(apk: File) {
        // The authority string must match the FileProvider authority declared for this app, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "alsarel.android.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // starting an activity from a context that is not an Activity requires it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun sha256(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned (-1
        // gives "ff"), so a 32-byte digest yields a 64-character string.
        return d.joinToString("") { "%02x".format(it) }
    }
}
