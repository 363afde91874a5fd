/*
 * Keeps one sealed profile string in a fixed file under the app's files directory, with reads and
 * writes going through LocalVault.
 */
package alsarel.android

import android.content.Context
import java.io.File

/**
 * Хранилище запечатанного профиля на устройстве.
 * Чтение и запись идут через [LocalVault].
 */
object ProfileStorage {

    private const val PROFILE_FILE = "profile.scp"

    fun exists(ctx: Context): Boolean =
        File(ctx.filesDir, PROFILE_FILE).exists()

    /**
     * Throws IllegalStateException via error() when LocalVault.readText yields null; exists only
     * checks that the file is present.
     */
    fun load(ctx: Context): String =
        LocalVault.readText(ctx, File(ctx.filesDir, PROFILE_FILE))
            ?: error("profile missing")

    fun save(ctx: Context, sealed: String) {
        LocalVault.writeText(File(ctx.filesDir, PROFILE_FILE), sealed)
    }

    fun delete(ctx: Context) {
        File(ctx.filesDir, PROFILE_FILE).delete()
    }
}
