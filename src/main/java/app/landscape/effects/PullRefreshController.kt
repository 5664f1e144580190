/*
 * Drives a pull-to-refresh indicator from the vertical drag gestures of the landscape touch
 * controller. While the user drags, the distance below the touch-down point moves the switch and
 * sets its alpha and rotation. On release the offset returns to zero, and if the last pull was
 * past 60 density-independent units, a weather refresh is posted to the clock. A move is instant
 * during vertical scroll or while the switch is invisible; otherwise a 400 ms y tween runs, and a
 * per-tick listener keeps the visuals in step with it. The constructor subscribes to the gestures,
 * so dispose must be called to release them.
 */
package app.landscape.effects

import app.tween.Tween
import animator.AnimationAdapter
import app.tween.Property
import app.animation.ObjectTweens
import app.button.RsControl
import app.tablet.LandscapeHudScreen
import device.DeviceInfo
import java.util.HashMap
import kotlin.math.PI
import kotlin.math.max
import landscape2.LandscapeTouchController
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.InputEvent
import runtime.Clock
import util.Interpolation
import xd.YoGlView

open class PullRefreshController(private val screen: LandscapeHudScreen) {
    private val noOpListener = NoOpListener()
    private var refreshSwitch: RefreshSwitch? = null
    /**
     * Because these start as NaN, the first comparison in setInput and applyPosition is always
     * unequal, so the first input is always applied.
     */
    private var inputX = Float.NaN
    private var inputY = Float.NaN
    private var offset = Float.NaN
    private var appliedX = Float.NaN
    private var appliedY = Float.NaN
    private var pullDistance = Float.NaN
    private var animation: Property? = null

    /**
     * Sends the switch back to its anchor. A refresh is posted only when the last pull was
     * strictly above 60, which is the same point where updatePull shows the icon at full alpha.
     */
    private val stateListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> {
        offset = 0f
        applyPosition()
        if (pullDistance > 60f) {
            schedulePull()
        }
    }

    /**
     * The offset below the touch-down y is clamped at zero, so dragging upward never lifts the
     * switch above its anchor. For example, local y 300, down y 180 and density 2 give an offset
     * of 120 and a pullDistance of 60.
     */
    private val valueListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> {
        val e = it as InputEvent
        val downPoint = getWeatherModel().getDownPoint()
        if (downPoint == null) {
            error("Required value was null.")
        }
        val result = max(0.0f, e.getLocalY() - downPoint.data[1])
        pullDistance = result / DeviceInfo.getDensity()
        updatePull(pullDistance)
        offset = result
        applyPosition()
    }

    // Follows the switch position while the tween moves it.
    private val positionListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> {
        val circle = refreshSwitch
        if (circle == null) {
            error("Required value was null.")
        }
        if (circle.getY().isNaN()) {
            return@ObjectEventListener
        }
        // Measures how far the tweened switch still sits below inputY, so its alpha and rotation
        // fade back as it returns.
        val pulledDistance = (max(0.0f, circle.getY() - inputY)) / DeviceInfo.getDensity()
        updatePull(pulledDistance)
    }

    private val animationEndListener = object : AnimationAdapter() {
        override fun onAnimationEnd(e: Tween) {
            val view = screen.view.getStageNode().ticker.onTick
            if (view == null) {
                error("Required value was null.")
            }
            view.unsubscribe(positionListener)
        }
    }

    private fun schedulePull() {
        Clock.getInstance().post { pullWeatherUpdate() }
    }

    private fun pullWeatherUpdate() {
        // While a refresh is already loading, a new pull is dropped.
        if (this.screen.view.isLoadingWeather) {
            return
        }
        val params = HashMap<String, String>()
        params["name"] = "pull_update_weather"
        screen.view.updateWeather()
    }

    private fun getWeatherModel(): LandscapeTouchController {
        return screen.landscapeNest.controller
    }

    /**
     * Targets (inputX, inputY + offset). Nothing happens before createView has made the switch, or
     * when the target equals the last applied one.
     */
    private fun applyPosition() {
        val circle = refreshSwitch ?: return
        val targetX = inputX
        val targetY = inputY + offset

        if (appliedX == targetX && appliedY == targetY) {
            return
        }
        appliedX = targetX
        appliedY = targetY

        // During vertical scroll, or while the switch is fully transparent, it jumps straight to
        // the target without a tween.
        if (getWeatherModel().isVerticalScroll() || circle.getAlpha() == 0.0f) {
            circle.setX(appliedX)
            circle.setY(appliedY)
            return
        }

        // The tween is built once and reused. A running tween is cancelled and restarted toward
        // the new y, and only y is animated on this path.
        var animation = this.animation
        if (animation == null) {
            animation = ObjectTweens.yTween(circle)
            animation.setDuration(400L)
            this.animation = animation
            animation.addListener(animationEndListener)
        }
        animation.setTargetValue(targetY)
        if (animation.isRunning()) {
            animation.cancel()
        }
        animation.start()
        val view = screen.view.getStageNode().ticker.onTick
        if (view == null) {
            error("Required value was null.")
        }
        // The tick subscription lets positionListener update the visuals each frame until
        // animationEndListener removes it.
        view.addListenerNow(positionListener)
    }

    fun dispose() {
        val gestures = getWeatherModel()

        gestures.horizontalDragStart.unsubscribe(noOpListener)
        gestures.verticalDrag.unsubscribe(valueListener)
        gestures.verticalDragEnd.unsubscribe(stateListener)

        val animCurrent = this.animation
        if (animCurrent != null) {
            // The tween's listeners are removed before the cancel, so the tick subscription is
            // cleared here directly rather than through animationEndListener.
            animCurrent.removeListeners()
            animCurrent.cancel()
            this.animation = null

            val tween = this.screen.view.getStageNode().ticker.onTick
            if (tween == null) {
                error("Required value was null.")
            }
            if (tween.containsListener(positionListener)) {
                tween.unsubscribe(positionListener)
            }
        }
    }


    /**
     * This block must stay below the listener properties. Kotlin runs initializers in textual
     * order, so an earlier init would subscribe listeners that are still null.
     */
    init {
        val gestures = getWeatherModel()
        gestures.horizontalDragStart.addListenerNow(noOpListener)
        gestures.verticalDrag.addListenerNow(valueListener)
        gestures.verticalDragEnd.addListenerNow(stateListener)
    }

    /**
     * Alpha rises across 5 to 60 units. The icon stays at no more than 0.7 of the theme alpha
     * until the pull exceeds 60, then shows at full. Rotation is pullDistance × π / 60 radians, so
     * 30 units gives a quarter turn and 60 a half turn.
     */
    protected fun updatePull(pullDistance: Float) {
        val rotationMax = 60f
        val progress = Interpolation.mapRange(pullDistance, 5.0f, rotationMax, 0.0f, 1.0f)
        val rs = refreshSwitch ?: return
        rs.setAlpha(progress)
        val iconProgress = Interpolation.mapRange(pullDistance, 5.0f, rotationMax, 0.0f, 0.7f)
        val outerRotationProgress = if (pullDistance > rotationMax) 1.0f else iconProgress
        rs.icon.setAlpha(outerRotationProgress * rs.requireStage().uiManager.getFloatProperty("alpha"))
        rs.setRotation(((pullDistance * PI) / rotationMax).toFloat())
    }


    /**
     * Creates and initializes the switch on the first call and returns the same instance
     * afterwards; until then, positioning and pull updates do nothing.
     */
    fun createView(): RsControl {
        var circle = refreshSwitch
        if (circle == null) {
            circle = RefreshSwitch()
            this.refreshSwitch = circle
            circle.initialize()
        }
        return circle
    }

    /**
     * Sets the anchor point for the switch; only a changed pair triggers repositioning.
     */
    fun setInput(x: Float, y: Float) {
        if (inputX != x || inputY != y) {
            inputX = x
            inputY = y
            applyPosition()
        }
    }

    companion object {}
}

/**
 * A weather load runs while the view's location holds an unfinished load group.
 */
private val YoGlView.isLoadingWeather: Boolean
    get() = clientData.location.weather.loadGroup?.isRunning() == true

/**
 * The pull's update: a manual refresh of the view's location weather past the caches.
 */
private fun YoGlView.updateWeather() = clientData.location.weather.refresh(true, 0L, true)
