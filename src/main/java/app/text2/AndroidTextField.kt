/*
 * A text field that, when the locale is right-to-left at construction, creates a TextLayout and
 * sends line layout through it instead of the base implementation.
 */
package app.text2

import app.locale.LocaleManager
import app.text.FontManager
import app.text.FontStyle
import app.text.TextField
import rs.lib.mp.pixi.RenderStage

class AndroidTextField(fontManager: FontManager, text: String, style: FontStyle) : TextField(fontManager, text, style) {
  private var layout: TextLayout? = null

  constructor(fontManager: FontManager, style: FontStyle) : this(fontManager, "", style)

  init {
    if (LocaleManager.rtl) {
      layout = TextLayout(this)
    }
  }


  override fun layoutLines() {
    if (LocaleManager.rtl) {
      layout?.layout()
      return
    }
    super.layoutLines()
  }

  /**
   * Uses the render stage's shared font manager and empty text.
   */
  constructor(style: FontStyle) : this(RenderStage.instance.fontManager, style)
}
