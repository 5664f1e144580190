package app.ui

import app.text.FontManager
import app.text.FontStyle
import app.text.TextField
import rs.lib.mp.pixi.RenderStage

/**
 * A plain text field, empty until setText; without a font manager given it uses the font manager
 * of the calling thread's stage.
 */
class SimpleTextField(fontManager: FontManager, style: FontStyle) : TextField(fontManager, "", style) {
    constructor(style: FontStyle) : this(RenderStage.getInstance().getFontManager(), style)
}
