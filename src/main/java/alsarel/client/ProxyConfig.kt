package alsarel.client

import java.net.InetSocketAddress
import java.net.Proxy

// Outbound proxy settings. An empty kind (NONE) means direct connections.
data class ProxyConfig(
    val kind: String = NONE,
    val host: String = "",
    val port: Int = 0,
    val user: String = "",
    val pass: String = "",
) {
    companion object {
        const val NONE = ""
        const val HTTP = "http"
        const val SOCKS5 = "socks5"
    }

    /**
     * A proxy is used only with a known kind, a non-blank host and a port in 1..65535; anything
     * else falls back to direct.
     */
    val enabled: Boolean
        get() = (kind == SOCKS5 || kind == HTTP) && host.isNotBlank() && port in 1..65535

    /** A java.net.Proxy to open connections through, or null when direct. */
    fun javaProxy(): Proxy? = when {
        !enabled -> null
        // Any enabled kind other than SOCKS5 is HTTP.
        kind == SOCKS5 -> Proxy(Proxy.Type.SOCKS, InetSocketAddress(host, port))
        else -> Proxy(Proxy.Type.HTTP, InetSocketAddress(host, port))
    }

    /** Human-readable label. */
    fun describe(): String =
        if (!enabled) "direct" else "$kind $host:$port" + " auth=" + user.isNotEmpty()
}
