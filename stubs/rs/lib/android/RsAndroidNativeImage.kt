// A stand-in for the image part of the native library (rslibMp), which the JVM host does not
// have: the same operations done on the byte arrays in plain Kotlin.
package rs.lib.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.natives.NativeImageApi
import java.nio.ByteBuffer
import kotlin.math.exp
import kotlin.math.roundToInt

object RsAndroidNativeImage : NativeImageApi {

    /**
     * Decodes to RGBA bytes; info receives width, height and channel count.
     */
    override fun loadFromMemory(data: ByteArray, length: Int, info: IntArray): ByteArray? {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, length) ?: return null
        val argb = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, false)
        val buffer = ByteBuffer.allocate(argb.width * argb.height * 4)
        argb.copyPixelsToBuffer(buffer)
        info[0] = argb.width
        info[1] = argb.height
        info[2] = 4
        return buffer.array()
    }

    /**
     * Reads width, height and channel count from a PNG or JPEG header.
     */
    override fun getBasicInfo(data: ByteArray, info: IntArray): Boolean {
        fun u8(i: Int) = data[i].toInt() and 0xFF
        fun u16(i: Int) = (u8(i) shl 8) or u8(i + 1)
        fun u32(i: Int) = (u16(i) shl 16) or u16(i + 2)
        if (data.size >= 26 && u8(0) == 0x89 && u8(1) == 'P'.code && u8(2) == 'N'.code && u8(3) == 'G'.code) {
            info[0] = u32(16)
            info[1] = u32(20)
            info[2] = when (u8(25)) {
                0 -> 1
                2 -> 3
                4 -> 2
                6 -> 4
                else -> 3
            }
            return true
        }
        if (data.size >= 4 && u8(0) == 0xFF && u8(1) == 0xD8) {
            var i = 2
            while (i + 9 < data.size) {
                if (u8(i) != 0xFF) return false
                val marker = u8(i + 1)
                val length = u16(i + 2)
                val isSof = marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC
                if (isSof) {
                    info[1] = u16(i + 5)
                    info[0] = u16(i + 7)
                    info[2] = u8(i + 9)
                    return true
                }
                i += 2 + length
            }
        }
        return false
    }

    /**
     * size holds the source width and height and receives the new ones.
     */
    override fun resize(pixels: ByteArray, size: IntArray, newWidth: Int, newHeight: Int, channels: Int, smooth: Boolean): ByteArray {
        val w = size[0]
        val h = size[1]
        val out = ByteArray(newWidth * newHeight * channels)
        for (y in 0 until newHeight) {
            for (x in 0 until newWidth) {
                val sx = (x + 0.5f) * w / newWidth - 0.5f
                val sy = (y + 0.5f) * h / newHeight - 0.5f
                for (c in 0 until channels) {
                    val v = if (smooth) {
                        val x0 = sx.toInt().coerceIn(0, w - 1)
                        val y0 = sy.toInt().coerceIn(0, h - 1)
                        val x1 = minOf(x0 + 1, w - 1)
                        val y1 = minOf(y0 + 1, h - 1)
                        val fx = (sx - x0).coerceIn(0f, 1f)
                        val fy = (sy - y0).coerceIn(0f, 1f)
                        fun p(px: Int, py: Int) = (pixels[(py * w + px) * channels + c].toInt() and 0xFF).toFloat()
                        val top = p(x0, y0) * (1 - fx) + p(x1, y0) * fx
                        val bottom = p(x0, y1) * (1 - fx) + p(x1, y1) * fx
                        (top * (1 - fy) + bottom * fy).roundToInt()
                    } else {
                        val px = (x * w / newWidth).coerceIn(0, w - 1)
                        val py = (y * h / newHeight).coerceIn(0, h - 1)
                        pixels[(py * w + px) * channels + c].toInt() and 0xFF
                    }
                    out[(y * newWidth + x) * channels + c] = v.toByte()
                }
            }
        }
        size[0] = newWidth
        size[1] = newHeight
        return out
    }

    override fun invert(pixels: ByteArray) {
        for (i in pixels.indices) {
            pixels[i] = (255 - (pixels[i].toInt() and 0xFF)).toByte()
        }
    }

    override fun gaussianBlur(pixels: ByteArray, size: IntArray, radius: Int, channels: Int) {
        if (radius <= 0) return
        val w = size[0]
        val h = size[1]
        val sigma = radius / 2f + 0.5f
        val kernel = FloatArray(2 * radius + 1) { exp(-((it - radius) * (it - radius)) / (2 * sigma * sigma)) }
        val sum = kernel.sum()
        for (k in kernel.indices) kernel[k] /= sum
        val tmp = FloatArray(pixels.size)
        for (y in 0 until h) for (x in 0 until w) for (c in 0 until channels) {
            var acc = 0f
            for (k in kernel.indices) {
                val px = (x + k - radius).coerceIn(0, w - 1)
                acc += (pixels[(y * w + px) * channels + c].toInt() and 0xFF) * kernel[k]
            }
            tmp[(y * w + x) * channels + c] = acc
        }
        for (y in 0 until h) for (x in 0 until w) for (c in 0 until channels) {
            var acc = 0f
            for (k in kernel.indices) {
                val py = (y + k - radius).coerceIn(0, h - 1)
                acc += tmp[(py * w + x) * channels + c] * kernel[k]
            }
            pixels[(y * w + x) * channels + c] = acc.roundToInt().coerceIn(0, 255).toByte()
        }
    }

    /**
     * Pixels whose RGB equals color (0xRRGGBB) become fully transparent.
     */
    override fun setTransparentColor(pixels: ByteArray, channels: Int, color: Long) {
        if (channels < 4) return
        val r = (color shr 16 and 0xFF).toInt()
        val g = (color shr 8 and 0xFF).toInt()
        val b = (color and 0xFF).toInt()
        var i = 0
        while (i + 3 < pixels.size) {
            if ((pixels[i].toInt() and 0xFF) == r && (pixels[i + 1].toInt() and 0xFF) == g && (pixels[i + 2].toInt() and 0xFF) == b) {
                pixels[i + 3] = 0
            }
            i += channels
        }
    }

    override fun copyChannel(source: ByteArray, target: ByteArray, sourceChannel: Int, targetChannel: Int, channels: Int) {
        var i = 0
        while (i + channels <= source.size && i + channels <= target.size) {
            target[i + targetChannel] = source[i + sourceChannel]
            i += channels
        }
    }

    /**
     * RGBA source drawn over RGBA target by the source alpha; mode 1 multiplies instead.
     */
    override fun blend(source: ByteArray, target: ByteArray, size: IntArray, mode: Int) {
        val n = size[0] * size[1]
        for (p in 0 until n) {
            val i = p * 4
            val a = (source[i + 3].toInt() and 0xFF) / 255f
            for (c in 0 until 3) {
                val s = source[i + c].toInt() and 0xFF
                val t = target[i + c].toInt() and 0xFF
                val v = if (mode == 1) s * t / 255f else s * a + t * (1 - a)
                target[i + c] = v.roundToInt().coerceIn(0, 255).toByte()
            }
            if (mode != 1) {
                val ta = (target[i + 3].toInt() and 0xFF) / 255f
                target[i + 3] = ((a + ta * (1 - a)) * 255).roundToInt().toByte()
            }
        }
    }
}
