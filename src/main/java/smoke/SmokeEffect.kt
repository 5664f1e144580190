/*
 * Rotates a movie clip to follow an oscillating value from a WindInterpolator, and plays that clip
 * backwards through a MovieClipPlayer whose frame rate rises with wind speed. setWindSpeed sets
 * the interpolator's base value, range and curve. Every change the interpolator signals runs
 * updateRotation, which sets the rotation, the frame rate and the paused state.
 */
package smoke

import app.wind.WindInterpolator
import debug.DebugFlags
import util.Interpolation.interpolate
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import app.time2.NameHashes.NameHasher
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min

class SmokeEffect(container: DisplayObjectContainer, sockMc: MovieClip) {
    private val sockClip: MovieClip
    private val sockPhysics: WindInterpolator
    private var windSpeed = 0.0f
    private val smokeEmitter: MovieClipPlayer

    /**
     * Each interpolator change re-runs updateRotation, so the rotation follows the physics without
     * polling.
     */
    private val frameListener = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateRotation()
        }
    }

    init {
        sockClip = sockMc
        sockPhysics = WindInterpolator()
        sockPhysics.setFrequency(25f)
        sockPhysics.changed.addListenerNow(frameListener)

        val hash = NameHasher.hash("sock_mc")
        // The new clip is added at the found child's index, so it keeps the same draw depth. With
        // no child hashed as "sock_mc", the container is left unchanged.
        val smokeClip = container.getChildren().firstOrNull { e -> e.nameHash == hash  }
        if (smokeClip != null) {
            val index = container.getChildren().indexOf(smokeClip)
            container.removeChild(smokeClip)
            container.addChildAt(sockMc, index)
            sockMc.setName("sock_mc")
        }
        sockClip.stop()

        smokeEmitter = MovieClipPlayer(sockMc)
        val emitter = smokeEmitter
        emitter.setReverse(true)
        emitter.setFrameRate((20f / DebugFlags.SCALE_FACTOR).toInt())

        updateSmokeParams()
        updateRotation()
        updateEmitterState()
    }

    fun dispose() {
        // The listener is removed before the interpolator is disposed, so updateRotation can no
        // longer be reached through it.
        sockPhysics.changed.unsubscribe(frameListener)
        sockPhysics.dispose()
        smokeEmitter.dispose()
    }

    fun setEnabled(enabled: Boolean) {
        sockPhysics.setEnabled(enabled)
        updateEmitterState()
    }

    fun setWindSpeed(windSpeed: Float) {
        // NaN is logged and ignored. An unchanged value returns early, so parameters are
        // recomputed only when the speed actually changes.
        if (windSpeed.isNaN()) {
            severe("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        if (this.windSpeed == windSpeed) return
        this.windSpeed = windSpeed
        updateSmokeParams()
        updateRotation()
    }

    private fun updateRotation() {
        val sockAngle = sockPhysics.value
        // The value is squared, multiplied by 1.7 and capped at 90, then its sign is restored and
        // the result is subtracted from 90. Value 5 gives 42.5, so 47.5 degrees; value -5 gives
        // 132.5; value 10 hits the cap and gives 0.
        var sockAngleAbs = min(90.0f, sockAngle * sockAngle *1.7f)

        if (sockAngle < 0) sockAngleAbs = -sockAngleAbs
        sockAngleAbs = 90.0f - sockAngleAbs

        sockClip.setRotation((PI * sockAngleAbs / 180.0).toFloat())

        val fps = interpolate(abs(windSpeed), 2f, 12f, 0f, 100f).toInt()
        // A zero result keeps the previous frame rate instead of setting 0.
        if (fps != 0) smokeEmitter.setFrameRate((fps / DebugFlags.SCALE_FACTOR).toInt())

        updateEmitterState()
    }

    private fun updateSmokeParams() {
        val physicsModel = sockPhysics

        // The signed speed becomes the base value, while range and curve use its magnitude. Speed
        // -10 gives range 2 and strength 1.5, so the curve is built from 0.375 and 1.5.
        val windSpeedCopy = abs(windSpeed)
        physicsModel.setBaseValue(windSpeed)
        physicsModel.setRange(windSpeedCopy / 5f)
        val curveStrength = abs((5 + windSpeedCopy) / 10)
        physicsModel.curve = WindInterpolator.AcceleratingWindCurve(curveStrength / 4, curveStrength)
    }

    private fun updateEmitterState() {
        val tick = sockPhysics.isEnabled()
        smokeEmitter.setPaused(tick)
    }

}
