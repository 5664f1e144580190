package server

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

class LocalServerTest {
    private lateinit var dir: File
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("localserver").toFile()
        File(dir, "world").mkdirs()
        File(dir, "world/gn_2643743.json").writeText("{\"id\":\"2643743\"}")
        File(dir, "current.json").writeText("{\"weather\":{}}")
        server = LocalServer(dir).start()
    }

    @After
    fun tearDown() {
        server.close()
        dir.deleteRecursively()
    }

    private fun get(path: String): Pair<Int, String> {
        val c = URL("http://${server.domain}$path").openConnection() as HttpURLConnection
        val code = c.responseCode
        val body = if (code == 200) c.inputStream.readBytes().toString(Charsets.UTF_8) else ""
        c.disconnect()
        return code to body
    }

    @Test
    fun answersByRequestAndLocationKey() {
        val r = get("/cgi-bin/wimo/server/index.pl?request=world&id=gn%3A2643743&output=json&format=2")
        assertEquals(200, r.first)
        assertEquals("{\"id\":\"2643743\"}", r.second)
        assertEquals(1, server.requests.size)
    }

    @Test
    fun fallsBackToRequestFile() {
        val r = get("/cgi-bin/wimo/server/index.pl?request=current&location=2643743")
        assertEquals(200, r.first)
        assertEquals("{\"weather\":{}}", r.second)
    }

    @Test
    fun missingAnswerIs404() {
        assertEquals(404, get("/cgi-bin/wimo/server/index.pl?request=forecast&location=1").first)
        assertEquals(404, get("/other?request=current").first)
    }

    @Test
    fun proxyFormTargetIsAnswered() {
        val body = server.answer("http://android1.localhost:1/cgi-bin/wimo/server/index.pl?request=world&id=gn:2643743")
        assertArrayEquals("{\"id\":\"2643743\"}".toByteArray(), body)
        assertNull(server.answer("http://android1.localhost:1/cgi-bin/wimo/server/index.pl?id=gn:2643743"))
    }

    @Test
    fun queryParsing() {
        val m = LocalServer.parseQuery("request=world&background&lat=51.5&lon=-0.12")
        assertEquals("world", m["request"])
        assertEquals("", m["background"])
        assertEquals("gn_1", LocalServer.safe("gn:1"))
    }
}
