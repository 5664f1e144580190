package app.landscape.items

import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/**
 * A strip of foreground plants (grass, burdocks) along the bottom of the view. The plants are the
 * textures of the atlas at [texturePath], set side by side from the left offset before the view's
 * left edge to the right offset past its right edge; they sway with the wind by up to the sway
 * angle (degrees).
 */
class GrassLayer(private val layerName: String) : LandscapePart(layerName) {
    var texturePath: String? = null
    private var plantScale = 1f
    private var swayDegrees = 0f
    private var leftOffset = 0f
    private var rightOffset = 0f
    private val plants = ArrayList<DisplayObject>()
    private var swayTime = 0f
    private val tickListener = ObjectEventListener<Any?> { swayPlants() }

    fun setParentPath(value: String?) {
        path = if (value == null) layerName else "$value/$layerName"
    }

    fun setScale4(value: Float) {
        plantScale = value
    }

    fun setSway(value: Float) {
        swayDegrees = value
    }

    fun setLeftOffset(value: Float) {
        leftOffset = value
    }

    fun setRightOffset(value: Float) {
        rightOffset = value
    }

    override fun createPreloadTask(): Task2? {
        val texturePath = texturePath ?: return null
        return TextureAtlasLoadTask(getRenderer(), texturePath, 2)
    }

    override fun onAttach() {
        val task = preloadTask as? TextureAtlasLoadTask ?: return
        if (!task.isSuccess) return
        val atlas = task.requireAtlas()
        val names = atlas.listNames("")
        if (names.isEmpty()) return
        val container = dob as? DisplayObjectContainer ?: return
        val view = getView()
        val scale = plantScale * getViewScale()
        var x = -leftOffset * getViewScale()
        val endX = view.viewWidth + rightOffset * getViewScale()
        var i = 0
        while (x < endX) {
            val plant = atlas.getSprite(names[i % names.size])
            // Each plant turns about the middle of its foot.
            plant.pivotX = plant.width / 2f
            plant.pivotY = plant.height
            plant.setScale(scale)
            plant.x = x + plant.width / 2f
            plant.y = view.viewHeight.toFloat()
            container.addChild(plant)
            plants.add(plant)
            x += plant.width
            i++
        }
        context2.engine.ticker.tickSignal.add(tickListener)
    }

    override fun onDetach() {
        context2.engine.ticker.tickSignal.remove(tickListener)
        for (plant in plants) plant.parent?.removeChild(plant)
        plants.clear()
    }

    private fun swayPlants() {
        swayTime += context2.engine.ticker.elapsedMs / 1000f
        // Full sway from a wind of 10 m/s up.
        val amplitude = swayDegrees * min(1f, abs(context2.windSpeed) / 10f) * PI.toFloat() / 180f
        for (i in plants.indices) {
            plants[i].rotation = amplitude * sin(2f * swayTime + i)
        }
    }
}
