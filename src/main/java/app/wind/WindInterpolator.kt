/*
 * Produces a wandering wind value. A DelayTimer calls interpolationTick, which moves value from a
 * start point toward a random target drawn around baseValue. The movement follows curve's
 * displacement over the seconds since the leg began, and each move emits changed. A leg that
 * overshoots snaps to its target and starts the next leg from there. The base, range and frequency
 * setters reset the start, so the next tick begins a fresh leg from baseValue; setEnabled starts
 * and stops the timer.
 */
package app.wind

import runtime.Clock
import debug.DebugFlags
import app.analytics.Logger
import kotlin.math.abs
import kotlin.random.Random
import rs.core.event.FunctionSignal
import app.time.DelayTimer

class WindInterpolator {
    @JvmField
    var changed : FunctionSignal =  FunctionSignal()

    var value = 0f
        private set

    var curve: WindCurve = AcceleratingWindCurve(1f, 5f)

    private var stepping = false

    private var upperRange = 0f

    private var lowerRange = 0f

    private var startTime: Long = 0

    private var targetValue = 0f

    private var baseValue = 0f

    private var enabled = false

    private var step = 0.05f
    /**
     * NaN means no leg is in progress; the next tick seeds a new leg from baseValue without moving
     * the value.
     */
    private var startValue = Float.NaN
    private var frequency = 25f

    private val timer: DelayTimer

    private val maxValue get() = baseValue + upperRange

    private val minValue get() = baseValue - lowerRange

    init {
        setRange(2f)
        // 40 ms matches the default frequency of 25 ticks per second (1000 / 25); setFrequency
        // recomputes the delay.
        timer = DelayTimer((DebugFlags.timeScale * 40).toLong())
        timer.tickEvent.connectFunction(this::interpolationTick)
    }

    private fun oscillate() {
        // Keeps the value within ±10. For example, at 9.98 with step 0.05 the next value would be
        // 10.03, which exceeds 10, so step becomes -0.05 and value goes to 9.93.
        if (abs(this.value + this.step) > 10) {
            this.step = -this.step
        }
        this.value += this.step
        fireChanged()
    }

    private fun fireChanged() {
        changed.emit(null)
    }

    private fun interpolationTick(t: DelayTimer) {
        if (stepping) {
            oscillate()
            return
        }

        if (startValue.isNaN()) {
            startInterpolation(baseValue)
            return
        }

        val dt = (Clock.now() - startTime).toFloat() / 1000
        var v = curve.evaluate(dt)
        if (targetValue - startValue < 0) {
            v = -v
        }
        value = v + startValue

        // Overshoot check. For example, curve (1, 5) at 0.4 s gives 0.4 + 0.4 = 0.8; from start 10
        // toward target 9.5 the distance is only 0.5, so value snaps to 9.5 and a new leg starts.
        if (abs(v) > abs(targetValue - startValue)) {
            value = targetValue
            fireChanged()
            startInterpolation(value)
        } else {
            fireChanged()
        }
    }

    private fun resetStartValue() {
        startValue = Float.NaN
    }

    private fun setUpperRange(value: Float) {
        if (upperRange == value) {
            return
        }
        upperRange = value
        resetStartValue()
    }

    private fun setLowerRange(value: Float) {
        if (lowerRange == value) {
            return
        }
        lowerRange = value
        resetStartValue()
    }

    private fun startInterpolation(value: Float) {
        startValue = value
        startTime = Clock.now()
        // Uniform in [baseValue - lowerRange, baseValue + upperRange]; with base 10 and range 2,
        // the target falls between 8 and 12.
        targetValue = minValue + Random.nextFloat() * (maxValue - minValue)
    }

    private fun updateTimerInterval() {
        // The delay is 1000 / frequency ms scaled by timeScale; for example, a frequency of 5
        // gives 200 ms.
        timer.setDelay(0f.coerceAtLeast(1000 / frequency * DebugFlags.timeScale).toLong())
    }

    private fun updateTimerState() {
        val value = enabled
        if (timer.isRunning() == value) {
            return
        }
        if (value) {
            timer.start()
        } else timer.stop()
        // Disabling also drops the current leg, so re-enabling starts over from baseValue.
        if (!value) {
            resetStartValue()
        }
    }

    fun dispose() {
        timer.tickEvent.disconnectFunction(this::interpolationTick)
        timer.stop()
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setBaseValue(v: Float) {
        if (v.isNaN()) {
            Logger.logException(IllegalStateException("v is NaN"))
            return
        }
        if (baseValue == v) {
            return
        }
        baseValue = v
        // value jumps to the new base at once, but changed is not emitted until the next tick
        // moves it.
        value = v
        resetStartValue()
    }

    fun setFrequency(value: Float) {
        if (frequency == value) {
            return
        }
        frequency = value
        updateTimerInterval()
        resetStartValue()
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) {
            return
        }
        enabled = value
        updateTimerState()
    }

    fun setRange(value: Float) {
        if (upperRange == value && lowerRange == value) {
            return
        }
        setUpperRange(value)
        setLowerRange(value)
        resetStartValue()
    }

    abstract class WindCurve(val linear: Float, val quadratic: Float) {
        abstract fun evaluate(t: Float): Float
    }

    class AcceleratingWindCurve(linear: Float, quadratic: Float) : WindCurve(linear, quadratic) {
        override fun evaluate(t: Float): Float {
            // Constant-acceleration displacement: linear is the initial rate and quadratic is the
            // acceleration.
            return linear * t + quadratic * t * t / 2
        }
    }
}
