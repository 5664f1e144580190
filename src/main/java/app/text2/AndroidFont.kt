/*
 * A font that builds a word glyph cache only when the locale is right-to-left at construction;
 * otherwise glyphCache stays null.
 */
package app.text2

import app.locale.LocaleManager
import app.text.FontManager
import app.text.FontMetrics
import app.text.FontStyle

class AndroidFont(fontManager: FontManager, style: FontStyle) : FontMetrics(fontManager, style) {

    var glyphCache: GlyphCache? = null
        private set

    init {
        if (LocaleManager.rtl) {
            glyphCache = GlyphCache(this)
        }
    }
}
