/*
 * Sky part with two cloud layers that are built lazily from the same sky and atlas on first
 * access. On stage add both are inserted at index 0, on validation each takes this part's size,
 * and each time the part comes back on stage the cumulus layer's controller is asked to play.
 */
package app.sky.clouds

import app.clouds.CumulusBox
import landscape.sky.Sky
import landscape.sky.SkyPart
import rs.lib.mp.pixi.TextureAtlas

class DoubleCloudLayer(sky: Sky, atlas: TextureAtlas) : SkyPart(sky) {
    val firstLayer: CumulusBox by lazy { createFirstLayer(sky, atlas) }
    val secondLayer: CloudSpriteLayer by lazy { createSecondLayer(sky, atlas) }

    private var overlay: SkyPart? = null

    override fun doStageAdded() {
        super.doStageAdded()
        // Both inserts use index 0, so secondLayer ends at index 0 and firstLayer is pushed to
        // index 1.
        addChildAt(firstLayer, 0)
        addChildAt(secondLayer, 0)
    }

    override fun onOnStageChanged(isOnStage: Boolean) {
        // Leaving the stage does nothing; only arrival restarts the animation.
        if (!isOnStage) return

        restartAnimation()
    }

    /**
     * Asks the cumulus layer's controller to play its animation again.
     */
    private fun restartAnimation() {
        firstLayer.getController()?.requestPlay()
    }

    override fun onValidate() {
        firstLayer.setSize(width, height)
        secondLayer.setSize(width, height)
        overlay?.setSize(width, height)
    }

    companion object {
        private fun createFirstLayer(sky: Sky, atlas: TextureAtlas): CumulusBox = CumulusBox(sky, atlas)

        private fun createSecondLayer(sky: Sky, atlas: TextureAtlas): CloudSpriteLayer = CloudSpriteLayer(sky, atlas)
    }
}
