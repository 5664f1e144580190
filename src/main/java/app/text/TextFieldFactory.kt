/*
 * Builds text fields as SimpleTextField instances, with a supplied font manager or through the
 * constructor that takes only a style.
 */
package app.text

import app.ui.SimpleTextField

object TextFieldFactory {
    @JvmField
    val instance: TextFieldFactory = this

    fun createTextField(fontManager: FontManager, fontStyle: FontStyle): TextField {
        return SimpleTextField(fontManager, fontStyle)
    }

    fun createTextFieldWithDefaultManager(fontStyle: FontStyle): TextField {
        return SimpleTextField(fontStyle)
    }
}
