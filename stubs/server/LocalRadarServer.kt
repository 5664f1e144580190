/*
 * A stand-in for the radar server (the token login, the capabilities and the precipitation tiles
 * the radar screen reads), which can't be had. A small HTTP server on loopback, beside LocalServer,
 * that answers from the data files of the run:
 *
 *   POST /authorize/token?user=..&password=..     <dataDir>/auth.json as it stands (token_type,
 *                                                 access_token, expires_in)
 *   GET  /api/v1/capabilities                     <dataDir>/capabilities.json
 *   GET  /api/v1/tiles/<z>/<x>/<y>?time=T&layer=L <dataDir>/tiles/<L>/<T>/<z>_<x>_<y>.png
 *                                                 (T written as LoopbackServer.safe writes keys)
 *
 * Capabilities and tiles need the header "Authorization: Bearer <access_token of auth.json>"
 * (401 otherwise); a missing file is 404 with an empty body. The app reaches it through its radar
 * base url (DebugOptions.mapServerUrl = [baseUrl]).
 */
package server

import java.io.File

class LocalRadarServer @JvmOverloads constructor(private val dataDir: File, port: Int = 0) :
    LoopbackServer("LocalRadarServer", port) {

    /** The radar base url the app is given. */
    val baseUrl: String
        get() = "http://localhost:$port/"

    fun start(): LocalRadarServer {
        startThread()
        return this
    }

    override fun answer(method: String, target: String, headers: Map<String, String>, body: ByteArray): Answer {
        val (fullPath, params) = split(target)
        val path = fullPath.trimEnd('/')
        if (path == "/authorize/token") {
            if (method != "POST") return status(405)
            return json(File(dataDir, "auth.json"))
        }
        if (method != "GET") return status(405)
        if (path == "/api/v1/capabilities" || path.startsWith("/api/v1/tiles/")) {
            val token = accessToken()
            if (token == null || headers["authorization"] != "Bearer $token") return status(401)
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
                return status(400)
            }
            val file = File(File(File(File(dataDir, "tiles"), safe(layer)), safe(time)), "${z}_${x}_${y}.png")
            if (!file.isFile) return status(404)
            return Answer(200, "image/png", file.readBytes())
        }
        return status(404)
    }

    /** The access token auth.json hands out, or null where the run gave none. */
    private fun accessToken(): String? {
        val file = File(dataDir, "auth.json")
        if (!file.isFile) return null
        return Regex("\"access_token\"\\s*:\\s*\"([^\"]*)\"").find(file.readText())?.groupValues?.get(1)
    }

    private fun json(file: File): Answer =
        if (file.isFile) Answer(200, "application/json; charset=utf-8", file.readBytes()) else status(404)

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
