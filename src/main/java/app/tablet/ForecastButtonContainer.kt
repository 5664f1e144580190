/*
 * Shows one non-interactive button labelled with the localized "Weather forecast" string. The
 * button uses the stage's default font, and both are set once the container is added to a stage.
 */
package app.tablet

import app.button.RsButton
import app.locale.LocaleManager
import rs.lib.mp.ui.SkinnedContainer
class ForecastButtonContainer : SkinnedContainer(buildButton()) {
    companion object {
        private fun buildButton(): RsButton {
            return RsButton()
        }
    }

    override fun doAdded() {
        val fontStyle = requireStage().manager.fontManager.getDefaultFontStyle()
        val button = content as RsButton
        button.fontStyle = fontStyle
        button.ensureLabel().text = LocaleManager.getString("Weather forecast")
        button.interactive = false
        button.refresh()
    }
}
