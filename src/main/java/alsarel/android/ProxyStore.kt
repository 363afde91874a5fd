/*
 * Stores a ProxyConfig as a flat JSON object with five fields in a file under the app's files
 * directory, using LocalVault for both reading and writing; load rebuilds the config from the same
 * keys that save writes.
 */
package alsarel.android

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import alsarel.client.ProxyConfig

/**
 * Сохранение настроек прокси: JSON в файле приватного хранилища
 * приложения, чтение и запись через [LocalVault]. При любой ошибке
 * чтения возвращаются настройки по умолчанию.
 */
object ProxyStore {

    private const val FILE = "proxy.json"

    /**
     * Any parse or type failure is caught and yields a default ProxyConfig; missing string fields
     * become empty, and a missing or JSON-null port becomes 0.
     */
    fun load(ctx: Context): ProxyConfig = runCatching {
        // A null read returns the default straight out of load.
        val raw = LocalVault.readText(ctx, File(ctx.filesDir, FILE)) ?: return ProxyConfig()
        val obj = JsonParser.parseString(raw).asJsonObject
        ProxyConfig(
            kind = obj.get("kind")?.asString.orEmpty(),
            host = obj.get("host")?.asString.orEmpty(),
            port = obj.get("port")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            user = obj.get("user")?.asString.orEmpty(),
            pass = obj.get("pass")?.asString.orEmpty(),
        )
    }.getOrDefault(ProxyConfig())

    fun save(ctx: Context, config: ProxyConfig) {
        val obj = JsonObject().apply {
            addProperty("kind", config.kind)
            addProperty("host", config.host)
            addProperty("port", config.port)
            addProperty("user", config.user)
            addProperty("pass", config.pass)
        }
        LocalVault.writeText(File(ctx.filesDir, FILE), obj.toString())
    }
}
