package z7

import app.text.FontManager
import app.text.FontMetrics
import app.text.FontStyle
import rs.core.event.ActionSignal
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiRenderer

/**
 * The stage's font manager: glyph textures go to the renderer's texture manager and text fields
 * tick with the renderer's frames.
 */
class GlFontManager(val renderer: PixiRenderer) : FontManager() {

    override fun createFont(manager: FontManager, style: FontStyle): FontMetrics {
        return FontMetrics(manager, style)
    }

    override fun frameTicker(): ActionSignal = renderer.drawEvent

    override fun textureManager(): MpTextureManager = renderer.textureManager
}
