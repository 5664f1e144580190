package app.seaside

import app.landscape.items.ItemsLayer
import landscape2.Landscape
import landscape2.LandscapeView
import seaside.objects.Sea

/**
 * The seaside landscape: its view and the sea (waves, yachts, cutters and vessels, seagulls, masts
 * and the beacon) on one items layer.
 */
class SeasideLandscape : Landscape() {
    init { hasOwnTree = true }

    lateinit var sea: Sea
        private set

    override fun doInit() {
        val view = LandscapeView(this)
        setView(view)
        val layer = ItemsLayer().apply {
            setup(this@SeasideLandscape, 2)
        }
        view.landscapeContainer.addChild2(layer)
        sea = Sea()
        layer.addChild2(sea)
    }
}
