package alsarel.discovery

/**
 * Сервер, найденный по UDP-broadcast beacon'у.
 */
data class FoundServer(
    val address: String,        // "transport://ip:port"
    val name: String,
    val serverIk: String,       // поле server_ik из beacon'а
    val fingerprint: String,    // поле fp из beacon'а
    val version: String,        // версия сервера
    val apkVersion: String,     // версия APK
    val apkVersionCode: Int,
)
