/*
 * A stand-in for the app's own server (the /cgi-bin/wimo/server/index.pl backend), which can't be
 * had. A small HTTP server on loopback that answers each request from the data files of the run:
 * for `request=<r>` and the location key of the query (`id`, else `location`, else `lat`_`lon`)
 * it sends `<dataDir>/<r>/<key>.json`, else `<dataDir>/<r>.json`, as it stands; with neither file
 * the answer is 404 with an empty body. Keys are written with every character other than
 * letters, digits, '.', '_' and '-' as '_' (`gn:2643743` -> `gn_2643743.json`).
 *
 * The app reaches it through the domain override setting (AppOptions.setDomainOverride with
 * [domain]) and plain http (ServerConfig.secureAllowed = false). The app prefixes the domain with
 * its server name (`android1.localhost:<port>`), which a resolver without wildcard localhost
 * doesn't resolve: run the app with the http proxy set to this server
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>, see [useAsHttpProxy]); the server takes
 * proxy-form request lines as well.
 */
package server

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Collections

class LocalServer @JvmOverloads constructor(private val dataDir: File, port: Int = 0) : Closeable {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val log = Collections.synchronizedList(ArrayList<String>())
    private val thread = Thread(this::acceptLoop, "LocalServer")

    val port: Int
        get() = socket.localPort

    /** The value for the domain override setting. */
    val domain: String
        get() = "localhost:$port"

    /** The request targets received so far, oldest first. */
    val requests: List<String>
        get() = synchronized(log) { ArrayList(log) }

    fun start(): LocalServer {
        thread.isDaemon = true
        thread.start()
        return this
    }

    /** Sends this JVM's plain http traffic through the server, whatever host the url names. */
    fun useAsHttpProxy() {
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", port.toString())
        System.setProperty("http.nonProxyHosts", "")
    }

    override fun close() {
        socket.close()
    }

    private fun acceptLoop() {
        while (!socket.isClosed) {
            val client = try {
                socket.accept()
            } catch (e: Exception) {
                return
            }
            Thread({ serve(client) }, "LocalServer-client").apply { isDaemon = true }.start()
        }
    }

    private fun serve(client: Socket) {
        client.use {
            val input = BufferedInputStream(it.getInputStream())
            val requestLine = readLine(input) ?: return
            while (true) {
                val header = readLine(input) ?: break
                if (header.isEmpty()) break
            }
            val parts = requestLine.split(" ")
            val out = it.getOutputStream()
            if (parts.size < 2 || parts[0] != "GET") {
                out.write(response(405, "Method Not Allowed", ByteArray(0)))
                return
            }
            log.add(parts[1])
            val answer = answer(parts[1])
            if (answer == null) {
                out.write(response(404, "Not Found", ByteArray(0)))
            } else {
                out.write(response(200, "OK", answer))
            }
            out.flush()
        }
    }

    /** The body for a request target, or null where the run gave no file for it. */
    fun answer(target: String): ByteArray? {
        var t = target
        val scheme = t.indexOf("://")
        if (scheme >= 0) {
            val slash = t.indexOf('/', scheme + 3)
            t = if (slash < 0) "/" else t.substring(slash)
        }
        val q = t.indexOf('?')
        val path = if (q < 0) t else t.substring(0, q)
        if (path != PATH) return null
        val params = parseQuery(if (q < 0) "" else t.substring(q + 1))
        val request = params["request"] ?: return null
        val lat = params["lat"]
        val lon = params["lon"]
        val key = params["id"] ?: params["location"] ?: if (lat != null && lon != null) lat + "_" + lon else null
        val candidates = ArrayList<File>()
        if (key != null) candidates.add(File(File(dataDir, safe(request)), safe(key) + ".json"))
        candidates.add(File(dataDir, safe(request) + ".json"))
        val file = candidates.firstOrNull { it.isFile } ?: return null
        return file.readBytes()
    }

    private fun response(code: Int, reason: String, body: ByteArray): ByteArray {
        val head = "HTTP/1.1 $code $reason\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n"
        return head.toByteArray(Charsets.ISO_8859_1) + body
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    companion object {
        const val PATH = "/cgi-bin/wimo/server/index.pl"

        @JvmStatic
        fun parseQuery(query: String): Map<String, String> {
            val map = LinkedHashMap<String, String>()
            for (pair in query.split("&")) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val name = URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), "UTF-8")
                val value = if (eq < 0) "" else URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                map[name] = value
            }
            return map
        }

        @JvmStatic
        fun safe(s: String): String = s.replace(Regex("[^A-Za-z0-9._-]"), "_")

        /** Usage: LocalServer <dataDir> [port] */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LocalServer(File(args[0]), if (args.size > 1) args[1].toInt() else 0).start()
            println("LocalServer serving ${File(args[0]).absolutePath}, domain override: ${server.domain}")
            server.thread.join()
        }
    }
}
