package alsarel.client

import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.PasswordAuthentication
import java.net.URL

/**
 * Installs a JVM-wide [Authenticator] answering proxy challenges with the
 * configured credentials. It is replaced only when the config changes, and
 * cleared when the proxy is disabled or has no user.
 */
object ProxyAuth {
    private var installed: ProxyConfig? = null

    @Synchronized
    fun install(config: ProxyConfig) {
        // Data-class equality compares all five fields, so an unchanged config skips reinstalling
        // the authenticator.
        if (installed == config) return
        installed = config
        Authenticator.setDefault(
            if (!config.enabled || config.user.isEmpty()) null
            else object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication? {
                    // HTTP proxies challenge with requestor type PROXY.
                    val httpProxy = requestorType == RequestorType.PROXY
                    // The JDK's SOCKS5 handshake asks with type SERVER and protocol "SOCKS5", so
                    // that case must be matched separately.
                    val socksProxy = requestorType == RequestorType.SERVER &&
                        requestingProtocol.equals("SOCKS5", ignoreCase = true)
                    // Returning null keeps proxy credentials away from origin servers that ask for
                    // authentication.
                    if (!httpProxy && !socksProxy) return null
                    return PasswordAuthentication(config.user, config.pass.toCharArray())
                }
            }
        )
    }

    /** Open a connection for [url] through [config], armed with its credentials. */
    fun connection(url: URL, config: ProxyConfig): HttpURLConnection {
        // Installs first so the authenticator matches this config before any connection is opened.
        install(config)
        val p = config.javaProxy()
        return (if (p != null) url.openConnection(p) else url.openConnection()) as HttpURLConnection
    }
}
