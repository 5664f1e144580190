/*
 * Blurs bitmaps with RenderScript's intrinsic blur, optionally working on a downscaled copy that
 * is then scaled back to the original size. The RenderScript context is created lazily on the
 * first blur. A flag records that creation, so release() destroys the context only if it exists.
 */
package app.image2

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import math.MathUtils

@Suppress("deprecation")
class BlurProcessor(private var context: Context?) {
    /**
     * Set inside the lazy initializer, so release() never creates a RenderScript just to destroy
     * it.
     */
    private var renderScriptCreated = false

    private val renderScriptLazy = lazy {
        renderScriptCreated = true
        RenderScript.create(context)
    }

    private val renderScript: RenderScript
        get() = renderScriptLazy.value

    private fun applyBlur(bitmap: Bitmap, blurRadius: Float): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val rs = renderScript
        val input = Allocation.createFromBitmap(rs, bitmap)
        val outAlloc = Allocation.createTyped(rs, input.type)
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        script.setInput(input)
        script.setRadius(blurRadius)
        // The blur writes into a separate allocation, which is then copied out.
        script.forEach(outAlloc)
        outAlloc.copyTo(output)
        // The script and both allocations are destroyed on every call; only the RenderScript
        // context is reused.
        script.destroy()
        input.destroy()
        outAlloc.destroy()
        return output
    }

    fun blur(bitmap: Bitmap, radius: Float, scale: Float): Bitmap {
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()

        // At scale 1, a mutable copy is blurred, so the caller's bitmap is not changed. Otherwise
        // sizes are floored without filtering: 1000x600 at scale 0.25 becomes 250x150.
        val scaled = if (scale == 1f) {
            bitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            Bitmap.createScaledBitmap(
                bitmap,
                MathUtils.floorFloatToInt(width * scale),
                MathUtils.floorFloatToInt(height * scale),
                false
            )
        }

        var blurred = applyBlur(scaled, radius)

        // The small input and the small result are recycled here. The result is scaled back with
        // filtering to the caller's exact width and height.
        if (scale != 1f) {
            scaled.recycle()

            val scaledBack = Bitmap.createScaledBitmap(
                blurred,
                bitmap.width,
                bitmap.height,
                true
            )
            blurred.recycle()
            blurred = scaledBack
        }
        return blurred
    }

    fun release() {
        if (renderScriptCreated) {
            renderScript.destroy()
        }
        context = null
    }

    companion object
}
