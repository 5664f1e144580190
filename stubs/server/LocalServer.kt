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
 * proxy-form request lines as well. It answers the landscape server's requests the same way:
 * `/api/<name>` (and the votes, POST /api/like and /api/dislike) from `<dataDir>/api/<name>.json`,
 * a landscape's file `/l/<shortId>/<file>` from
 * `<dataDir>/l/<shortId>/<file>`, and a native landscape's cover (appdata.<domain>, LandscapeServer.
 * createNativeLandscapeCoverDownloadUri) `/landscape/cover/<shortId>.jpg` from `<dataDir>/landscape/cover/<shortId>.jpg`.
 */
package server

import java.io.File

class LocalServer @JvmOverloads constructor(private val dataDir: File, port: Int = 0) :
    LoopbackServer("LocalServer", port) {

    fun start(): LocalServer {
        startThread()
        return this
    }

    override fun answer(method: String, target: String, headers: Map<String, String>, body: ByteArray): Answer {
        // of POSTs only the landscape server's votes (ServerInfoViewModel.sendLike), answered from their files as GETs are
        if (method != "GET" && (method != "POST" || split(target).first !in listOf("/api/like", "/api/dislike"))) return status(405)
        val file = file(target) ?: return status(404)
        return Answer(200, "application/json; charset=utf-8", file.readBytes())
    }

    /** The data file for a request target, or null where the run gave none. */
    fun file(target: String): File? {
        val (path, params) = split(target)
        // the place-name search (server.AutocompleteUrls): <dataDir>/autocomplete/<term>.json, else autocomplete.json
        if (path == SUGGEST_PATH) return listOf(File(File(dataDir, "autocomplete"), safe(params["term"] ?: "") + ".json"),
            File(dataDir, "autocomplete.json")).firstOrNull { it.isFile }
        // the landscape server (LandscapeServer, landscape.<domain>): /api/<name> from <dataDir>/api/<name>.json,
        // a landscape's files /l/<shortId>/<file> from <dataDir>/l/<shortId>/<file>
        if (path.startsWith("/api/")) return File(File(dataDir, "api"), safe(path.removePrefix("/api/")) + ".json").takeIf { it.isFile }
        if (path.startsWith("/l/")) return File(File(dataDir, "l"), path.removePrefix("/l/").split("/").joinToString("/") { safe(it) }).takeIf { it.isFile }
        // a native landscape's cover (appdata.<domain>): /landscape/cover/<shortId>.jpg from <dataDir>/landscape/cover/<shortId>.jpg
        if (path.startsWith("/landscape/cover/")) return File(File(dataDir, "landscape/cover"), safe(path.removePrefix("/landscape/cover/"))).takeIf { it.isFile }
        if (path != PATH) return null
        val request = params["request"] ?: return null
        val lat = params["lat"]
        val lon = params["lon"]
        val key = params["id"] ?: params["location"] ?: if (lat != null && lon != null) lat + "_" + lon else null
        val candidates = ArrayList<File>()
        if (key != null) candidates.add(File(File(dataDir, safe(request)), safe(key) + ".json"))
        candidates.add(File(dataDir, safe(request) + ".json"))
        return candidates.firstOrNull { it.isFile }
    }

    companion object {
        const val PATH = "/cgi-bin/wimo/server/index.pl"
        const val SUGGEST_PATH = "/cgi-bin/location_suggestion_search/index.pl/autocomplete"

        /** Usage: LocalServer <dataDir> [port] */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LocalServer(File(args[0]), if (args.size > 1) args[1].toInt() else 0).start()
            println("LocalServer serving ${File(args[0]).absolutePath}, domain override: ${server.domain}")
            server.thread.join()
        }
    }
}
