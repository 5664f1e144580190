/*
 * Debug slider that edits the weather's visibility distance between 50 and 10000, starting from
 * the landscape weather's value. Each value change rewrites the debug weather's visibility data,
 * with the maximum meaning visibility is cleared. Its visibility follows
 * DebugOptions.isVisibilityVisible, and each time it is made visible the debug visibility value is
 * reset.
 */
package app.landscape.effects

import app.locale.LocaleManager
import app.tablet.LandscapeHudScreen
import math.MathUtils
import rs.core.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class VisibilitySlider(private val screen: LandscapeHudScreen) : Slider() {
    init {
        this.name = "visibilitySlider"
    }

    /**
     * Runs on every options change and reapplies the debug flag, so while the flag stays true,
     * each options change also resets the debug visibility through setVisible.
     */
    private val visibilityListener = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            threadController.remove {
                setVisible(DebugOptions.isVisibilityVisible)
            }
        }
    }

    /**
     * The data is reset before writing, so an earlier cleared flag or value does not carry over.
     * For example, 10000 marks visibility as cleared, while 2500 is stored as the value; commit,
     * markPending and notifyIfChanged then publish the change.
     */
    private val temperatureListener = object : ObjectEventListener<Any> {
        override fun onEvent(p0: Any) {
            val value = this@VisibilitySlider.value
            val debug = YoModel.debugWeather
            debug.visibilityData.reset()
            if (value == 10000f) {
                debug.visibilityData.cleared = true
            } else {
                debug.visibilityData.valueHolder.setValue(value)
            }
            debug.visibilityData.commit()
            debug.markPending()
            debug.notifyIfChanged()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val scale = requireStage().validator.densityScale
        // The height follows the screen density: a density scale of 2 gives 20.
        height = 10 * scale
        minValue = 50F
        maxValue = 10000F
        // The starting value is the landscape weather's visibility; unlimited (50000) shows as the
        // maximum, 10000, which marks visibility as cleared.
        value = screen.landscapeNest.context.weather.visibilityData.effectiveDistance
        valueChanged.add(temperatureListener)
        formatter = object : ValueFormatter() {
            override fun format(v: Float): String {
                // Values are floored for display, so 2499.7 is shown as "2499".
                return "" + MathUtils.floorFloatToInt(v)
            }
        }
        prefix = LocaleManager.getString("Visibility") + " "
        YoModel.options.changeEvent.add(visibilityListener)
        // If the flag is true, this call also resets the debug visibility through the override
        // below.
        setVisible(DebugOptions.isVisibilityVisible)
    }

    override fun doStageRemoved() {
        YoModel.options.changeEvent.remove(visibilityListener)
        super.doStageRemoved()
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    /**
     * Hiding changes nothing else; showing resets the debug visibility data and publishes the
     * change.
     */
    override fun setVisible(v: Boolean) {
        super.setVisible(v)
        if (!v) return
        // when shown, the debug visibility value is reset
        val debug = YoModel.debugWeather
        debug.visibilityData.reset()
        debug.markPending()
        debug.notifyIfChanged()
    }
}
