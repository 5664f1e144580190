/*
 * Runs the village's nine palms against a WindModel. Attaching gives the model the scene context
 * and subscribes to its changes. It also wraps palm1_mc to palm9_mc in SwayingPalm objects and
 * tints them. Each wind change then pushes a force into every palm's WindItem and the scene wind
 * speed into its LeafSway. Light changes re-tint the palms. Visibility switches physics, leaf sway
 * and the model together. Detaching unhooks the model and disposes every palm.
 */
package app.scene.village

import kotlin.math.abs
import kotlin.math.pow
import landscape2.LandscapePart
import landscape4.UpdateDelta
import app.time2.NameHashes.NameHasher
import physics.WindItem
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RenderStage
import app.wind.WindModel

class Village : LandscapePart() {
    private val windModel = WindModel()
    private var palms = emptyArray<SwayingPalm>()


    private val windListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            refreshPalms()
        }
    }

    private fun refreshPalms() {
        updatePalmSway()
    }


    private fun layoutPalms() {
        // The context fills one color transform with 200f, and that single transform is applied
        // recursively to all nine palms.
        val colorTransform = RenderStage.getInstance().requestColorTransform()
        context2.fillColorTransform(colorTransform, 200f)
        val container = this.container

        for (i in 0 until 9) {
            val item = container.getChildByName("palm${i + 1}_mc")
            DisplayUtil.setColorTransformRecursive(item, colorTransform)
        }
    }

    /**
     * Force is a random factor in [1.5, 1.7) times |windSpeed|^1.2, signed like the wind. For
     * example, windSpeed -10 gives 10^1.2 ≈ 15.85 and a force between about -23.8 and -26.9. A NaN
     * speed sets no force.
     */
    private fun applyWind(item: WindItem) {
        val windSpeed = windModel.windSpeed
        if (windSpeed.isNaN()) return
        val accel = (RandomSource.instance.nextFloat() * 0.2f + 1.5f) * (abs(windSpeed).toDouble()).pow(1.2)
        item.setForce((if(windSpeed < 0) -accel else accel).toFloat())
    }

    /**
     * Physics use the model's windSpeed, while leaf sway is fed context2.getWindSpeed().
     */
    private fun updatePalmSway() {
        palms.forEach {
            it.let { palm ->
                applyWind(palm.physics)
                palm.leafSway.setWind(context2.getWindSpeed())
            }
        }
    }

    override fun onAttachShallow() {
        windModel.setContext(context2)
        windModel.changed.add(windListener)
        windModel.setEnabled(this.isLandscapePlaying())
        var his = ArrayList<SwayingPalm>()
        for (i in 0 until 9) {
            val palmName = "palm${i + 1}_mc"
            val container = this.container
            // The cast throws if a palm child is missing or is not a container.
            val palmContainer = container.
                                        getChildren().
                                        firstOrNull{ it.nameHash == NameHasher.hash(palmName) } as DisplayObjectContainer
            val palm = SwayingPalm(palmContainer)
            palm.leafSway.setRunning(this.isLandscapePlaying())
            his.add(palm)
        }
        palms = his.toTypedArray()
        layoutPalms()

    }

    override fun onDetach() {
        windModel.setContext(null)
        windModel.changed.remove(windListener)
        for (palm in palms) {
            // update() disposes each palm's WindItem and LeafSway. The array is then emptied and
            // rebuilt on the next attach.
            palm.update()
        }
        palms = emptyArray()
    }

    override fun onDispose() {
        windModel.dispose()
    }

    override fun onUpdate(updateDelta: UpdateDelta) {
        if (updateDelta.allChanged || updateDelta.lightChanged) {
            layoutPalms()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        for (palm in palms) {
            palm.physics.setRunning(visible)
            palm.leafSway.setRunning(visible)
        }
        windModel.setEnabled(visible)
    }

    companion object
}
