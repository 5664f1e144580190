/*
 * Base for a particle layer drawn with one texture. It holds the color, intensity, density scale,
 * wind and play state, and calls the subclass's redraw whenever the intensity, the scale or the
 * diagonal actually changes. Setting an equal value does not redraw, and windSpeed and isPlay
 * never trigger one.
 */
package app.weather.precip

import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture
import kotlin.math.sqrt

abstract class ParticleSheet(val texture: MpTexture) : GlRenderable() {

    val particleColor = floatArrayOf(1f, 1f, 1f, 1f)

    var intensity: String? = "snow"
        set(value) {
            if (field != value) {
                field = value
                notifyChanged()
            }
        }

    protected var diagonal = 0
        private set

    private var sheetScale = 1f

    /** The sheet's own scale (the snow's density); the display scale stays 1. */
    override fun getScale(): Float = sheetScale

    override fun setScale(scale: Float) {
        if (sheetScale != scale) {
            sheetScale = scale
            notifyChanged()
        }
    }

    var windSpeed = 0f

    var isPlay: Boolean = false

    protected abstract fun redraw()

    protected fun notifyChanged() {
        redraw()
    }

    fun updateDiagonal(w: Int, h: Int) {
        // Diagonal of the view in whole pixels, e.g. 300×400 gives 500; redraw runs only when this
        // differs from the stored value.
        val value = sqrt((w * w + h * h).toDouble()).toInt()
        if (diagonal == value) return
        diagonal = value
        notifyChanged()
    }

    companion object
}
