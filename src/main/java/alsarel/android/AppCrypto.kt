package alsarel.android

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import alsarel.crypto.Core

/** Process-wide crypto core backed by lazysodium, created on first use. */
object AppCrypto {
    /** Fresh lazysodium binding used to build the shared Core. */
    private fun sodium(): LazySodium = LazySodiumAndroid(SodiumAndroid())

    /**
     * Built once on first access and shared for the whole process, so the sodium binding above is
     * only created here.
     */
    val core: Core by lazy { Core(sodium()) }
}
