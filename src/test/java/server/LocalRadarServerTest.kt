package server

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

class LocalRadarServerTest {
    private lateinit var dir: File
    private lateinit var server: LocalRadarServer
    private val tile = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("radarserver").toFile()
        File(dir, "auth.json").writeText("{\"token_type\":\"bearer\",\"access_token\":\"t1\",\"expires_in\":3600}")
        File(dir, "capabilities.json").writeText("{\"images\":[]}")
        File(dir, "tiles/22/2026-12-14T05_00_00Z").mkdirs()
        File(dir, "tiles/22/2026-12-14T05_00_00Z/6_33_21.png").writeBytes(tile)
        server = LocalRadarServer(dir).start()
    }

    @After
    fun tearDown() {
        server.close()
        dir.deleteRecursively()
    }

    private fun call(method: String, path: String, auth: String?): Pair<Int, ByteArray> {
        val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (auth != null) c.setRequestProperty("Authorization", auth)
        if (method == "POST") {
            c.doOutput = true
            c.outputStream.use { }
        }
        val code = c.responseCode
        val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return code to body
    }

    @Test
    fun loginHandsOutTheToken() {
        val (code, body) = call("POST", "authorize/token?user=u&password=p", null)
        assertEquals(200, code)
        assertEquals(File(dir, "auth.json").readText(), String(body))
    }

    @Test
    fun capabilitiesNeedTheToken() {
        assertEquals(401, call("GET", "api/v1/capabilities", null).first)
        assertEquals(401, call("GET", "api/v1/capabilities", "Bearer other").first)
        val (code, body) = call("GET", "api/v1/capabilities", "Bearer t1")
        assertEquals(200, code)
        assertEquals("{\"images\":[]}", String(body))
    }

    @Test
    fun tilesByCoordinatesTimeAndLayer() {
        val path = "api/v1/tiles/6/33/21?time=2026-12-14T05:00:00Z&layer=22"
        val (code, body) = call("GET", path, "Bearer t1")
        assertEquals(200, code)
        assertArrayEquals(tile, body)
        // x and y swapped, another layer, another time: no tile
        assertEquals(404, call("GET", "api/v1/tiles/6/21/33?time=2026-12-14T05:00:00Z&layer=22", "Bearer t1").first)
        assertEquals(404, call("GET", "api/v1/tiles/6/33/21?time=2026-12-14T05:00:00Z&layer=5", "Bearer t1").first)
        assertEquals(404, call("GET", "api/v1/tiles/6/33/21?time=2026-12-14T05:15:00Z&layer=22", "Bearer t1").first)
        assertEquals(400, call("GET", "api/v1/tiles/6/33?time=x&layer=22", "Bearer t1").first)
    }
}
