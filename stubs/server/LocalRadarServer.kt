/*
 * A stand-in for the radar server (the token login, the capabilities and the precipitation tiles
 * the radar screen reads), which can't be had. A small HTTP server on loopback, beside LocalServer,
 * that answers from the data files of the run:
 *
 *   POST /authorize/token?user=..&password=..     <dataDir>/auth.json as it stands (token_type,
 *                                                 access_token, expires_in)
 *   GET  /api/v1/capabilities                     <dataDir>/capabilities.json
 *   GET  /api/v1/tiles/<z>/<x>/<y>?time=T&layer=L <dataDir>/tiles/<L>/<T>/<z>_<x>_<y>.png
 *                                                 (T written as LocalServer.safe writes keys)
 *
 * Capabilities and tiles need the header "Authorization: Bearer <access_token of auth.json>"
 * (401 otherwise); a missing file is 404 with an empty body. The app reaches it through its radar
 * base url (DebugOptions.mapServerUrl = [baseUrl]).
 */
package server

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

class LocalRadarServer @JvmOverloads constructor(private val dataDir: File, port: Int = 0) : Closeable {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val log = Collections.synchronizedList(ArrayList<String>())
    private val thread = Thread(this::acceptLoop, "LocalRadarServer")

    val port: Int
        get() = socket.localPort

    /** The radar base url the app is given. */
    val baseUrl: String
        get() = "http://localhost:$port/"

    /** The request lines received so far ("METHOD target"), oldest first. */
    val requests: List<String>
        get() = synchronized(log) { ArrayList(log) }

    fun start(): LocalRadarServer {
        thread.isDaemon = true
        thread.start()
        return this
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
            Thread({ serve(client) }, "LocalRadarServer-client").apply { isDaemon = true }.start()
        }
    }

    /** One answer: status, content type and body. */
    class Answer(val code: Int, val contentType: String, val body: ByteArray)

    private fun serve(client: Socket) {
        client.use {
            val input = BufferedInputStream(it.getInputStream())
            val requestLine = readLine(input) ?: return
            val headers = LinkedHashMap<String, String>()
            var contentLength = 0
            while (true) {
                val header = readLine(input) ?: break
                if (header.isEmpty()) break
                val colon = header.indexOf(':')
                if (colon > 0) {
                    val name = header.substring(0, colon).trim().lowercase()
                    val value = header.substring(colon + 1).trim()
                    headers[name] = value
                    if (name == "content-length") contentLength = value.toIntOrNull() ?: 0
                }
            }
            repeat(contentLength) { input.read() }
            val parts = requestLine.split(" ")
            val out = it.getOutputStream()
            val answer = if (parts.size < 2) Answer(400, "text/plain", ByteArray(0)) else {
                log.add(parts[0] + " " + parts[1])
                answer(parts[0], parts[1], headers["authorization"])
            }
            val head = "HTTP/1.1 ${answer.code} ${reason(answer.code)}\r\n" +
                    "Content-Type: ${answer.contentType}\r\n" +
                    "Content-Length: ${answer.body.size}\r\n" +
                    "Connection: close\r\n\r\n"
            out.write(head.toByteArray(Charsets.ISO_8859_1) + answer.body)
            out.flush()
        }
    }

    /** The answer to one request, from the files of the run. */
    fun answer(method: String, target: String, authorization: String?): Answer {
        var t = target
        val scheme = t.indexOf("://")
        if (scheme >= 0) {
            val slash = t.indexOf('/', scheme + 3)
            t = if (slash < 0) "/" else t.substring(slash)
        }
        val q = t.indexOf('?')
        val path = (if (q < 0) t else t.substring(0, q)).trimEnd('/')
        val params = LocalServer.parseQuery(if (q < 0) "" else t.substring(q + 1))
        if (path == "/authorize/token") {
            if (method != "POST") return Answer(405, "text/plain", ByteArray(0))
            return json(File(dataDir, "auth.json"))
        }
        if (method != "GET") return Answer(405, "text/plain", ByteArray(0))
        if (path == "/api/v1/capabilities" || path.startsWith("/api/v1/tiles/")) {
            val token = accessToken()
            if (token == null || authorization != "Bearer $token") {
                return Answer(401, "text/plain", ByteArray(0))
            }
        }
        if (path == "/api/v1/capabilities") return json(File(dataDir, "capabilities.json"))
        if (path.startsWith("/api/v1/tiles/")) {
            val zxy = path.removePrefix("/api/v1/tiles/").split("/")
            val z = zxy.getOrNull(0)?.toIntOrNull()
            val x = zxy.getOrNull(1)?.toIntOrNull()
            val y = zxy.getOrNull(2)?.toIntOrNull()
            val time = params["time"]
            val layer = params["layer"]
            if (zxy.size != 3 || z == null || x == null || y == null || time == null || layer == null) {
                return Answer(400, "text/plain", ByteArray(0))
            }
            val file = File(File(File(File(dataDir, "tiles"), LocalServer.safe(layer)), LocalServer.safe(time)),
                "${z}_${x}_${y}.png")
            if (!file.isFile) return Answer(404, "text/plain", ByteArray(0))
            return Answer(200, "image/png", file.readBytes())
        }
        return Answer(404, "text/plain", ByteArray(0))
    }

    /** The access token auth.json hands out, or null where the run gave none. */
    private fun accessToken(): String? {
        val file = File(dataDir, "auth.json")
        if (!file.isFile) return null
        return Regex("\"access_token\"\\s*:\\s*\"([^\"]*)\"").find(file.readText())?.groupValues?.get(1)
    }

    private fun json(file: File): Answer =
        if (file.isFile) Answer(200, "application/json; charset=utf-8", file.readBytes())
        else Answer(404, "text/plain", ByteArray(0))

    private fun reason(code: Int) = when (code) {
        200 -> "OK"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        else -> "Error"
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
        /** Usage: LocalRadarServer <dataDir> [port] */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LocalRadarServer(File(args[0]), if (args.size > 1) args[1].toInt() else 0).start()
            println("LocalRadarServer serving ${File(args[0]).absolutePath}, radar base url: ${server.baseUrl}")
            server.thread.join()
        }
    }
}
