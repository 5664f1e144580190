/*
 * Turns the landscape context's weather into a moving wind speed. Weather or full updates from the
 * context's change events feed updateWind, which sets a WindInterpolator's base, range and curve.
 * Each interpolator change is re-emitted on changed, and windSpeed reads the interpolator's
 * current value. A context must be cleared with null before another can be set.
 */
package app.wind

import app.wind.WindInterpolator.AcceleratingWindCurve
import kotlin.math.abs
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.severe
import landscape4.LandscapeContext
import landscape4.UpdateDelta
class WindModel {

    private var context: LandscapeContext? = null

    @JvmField
    var changed = FunctionSignal()

    private var generator: WindInterpolator = WindInterpolator()

    init {
        // 5 ticks per second, so the timer delay is 200 ms at a time scale of 1.
        generator.setFrequency(5.0f)
        generator.changed.connectFunction(this::onWindGeneratorChange)
    }

    val windSpeed: Float
        get() = generator.value

    private fun onLandscapeContextChange(delta: DeltaEvent?) {
        delta as DeltaEvent
        if (context == null) {
            return
        }
        val d = delta.delta as UpdateDelta
        if (d.weatherChanged || d.allChanged) {
            updateWind()
        }
    }

    private fun onWindGeneratorChange(o: Any?) {
        changed.emit(null)
    }

    private fun updateWind() {
        // NaN speeds and gusts count as 0.
        val context = context ?: return

        var v: Float = context.windSpeed()
        if (v.isNaN()) v = 0f

        val info = context.weather.wind.gusts
        var v2 = info.value
        if (v2.isNaN()) v2 = 0f

        val av = abs(v)
        val av2 = abs(v2)
        var dif: Float
        // With v = 2 and gusts of 6, av2 exceeds av, giving (6 + 2) / 2 = 4; the range
        // then spans 0.8 either side of the base.
        dif = if (av2 > av) {
            (av2 + av) / 2f
        } else {
            av
        }
        val range = dif * 0.2f
        // frequency is 0, so the curve's linear term is 0 and the curve reduces to amplitude * t²
        // / 2; with v = 2 the value has moved 0.25 after 0.5 s.
        val frequency = 0f
        val amplitude = abs(v / 1)
        dif = amplitude * frequency

        val curve = AcceleratingWindCurve(dif, amplitude)
        generator.setRange(range)
        generator.curve = curve
        // setBaseValue resets the leg, so the new curve and range apply from the next tick,
        // starting at v.
        generator.setBaseValue(v)
    }

    fun dispose() {
        generator.changed.disconnectFunction(this::onWindGeneratorChange)
        generator.dispose()

        val context = context
        if (context != null) {
            context.changeEvents.disconnectFunction(this::onLandscapeContextChange)
            this.context = null
        }
    }

    fun setContext(context: LandscapeContext?) {
        // Any non-null context while one is already set is refused and logged, even the same one;
        // setting null while none is set returns with no change.
        if (this.context != null && context != null) {
            severe("DynamicWindModel, context is already set")
            return
        }
        if (this.context == context) {
            return
        }
        this.context?.changeEvents?.disconnectFunction(this::onLandscapeContextChange)
        this.context = context
        this.context?.changeEvents?.connectFunction(this::onLandscapeContextChange)
        if (context == null) {
            return
        }
        updateWind()
    }

    fun setEnabled(value: Boolean) {
        generator.setEnabled(value)
    }

    /** The wind moves (its generator runs) while enabled. */
    var isEnabled: Boolean
        get() = generator.isEnabled()
        /**
         * Renamed on the JVM so that the property setter does not clash with the
         * setEnabled(Boolean) method.
         */
        @JvmName("setEnabledValue") set(value) = setEnabled(value)
}
