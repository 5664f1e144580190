/*
 * Wraps each of the three named tree sprites in a Fir, passing a snow flag taken from the season,
 * and then sends lights and wind speed to every fir. The wind model's change event forwards new
 * wind speeds, and lighting is worked out again on update when everything, the weather or the
 * light has changed. Visibility turns playback on or off. Detach unsubscribes from wind before it
 * disposes the firs, so attach must run first to create the list.
 */
package app.weather.scene

import color.ColorTransforms.createColorTransform
import landscape2.LandscapePart
import landscape4.UpdateDelta
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import app.wind.WindModel
import yo.lib.gl.effect.fir.Fir

class FirForest : LandscapePart("firs") {
    private lateinit var firs: ArrayList<Fir>

    override fun onAttachShallow() {
        firs = ArrayList()
        // Snow is used only for the season id "winter"; any other season gets bare firs.
        val isSnow = context2.seasonModel.seasonId == "winter"

        for (i in treeNames.indices) {
            // Each named child must exist and be a container, or the cast throws.
            val sp = container.getChildByName(treeNames[i]) as DisplayObjectContainer
            val renderScale = context2.renderer.ticker
            val fir = Fir(sp, renderScale, isSnow, context2.sunBeam)
            firs.add(fir)
            fir.setPlay(isLandscapePlaying())
        }
        updateLights()
        // The listener is removed again in onDetach, so it does not outlive the part.
        windModel.changed.add(onWindChange)
        applyWindSpeed()
    }

    private val onWindChange: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            applyWindSpeed()
        }
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.allChanged || delta.weatherChanged || delta.lightChanged) {
            updateLights()
        }
    }

    private fun applyWindSpeed() {
        val windSpeed = windModel.windSpeed
        for (i in firs.indices) {
            firs[i].setWindSpeedMs(windSpeed)
        }
    }

    private fun updateLights() {
        // The three transforms are updated in place for the value 50 and then handed to every fir.
        context2.updateColorTransform(baseColor, 50f)
        context2.updateColorTransform(lightColor, 50f, "light")
        context2.updateColorTransform(snowColor, 50f, "snow")
        // The flag passed to each fir is whether it is dark enough for the garland lights, not a
        // colour.
        val oppositeColor = context2.lighting.isNightTime()
        for (i in firs.indices) {
            firs[i].updateLight(baseColor, snowColor, lightColor, oppositeColor)
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        for (i in firs.indices) {
            firs[i].setPlay(visible)
        }
    }

    override fun onDetach() {
        windModel.changed.remove(onWindChange)
        for (i in firs.indices) {
            firs[i].dispose()
        }
    }

    private var baseColor = createColorTransform()
    private var lightColor = createColorTransform()
    private var snowColor = createColorTransform()

    /**
     * The owning landscape must be a ValleyLandscape, or this cast throws.
     */
    private val windModel: WindModel get() = (landscape as ValleyLandscape).windModel

    companion object {
        private val treeNames = arrayOf<String>("treeSmall", "treeMedium", "treeBig")
    }
}
