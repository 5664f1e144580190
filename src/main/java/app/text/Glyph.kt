package app.text

import android.graphics.Bitmap
import rs.lib.mp.pixi.AtlasUvMapper

/**
 * One drawn character or word: its texture, pen advance and the ink box offset from the pen
 * position on the baseline (top is negative above the baseline).
 */
open class Glyph(val bitmap: Bitmap?) {
    var advance = 0f
    var left = 0f
    var top = 0f
    var texture: AtlasUvMapper? = null

    val offsetX: Float
        get() = left

    val offsetY: Float
        get() = top
}
