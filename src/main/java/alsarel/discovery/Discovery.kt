/*
 * Collects server announcements sent as UDP broadcasts. listen binds to the discovery port, reads
 * datagrams until a deadline and passes each one's UTF-8 text and sender IP to parse. parse
 * accepts only JSON objects tagged "alsarel" with a positive port, and builds a FoundServer whose
 * address joins transport, sender IP and port. Results are keyed by that address, so a repeated
 * beacon replaces the earlier entry but keeps its first-seen position. On failure, listen returns
 * what it has collected and parse returns null.
 */
package alsarel.discovery

import com.google.gson.JsonParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

object Discovery {

    const val PORT = 28334   // фиксированный UDP-порт обнаружения

    /** Слушает UDP-broadcast beacon `seconds` секунд, возвращает найденные серверы (дедуп по address). */
    fun listen(seconds: Int = 3, port: Int = PORT): List<FoundServer> {
        val found = LinkedHashMap<String, FoundServer>()
        // Created unbound so reuseAddress can be set before bind.
        val sock = DatagramSocket(null)
        try {
            sock.reuseAddress = true
            // The 500 ms timeout makes receive return so the deadline is rechecked, and the last
            // wait can run up to that much past it.
            sock.soTimeout = 500
            sock.bind(InetSocketAddress(port))
            val deadline = System.currentTimeMillis() + seconds * 1000L
            val buf = ByteArray(4096)
            while (System.currentTimeMillis() < deadline) {
                // A fresh packet is built each pass, since receive shrinks a packet's length to
                // the datagram it got.
                val pkt = DatagramPacket(buf, buf.size)
                try { sock.receive(pkt) } catch (_: Exception) { continue }  // timeout — продолжаем до deadline
                val text = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                val server = parse(text, pkt.address?.hostAddress ?: "")
                if (server != null) found[server.address] = server
            }
        } catch (_: Exception) {
            // bind/receive ошибка — вернём что успели
        } finally {
            sock.close()
        }
        return found.values.toList()
    }

    /** Парсит JSON-beacon; null если это не наш `alsarel` beacon. */
    fun parse(text: String, sourceIp: String): FoundServer? {
        return try {
            val obj = JsonParser.parseString(text).asJsonObject
            if (obj.get("t")?.asString != "alsarel") return null
            val port = obj.get("port")?.asInt ?: 0
            if (port <= 0) return null
            val transport = obj.get("transport")?.asString ?: "https"
            val apkObj = obj.getAsJsonObject("apk")
            FoundServer(
                address = "$transport://$sourceIp:$port",
                name = obj.get("name")?.asString ?: "AlsaRel",
                serverIk = obj.get("server_ik")?.asString ?: "",
                fingerprint = obj.get("fp")?.asString ?: "",
                version = obj.get("version")?.asString ?: "",
                apkVersion = apkObj?.get("version")?.asString ?: "",
                apkVersionCode = apkObj?.get("version_code")?.asInt ?: 0,
            )
        } catch (_: Exception) {
            null
        }
    }
}
