package app.landscape.items

import landscape2.Landscape
import landscape2.LandscapePart

/**
 * The root layer of a landscape's items. It has no display object of its own, so the parts added
 * to it find their display objects by path in the container of the part it is added to (the
 * view's landscape container). The landscapes set it up with themselves and the layer's level
 * among the view's parts, under the names setup, setTickCount and attach.
 */
open class ItemsLayer : LandscapePart() {
    var level = 0
        private set

    fun setup(landscape: Landscape, level: Int) {
        setLandscape(landscape)
        this.level = level
    }

    fun setTickCount(landscape: Landscape, level: Int) = setup(landscape, level)

    fun attach(landscape: Landscape, level: Int) = setup(landscape, level)
}
