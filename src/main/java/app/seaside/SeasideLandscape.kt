package app.seaside

import app.landscape.items.ItemsLayer
import landscape2.Landscape
import landscape2.LandscapeView
import rs.core.task.CompositeTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import seaside.objects.Sea

/**
 * The seaside landscape: its view and the sea (waves, yachts, cutters and vessels, seagulls, masts
 * and the beacon) on one items layer.
 */
class SeasideLandscape : Landscape() {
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

    private var treeTask: SpriteTreeDiskLoadTask? = null

    /** The landscape's own display tree (the "landscape" container with sea_mc), as MainLandscape loads its own. */
    override fun addPreloadTasks(parent: CompositeTask) {
        treeTask = SpriteTreeDiskLoadTask(getRenderer(), getDir() + "/summer", 4).also { parent.add(it) }
    }

    override fun prepareActivation() {
        treeTask?.spriteTree?.let { requireView().setContainer(it.getRoot()) }
    }
}
