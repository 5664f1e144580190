package app.fenneren

import bitmap.CachedBitmap
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import yo.lib.mp.model.landscape.LandscapeViewManifest

/*
 * The pixel work of the photo masker on decoded bitmaps (CachedBitmap: width * height *
 * bytesPerPixel bytes, RGBA or grey, rows top to bottom).
 */

/** An automatic sky mask has hard, pixel-stepped edges, so the masked photo's outline is softened. */
val LandscapeViewManifest.isOutlineBlurRequired: Boolean
    get() = wasSkyAutoMasked

/** Shrinks the bitmap, keeping its proportions, so that its longer side fits [maxSide] pixels. */
fun CachedBitmap.allocate(maxSide: Int) {
    val longer = max(width, height)
    if (longer <= maxSide || longer == 0) return
    val k = maxSide.toFloat() / longer
    resize(max(1, (width * k).roundToInt()), max(1, (height * k).roundToInt()), 1)
}

/** Scales the pixels to [w] x [h]; a non-zero [filter] smooths them. */
fun CachedBitmap.setSize(w: Int, h: Int, filter: Int) {
    resize(w, h, filter)
}

/** A bitmap of the same size and format holding a copy of the pixels. */
fun CachedBitmap.copy(): CachedBitmap {
    val result = CachedBitmap()
    result.width = width
    result.height = height
    result.bytesPerPixel = bytesPerPixel
    result.channels = channels
    result.data = data?.copyOf()
    return result
}

/** A bitmap of the same size and format with every byte zero (transparent black). */
fun CachedBitmap.createBlank(): CachedBitmap {
    val result = CachedBitmap()
    result.width = width
    result.height = height
    result.bytesPerPixel = bytesPerPixel
    result.channels = channels
    result.data = ByteArray(width * height * bytesPerPixel)
    return result
}

/** Clears the colour channels, leaving the alpha channel of an RGBA bitmap, the part a mask is read from. */
fun CachedBitmap.clear() {
    val pixels = data ?: return
    if (bytesPerPixel != 4) {
        pixels.fill(0)
        return
    }
    var i = 0
    while (i < pixels.size) {
        pixels[i] = 0
        pixels[i + 1] = 0
        pixels[i + 2] = 0
        i += 4
    }
}

/**
 * Writes channel [maskChannel] of [mask] (same size) into channel [channel] of these pixels; with
 * channels 3 and 3 the mask's alpha becomes the photo's alpha.
 */
fun CachedBitmap.drawMasked(mask: CachedBitmap, maskChannel: Int, channel: Int) {
    val pixels = data ?: return
    val maskPixels = mask.data ?: return
    require(mask.width == width && mask.height == height) {
        "mask ${mask.width}x${mask.height} differs from bitmap ${width}x$height"
    }
    val step = bytesPerPixel
    val maskStep = mask.bytesPerPixel
    val dst = min(channel, step - 1)
    val src = min(maskChannel, maskStep - 1)
    for (p in 0 until width * height) {
        pixels[p * step + dst] = maskPixels[p * maskStep + src]
    }
}

/**
 * Fills what shows through the transparent parts with [color] (0xRRGGBB): each pixel's colour is
 * mixed with it by its transparency, the alpha stays.
 */
fun CachedBitmap.setBackground(color: Long) {
    val pixels = data ?: return
    if (bytesPerPixel != 4) return
    val r = (color shr 16 and 0xff).toInt()
    val g = (color shr 8 and 0xff).toInt()
    val b = (color and 0xff).toInt()
    var i = 0
    while (i < pixels.size) {
        val a = pixels[i + 3].toInt() and 0xff
        if (a != 255) {
            val rest = 255 - a
            pixels[i] = (((pixels[i].toInt() and 0xff) * a + r * rest) / 255).toByte()
            pixels[i + 1] = (((pixels[i + 1].toInt() and 0xff) * a + g * rest) / 255).toByte()
            pixels[i + 2] = (((pixels[i + 2].toInt() and 0xff) * a + b * rest) / 255).toByte()
        }
        i += 4
    }
}

private val blurRadii = WeakHashMap<CachedBitmap, Float>()

/** The radius, in pixels, that [drawFrom] blurs the outline (alpha) with. */
fun CachedBitmap.setBlurRadius(radius: Float) {
    blurRadii[this] = radius
}

/**
 * Draws [source] (same size) into this bitmap. Mode 1 draws the outline softened: the alpha
 * channel is blurred with the radius set by [setBlurRadius]; any other mode copies as it is.
 */
fun CachedBitmap.drawFrom(source: CachedBitmap, mode: Int) {
    val from = source.data ?: return
    data = from.copyOf()
    width = source.width
    height = source.height
    bytesPerPixel = source.bytesPerPixel
    channels = source.channels
    val radius = (blurRadii[this] ?: 0f).roundToInt()
    if (mode == 1 && radius > 0) {
        boxBlur(this, radius, 3, if (bytesPerPixel == 4) 3 else 0, 1)
    }
}

/**
 * Blurs every channel by [radius] pixels with [passes] box passes (three come close to a Gaussian).
 * A [scale] below 1 blurs a copy shrunk by it, with the radius shrunk alike, and stretches the
 * result back: a wide blur for less work.
 */
fun CachedBitmap.blur(radius: Int, scale: Float, passes: Int) {
    if (data == null || radius <= 0) return
    if (scale.isNaN() || scale >= 1f || scale <= 0f) {
        boxBlur(this, radius, passes, 0, bytesPerPixel)
        return
    }
    val w = width
    val h = height
    resize(max(1, (w * scale).roundToInt()), max(1, (h * scale).roundToInt()), 1)
    boxBlur(this, max(1, (radius * scale).roundToInt()), passes, 0, bytesPerPixel)
    resize(w, h, 1)
}

/** Box blur of the channels first until first + count, horizontal then vertical, [passes] times. */
private fun boxBlur(bitmap: CachedBitmap, radius: Int, passes: Int, first: Int, count: Int) {
    val pixels = bitmap.data ?: return
    val w = bitmap.width
    val h = bitmap.height
    val step = bitmap.bytesPerPixel
    val line = IntArray(max(w, h))
    val out = IntArray(max(w, h))
    repeat(max(1, passes)) {
        for (c in first until first + count) {
            for (y in 0 until h) {
                for (x in 0 until w) line[x] = pixels[(y * w + x) * step + c].toInt() and 0xff
                blurLine(line, out, w, radius)
                for (x in 0 until w) pixels[(y * w + x) * step + c] = out[x].toByte()
            }
            for (x in 0 until w) {
                for (y in 0 until h) line[y] = pixels[(y * w + x) * step + c].toInt() and 0xff
                blurLine(line, out, h, radius)
                for (y in 0 until h) pixels[(y * w + x) * step + c] = out[y].toByte()
            }
        }
    }
}

/** A running-sum mean over [-radius, radius], the edge values repeated past the ends. */
private fun blurLine(src: IntArray, dst: IntArray, n: Int, radius: Int) {
    if (n == 0) return
    val size = 2 * radius + 1
    var sum = 0
    for (i in -radius..radius) sum += src[min(max(i, 0), n - 1)]
    for (i in 0 until n) {
        dst[i] = sum / size
        sum += src[min(i + radius + 1, n - 1)] - src[max(i - radius, 0)]
    }
}

/**
 * The pixel layout as Android's Bitmap.Config native codes name it: 5 for four bytes a pixel
 * (ARGB_8888), 1 for one (ALPHA_8, grey).
 */
val CachedBitmap.type: Int
    get() = if (bytesPerPixel == 4) 5 else 1

/** A one-byte-a-pixel copy holding the grey (luminance) of the colours. */
fun CachedBitmap.original(): CachedBitmap {
    if (bytesPerPixel != 4) return sampled(0)
    val pixels = checkNotNull(data) { "bitmap recycled" }
    val grey = ByteArray(width * height)
    for (p in grey.indices) {
        val r = pixels[p * 4].toInt() and 0xff
        val g = pixels[p * 4 + 1].toInt() and 0xff
        val b = pixels[p * 4 + 2].toInt() and 0xff
        grey[p] = ((r * 299 + g * 587 + b * 114) / 1000).toByte()
    }
    return greyBitmap(grey)
}

/** A one-byte-a-pixel copy of channel [channel] of the pixels. */
fun CachedBitmap.sampled(channel: Int): CachedBitmap {
    val pixels = checkNotNull(data) { "bitmap recycled" }
    val step = bytesPerPixel
    val c = min(channel, step - 1)
    val grey = ByteArray(width * height)
    for (p in grey.indices) grey[p] = pixels[p * step + c]
    return greyBitmap(grey)
}

private fun CachedBitmap.greyBitmap(grey: ByteArray): CachedBitmap {
    val result = CachedBitmap()
    result.width = width
    result.height = height
    result.bytesPerPixel = 1
    result.channels = 1
    result.data = grey
    return result
}

/** The pixel layout under the name the photo view reads it: the [type] code (1 = one byte a pixel). */
val CachedBitmap.format: Int
    get() = type

/**
 * The pixel at ([x], [y]) read in [format]: for 1 (one byte a pixel) the grey byte, else the
 * colour as 0xAARRGGBB; 0 outside the bitmap or once it is recycled.
 */
fun CachedBitmap.getPixel(x: Int, y: Int, format: Int): Int {
    val pixels = data ?: return 0
    if (x < 0 || y < 0 || x >= width || y >= height) return 0
    val step = bytesPerPixel
    val o = (y * width + x) * step
    if (format == 1 || step == 1) return pixels[o].toInt() and 0xff
    return ((pixels[o + 3].toInt() and 0xff) shl 24) or ((pixels[o].toInt() and 0xff) shl 16) or
        ((pixels[o + 1].toInt() and 0xff) shl 8) or (pixels[o + 2].toInt() and 0xff)
}
