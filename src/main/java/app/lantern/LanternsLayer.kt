package app.lantern

import app.ocean.EggView
import app.time2.NameHashes
import app.wind.WindModel
import landscape2.LandscapePart
import landscape4.UpdateDelta
import physics.WindItem
import random.RandomSource
import rs.core.event.ObjectEventListener
import yo.lib.mp.model.landscape.pelsaLix.Egg
import kotlin.math.abs
import kotlin.math.pow

/**
 * The street lanterns "lantern[first]".."lantern[last]" at depth [z]: each is lit while the lights
 * are on and swings in the scene's wind; a lantern may carry a hunt egg.
 */
class LanternsLayer(private val first: Int, last: Int, z: Float, private val windModel: WindModel) : LandscapePart() {
    private val lanterns = (first..last).map { StreetLantern("lantern$it", z) }

    private val windListener = ObjectEventListener<Any?> { applyWind() }

    init {
        pseudoZ = z
        for (lantern in lanterns) {
            addChild2(lantern)
        }
    }

    fun getLantern(index: Int): StreetLantern = lanterns[index - first]

    override fun onAttachShallow() {
        windModel.changed.add(windListener)
        applyWind()
    }

    override fun onDetach() {
        windModel.changed.remove(windListener)
    }

    /**
     * The push on each lantern is a random 1.5 to 1.7 times |wind|^1.2 with the wind's sign, as
     * the village palms take it; a NaN wind leaves the last push in place.
     */
    private fun applyWind() {
        val windSpeed = windModel.windSpeed
        if (windSpeed.isNaN()) return
        for (lantern in lanterns) {
            val force = (RandomSource.instance.nextFloat() * 0.2f + 1.5f) * abs(windSpeed).toDouble().pow(1.2).toFloat()
            lantern.setWindForce(if (windSpeed < 0) -force else force)
        }
    }
}

/**
 * One street lantern: its "body_mc" takes the ground tone, its "light_mc" shows while the lights
 * are on; it turns about its pivot as a damped spring pushed by the wind. An [egg] set before
 * attach hangs at the lantern's pivot.
 */
class StreetLantern(path: String, z: Float) : LandscapePart(path) {
    var egg: Egg? = null
    private var swing: WindItem? = null
    private var eggView: EggView? = null
    private var windForce = 0f

    init {
        pseudoZ = z
    }

    fun setWindForce(value: Float) {
        windForce = value
        swing?.setForce(value)
    }

    override fun onAttachShallow() {
        val swing = WindItem(container)
        swing.setName(path)
        swing.setDamping(0.9f)
        swing.setForce(windForce)
        swing.setRunning(isLandscapePlaying())
        this.swing = swing

        val egg = egg
        if (egg != null && eggView == null) {
            val eggView = EggView(egg, view)
            eggView.setScale(viewScale * 0.6f)
            container.addChild(eggView)
            this.eggView = eggView
        }
        updateLight()
    }

    override fun onDetach() {
        swing?.dispose()
        swing = null
        eggView?.let {
            container.removeChild(it)
            it.dispose()
        }
        eggView = null
    }

    override fun onPlay(isPlay: Boolean) {
        swing?.setRunning(isPlay)
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    private fun updateLight() {
        val isOn = context2.lightModel.isLightOn()
        val body = container.children.firstOrNull { it.nameHash == NameHashes.of("body_mc") }
        val light = container.children.firstOrNull { it.nameHash == NameHashes.of("light_mc") }
        if (body != null) {
            applyGroundColor(body, pseudoZ)
        }
        if (light != null) {
            light.setVisible(isOn)
            if (isOn) {
                applyColorTransform3(light, pseudoZ, "light")
            }
        }
    }
}
