/*
 * A stand-in for the sky mask server (ml.<domain>/q_sky_mask, the app's SkyMaskInferenceServerTask),
 * whose segmentation model can't be had or rebuilt. A small HTTP server on loopback that answers
 * only the calls the photo wizard's sky step makes:
 *
 *   POST /q_sky_mask?cid=..   multipart form: file (the photo), k_blur, s_blur
 *                             answered at once with the mask image (image/png, the photo's size)
 *                             and the headers X-Task-ID, X-File-ID and X-Task-Processing-Time
 *   POST /q_sky_mask/<taskId>/<fileId>/done   ends the task (the server forgets the photo's ids)
 *
 * Any other target is 404. The mask is made from the uploaded photo's own pixels by a plain rule:
 * the pixels that look like sky (bluish, or bright and nearly grey as an overcast sky) and are
 * joined to the photo's top edge through such pixels are sky. The mask is read as the photo's
 * alpha (app.fenneren.PhotoMasker): sky is transparent (alpha 0, black), the rest opaque white.
 * The app reaches it through the domain override (AppOptions.setDomainOverride with [domain]) and
 * the http proxy set to this server ([useAsHttpProxy]), as for LocalServer.
 */
package server

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

class LocalSkyMaskServer @JvmOverloads constructor(port: Int = 0) : LoopbackServer("LocalSkyMaskServer", port) {
    private val nextTaskId = AtomicLong(1)

    /** The tasks answered and not yet done: task id -> file id. */
    private val open = ConcurrentHashMap<String, String>()

    fun start(): LocalSkyMaskServer {
        startThread()
        return this
    }

    override fun answer(method: String, target: String, headers: Map<String, String>, body: ByteArray): Answer {
        val (path, _) = split(target)
        if (method != "POST") return status(if (path.startsWith(PATH)) 405 else 404)
        if (path == PATH) {
            val started = System.currentTimeMillis()
            val photo = formFile(headers["content-type"] ?: "", body, "file") ?: return status(400)
            val mask = mask(photo) ?: return status(400)
            val taskId = nextTaskId.getAndIncrement().toString()
            val fileId = UUID.randomUUID().toString()
            open[taskId] = fileId
            return Answer(200, "image/png", mask, linkedMapOf(
                "X-Task-ID" to taskId,
                "X-File-ID" to fileId,
                "X-Task-Processing-Time" to (System.currentTimeMillis() - started).toString()
            ))
        }
        val parts = path.removePrefix("$PATH/").split("/")
        if (path.startsWith("$PATH/") && parts.size == 3 && parts[2] == "done") {
            if (!open.remove(parts[0], parts[1])) return status(404)
            return Answer(200, "application/json; charset=utf-8", "{\"status\": \"done\"}".toByteArray(Charsets.UTF_8))
        }
        return status(404)
    }

    companion object {
        const val PATH = "/q_sky_mask"

        /** The bytes of the form part [name] of a multipart/form-data body, or null. */
        @JvmStatic
        fun formFile(contentType: String, body: ByteArray, name: String): ByteArray? {
            val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return null
            // ISO-8859-1 keeps one char a byte, so string positions are byte positions
            val text = String(body, Charsets.ISO_8859_1)
            val delimiter = "--$boundary"
            var start = text.indexOf(delimiter)
            while (start >= 0) {
                val headEnd = text.indexOf("\r\n\r\n", start)
                if (headEnd < 0) return null
                val end = text.indexOf("\r\n$delimiter", headEnd)
                if (end < 0) return null
                val head = text.substring(start, headEnd)
                if (Regex("name=\"" + Regex.escape(name) + "\"").containsMatchIn(head)) return body.copyOfRange(headEnd + 4, end)
                start = end + 2
            }
            return null
        }

        /**
         * The sky mask of a photo (JPEG or PNG) as a PNG of its size: the sky-like pixels joined to
         * the top edge transparent, the rest opaque white; null for bytes that aren't an image.
         */
        @JvmStatic
        fun mask(photo: ByteArray): ByteArray? {
            val image = ImageIO.read(ByteArrayInputStream(photo)) ?: return null
            val w = image.width
            val h = image.height
            val rgb = image.getRGB(0, 0, w, h, null, 0, w)
            val sky = BooleanArray(w * h)
            val queue = IntArray(w * h)
            var head = 0
            var tail = 0
            for (x in 0 until w) if (isSkyLike(rgb[x])) {
                sky[x] = true
                queue[tail++] = x
            }
            while (head < tail) {
                val p = queue[head++]
                val x = p % w
                val y = p / w
                for (q in intArrayOf(if (x > 0) p - 1 else -1, if (x < w - 1) p + 1 else -1, if (y > 0) p - w else -1, if (y < h - 1) p + w else -1)) {
                    if (q >= 0 && !sky[q] && isSkyLike(rgb[q])) {
                        sky[q] = true
                        queue[tail++] = q
                    }
                }
            }
            val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            out.setRGB(0, 0, w, h, IntArray(w * h) { if (sky[it]) 0 else -1 }, 0, w)
            val bytes = ByteArrayOutputStream()
            ImageIO.write(out, "png", bytes)
            return bytes.toByteArray()
        }

        /** Bluish (blue above red and not below green), or bright and nearly grey (an overcast sky). */
        private fun isSkyLike(argb: Int): Boolean {
            val r = argb shr 16 and 0xff
            val g = argb shr 8 and 0xff
            val b = argb and 0xff
            if (b > r + 20 && b + 10 >= g) return true
            val max = maxOf(r, g, b)
            val min = minOf(r, g, b)
            return min >= 150 && max - min <= 40
        }

        /** Usage: LocalSkyMaskServer [port] */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LocalSkyMaskServer(if (args.isNotEmpty()) args[0].toInt() else 0).start()
            println("LocalSkyMaskServer, domain override: ${server.domain}")
            server.thread.join()
        }
    }
}
