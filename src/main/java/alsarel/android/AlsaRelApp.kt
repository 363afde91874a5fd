package alsarel.android

import android.app.Application

/**
 * Application entry point. Installs the global crash handler before anything
 * else runs, then readies the local vault's key.
 */
class AlsaRelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        LocalVault.init(this)
    }
}
