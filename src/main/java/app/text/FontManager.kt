package app.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.text.TextPaint
import rs.core.event.ActionSignal
import rs.lib.android.bitmap.BitmapTexture
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.UiAtlas
import java.nio.ByteBuffer

/**
 * Keeps one metrics object per font style and draws glyphs into textures with one shared canvas
 * and paints.
 */
abstract class FontManager {
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }

    /**
     * Clears a glyph bitmap before its text is drawn.
     */
    val paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    val canvas = Canvas()

    private val fonts = HashMap<FontStyle, FontMetrics>()

    private val textures = ArrayList<MpTexture>()

    var atlas: UiAtlas? = null
        private set

    abstract fun createFont(manager: FontManager, style: FontStyle): FontMetrics

    fun metricsOf(style: FontStyle): FontMetrics = fonts.getOrPut(style) { createFont(this, style) }

    fun getFont(style: FontStyle): FontMetrics = metricsOf(style)

    /**
     * Fires once per drawn frame of the renderer.
     */
    open fun frameTicker(): ActionSignal = textureManager().renderer.drawEvent

    protected open fun textureManager(): MpTextureManager = RenderStage.getInstance().getRenderer().textureManager

    fun setAtlas(atlas: UiAtlas) {
        this.atlas = atlas
    }

    /**
     * Uploads the glyph's bitmap (ARGB_8888, stored in memory as RGBA bytes) as a texture of its own.
     */
    fun createTexture(glyph: Glyph): AtlasUvMapper {
        val bitmap: Bitmap = glyph.bitmap ?: throw IllegalStateException("Glyph has no bitmap")
        val buffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        val texture = MpTexture(textureManager(), 0)
        texture.bitmap = BitmapTexture(buffer.array(), bitmap.width, bitmap.height, BitmapTexture.PixelFormat.RGBA)
        textures.add(texture)
        return AtlasUvMapper(texture)
    }

    open fun dispose() {
        for (texture in textures) {
            texture.dispose()
        }
        textures.clear()
        fonts.clear()
        atlas = null
    }
}
