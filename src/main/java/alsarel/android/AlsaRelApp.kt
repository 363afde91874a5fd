package alsarel.android

import android.app.Application

/**
 * Application entry point. Installs the global crash handler before anything
 * else runs.
 */
class AlsaRelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
    }
}
