/*
 * Moves a Moment's local time either at once or by a 350 ms eased animation, through a Property
 * bound to gmtLocalMs and setLocalTimeMs. Times at or below the zone's current local time are
 * turned into live mode rather than stored. goLive flags a pending live transition and animates
 * toward the current local time. The animator's end listener then sets the moment live, clears the
 * flag and emits onLiveTransitionStateChange again. Call dispose to stop the animator and detach
 * the listener.
 */
package yo.lib.mp.model.moment

import animation.Animation
import animation.AnimatorListenerAdapter
import animation.Easing
import animation.Property
import animation.PropertyReference
import rs.core.event.FunctionSignal
import app.time.Moment
import app.time.TimeUtils

class MomentController(val moment: Moment) {
    /**
     * Set before cancelling in dispose, so an end reported by that cancel neither changes the
     * moment nor emits.
     */
    private var isDisposing = false
    private val localTimeMsAnimator: Property
    private val localTimeMsAnimatorListener: Animation.Listener
    var onLiveTransitionStateChange = FunctionSignal()
    /**
     * True from goLive until the animation ends, or until the target proves to be less than an
     * hour away.
     */
    var isLiveTransitionPending: Boolean = false
        private set

    init {
        this.localTimeMsAnimator = Property.create(this.moment, object : PropertyReference<Moment>("localTimeMs") {
            override fun get(ob: Moment): Long {
                return ob.gmtLocalMs
            }

            override fun set(ob: Moment, en: Long) {
                ob.setLocalTimeMs(en.toLong())
            }
        }
        )
        this.localTimeMsAnimatorListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                if (this@MomentController.isDisposing) {
                    return
                }
                // The live local time of the moment's zone; anything below it counts as live.
                val liveLocalTimeMs = TimeUtils.getTimeWithOffset(this@MomentController.moment.getTimeZone())
                if (this@MomentController.isLiveTransitionPending || this@MomentController.moment.gmtLocalMs < liveLocalTimeMs) {
                    this@MomentController.moment.setLive()
                }
                this@MomentController.isLiveTransitionPending = false
                this@MomentController.onLiveTransitionStateChange.emit(null)
            }
        }
        this.localTimeMsAnimator.setInterpolator(Easing.default)
        this.localTimeMsAnimator.addListener(this.localTimeMsAnimatorListener)
    }

    fun dispose() {
        this.isDisposing = true
        this.localTimeMsAnimator.cancel()
        this.localTimeMsAnimator.removeListener(this.localTimeMsAnimatorListener)
    }

    fun goLive() {
        if (this.moment.isLive()) {
            return
        }
        this.isLiveTransitionPending = true
        // Emitted after the flag is set, so listeners see the transition start.
        this.onLiveTransitionStateChange.emit(null)
        setTargetLocalTimeMs(TimeUtils.getTimeWithOffset(this.moment.getTimeZone()))
    }

    fun setInstantLocalTimeMs(v: Long) {
        this.localTimeMsAnimator.cancel()
        // Times up to the live point are not kept; the moment becomes live instead.
        if (v <= TimeUtils.getTimeWithOffset(this.moment.getTimeZone())) {
            this.moment.setLive()
            return
        }
        this.moment.setLocalTimeMs(v.toLong())
    }

    /**
     * A live source is mirrored as live instead of copying its local time.
     */
    fun setInstantMoment(moment: Moment) {
        if (moment.isLive()) {
            this.moment.setLive()
            return
        }
        setInstantLocalTimeMs(moment.gmtLocalMs)
    }

    fun setTargetLocalTimeMs(v: Long) {
        if (this.localTimeMsAnimator.isRunning) {
            this.localTimeMsAnimator.cancel()
        }
        // Long division truncates toward zero: a 59-minute gap gives 0, and a -90-minute gap gives
        // -1.
        val hours = (v - this.moment.gmtLocalMs) / 3600000
        if (Math.abs(hours).toLong() < 1L) {
            // Under an hour no animation runs, so a pending live transition is finished here, with
            // its flag cleared and the signal emitted.
            if (!this.isLiveTransitionPending) {
                setInstantLocalTimeMs(v)
            } else {
                this.moment.setLive()
                this.isLiveTransitionPending = false
                this.onLiveTransitionStateChange.emit(null)
            }
            return
        } else if (Math.abs(hours) > 12L) {
            // Jump to 12 hours before the target so the animation never spans more than that
            val correctedHours = if (hours < 0L) {
                -12L
            } else {
                12L
            }
            // Example: a target 20 hours ahead jumps to the current time plus 8 hours, then
            // animates the last 12.
            setInstantLocalTimeMs(v - (3600000 * correctedHours))
        }
        this.localTimeMsAnimator.setTarget(v)
        // The duration is fixed: a 1-hour span and a 12-hour span both take 350 ms.
        this.localTimeMsAnimator.setDuration(350L)
        this.localTimeMsAnimator.start()
    }

    fun setTargetMoment(moment: Moment) {
        setTargetLocalTimeMs(moment.gmtLocalMs)
    }
}
