/*
 * Creates the font manager that a stage uses, a GlFontManager bound to the given renderer.
 */
package rs.lib.mp.pixi

import app.text.FontManager
import z7.GlFontManager

object RenderObjectFactory {
    fun create(renderer: PixiRenderer): FontManager {
        return GlFontManager(renderer)
    }
}
