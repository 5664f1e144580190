package app.tablet

import rs.lib.mp.ui.SkinnedContainer as Widget

/**
 * A widget that has no parent style and reports "TopBar" as its style name.
 */
class TopBarWidget : Widget(null) {
    private var barName = "TopBar"

    override fun getStyleName(): String = barName

    companion object
}
