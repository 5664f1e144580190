/*
 * Font manager whose factory builds an AndroidFont bound to this manager for each requested style.
 */
package app.text2

import app.text.FontManager
import app.text.FontMetrics
import app.text.FontStyle
import rs.lib.mp.pixi.PixiRenderer

class AndroidFontManager(val renderer: PixiRenderer) : FontManager() {

    override fun createFont(manager: FontManager, style: FontStyle): FontMetrics {
        return AndroidFont(this, style)
    }

}
