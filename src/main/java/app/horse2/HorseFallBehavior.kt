/*
 * Plays a horse's jump and fall: after an optional turn and head flip, a 33 ms DelayTimer moves
 * the horse vertically under simple gravity until it passes groundY, and then the behavior
 * finishes. The physics tick and requestFall only set pending flags, and applyPendingChanges acts
 * on them at the horse's next control point. fallActive records which of the two animation
 * sequences is current. setGroundY and setFlipType must be called before they are read, by the
 * tick and by doStart.
 */
package app.horse2

import runtime.Clock
import app.horse.HorseActor
import rs.core.event.ObjectEventListener
import script.Script
import script.SequenceScript
import app.time.DelayTimer

class HorseFallBehavior(horse: HorseActor) : HorseScript(horse) {


    private val onFinishListener: Script.Listener = Script.Listener { s ->
        startFall()
    }
    private val stateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyPendingChanges()
        }
    }
    private var pendingStop = false
    private var pendingStart = false
    private var started = false
    private var groundY = 0f
    private var flipType = 0
    private var lastTime: Long = 0
    private var fallActive = false
    /**
     * Negative values move the horse up, because y grows toward groundY, so the starting -2 gives
     * a short rise before the fall.
     */
    private var velocityY = -2f
    private val fallTickListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            val currentTime: Long = Clock.now()
            val deltaSec = (currentTime - lastTime) / 1000f
            lastTime = currentTime
            // Example for a first 33 ms tick: velocity becomes -2 + 0.98 × 0.033 ≈ -1.968 and the
            // move is -1.968 × 0.033 × 20 ≈ -1.30, so the horse still rises. Velocity turns
            // positive after about 2 s.
            velocityY += 9.8f * deltaSec * 0.1f
            val deltaY = velocityY * deltaSec * 20f

            horse.setWorldY(horse.getWorldY() + deltaY)
            // Only the flag is set here; the stop animation starts at the next control point.
            if (deltaY > 0f && fallActive) {
                pendingStop = true
            }
            if (horse.getWorldY() > groundY) {
                horse.setWorldY(groundY)
                finish()
            }
        }
    }
    private val fallStopListener: Script.Listener = HorseFallStopListener(horse)
    private var fallTicker: DelayTimer = DelayTimer(33L)

    private fun applyPendingChanges() {
        if (pendingStop) {
            pendingStop = false
            playStopAnimation()
        }
        if (pendingStart) {
            pendingStart = false
            playStartAnimation()
        }
    }

    private fun startFall() {
        val ticker = fallTicker
        ticker.tickEvent.addListenerNow(fallTickListener)
        startTicker()
        lastTime = Clock.now()
        horse.onControlPoint.addListenerNow(stateListener)
        started = true
        playStartAnimation()
    }

    private fun playStartAnimation() {
        if (fallActive) {
            return
        }
        val script = SequenceScript()
        script.addScript(MoveScript(horse))
        val stopAnimationAction = HorseStopAnimation(horse)
        stopAnimationAction.setDuration(100)
        stopAnimationAction.setRepeatCount(-1)
        script.addScript(stopAnimationAction)
        fallActive = true
        runSubScript(script)
    }

    private fun playStopAnimation() {
        if (!fallActive) {
            return
        }
        val script = SequenceScript()
        val stopAnimationAction: Script = horse.createStopAnimation()
        stopAnimationAction.onFinishCallback = fallStopListener
        script.addScript(stopAnimationAction)
        script.addScript(HorseLandAction(horse))
        fallActive = false
        runSubScript(script)
    }

    fun setGroundY(value: Float) {
        groundY = value
    }

    fun setFlipType(value: Int) {
        flipType = value
    }

    private fun startTicker() {
        fallTicker.running = isPlay()
    }

    fun requestFall() {
        // Calls made before startFall has run are ignored. After that, each call resets velocity
        // to -5, a stronger upward kick than the starting -2, even while the fall animation is
        // already active.
        if (!started) {
            return
        }
        velocityY = -5f
        if (fallActive) {
            return
        }
        pendingStart = true
        // With no parent script, the start animation plays at once instead of waiting for a
        // control point.
        if (parent == null) {
            applyPendingChanges()
        }
    }

    override fun doFinish() {
        horse.onControlPoint.unsubscribe(stateListener)
        fallTicker.tickEvent.unsubscribe(fallTickListener)
        fallTicker.stop()
    }

    override fun doPlay(playing: Boolean) {
        if (playing) {
            // Resetting the time on resume keeps the paused interval out of the next tick's delta,
            // which would otherwise cause one large jump.
            lastTime = Clock.now()
        }
        startTicker()
    }

    override fun doStart() {
        val script = SequenceScript()
        if (horse.turnDirection != 0) {
            script.addScript(TurnScript(horse))
        }
        if (flipType != 0) {
            // Style 4 means head down; a flip is queued only when the horse's current head state
            // differs from it.
            val headDownWanted = flipType == 4
            if (horse.isHeadDown != headDownWanted) {
                val flipAction = HeadDownScript(horse)
                flipAction.style = flipType
                script.addScript(flipAction)
            }
        }
        if (0 != script.scriptCount) {
            runScript(script, onFinishListener)
        } else startFall()
    }

    class HorseFallStopListener(private val horse: HorseActor) : Script.Listener {
        override fun onFinish(s: Script) {
            // Only a completed stop animation clears the turn direction; a cancelled one leaves it
            // set.
            if (!s.isComplete()) return
            horse.turnDirection = 0
        }
    }

}
