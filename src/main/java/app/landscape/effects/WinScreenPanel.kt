/*
 * Adds two conditions to the base panel's visibility, no open modals and a screen model mode other
 * than 2, and updates the landscape panel on each visibility change.
 */
package app.landscape.effects

import xd.ScreenModel
import app.tablet.LandscapeHudScreen

class WinScreenPanel(
    private val winScreen: LandscapeHudScreen,
) : BaseScreenPanel(winScreen) {
    private val winLandscape: ScreenModel get() = winScreen.screenModel

    override fun updateVisibility() {
        super.updateVisibility()

        val v = super.isVisible &&
                winScreen.modalCount == 0 &&
                (winLandscape.mode != 2)

        isVisible = v
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(b) {
            // Unchanged values return early, so landscapePanel.update runs only on a real change.
            if (super.isVisible == b) return
            super.isVisible = b
            landscapePanel.update()
        }

    companion object
}
