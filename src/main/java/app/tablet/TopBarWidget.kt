/*
 * Skinned container whose style name is always "TopBar".
 */
package app.tablet

import rs.lib.mp.ui.SkinnedContainer
class TopBarWidget : SkinnedContainer(null) {
    private var barName = "TopBar"

    override fun getStyleName(): String = barName

    companion object
}
