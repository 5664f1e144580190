/*
 * Controls one horse actor inside a landscape part. onStartShallow builds the sound, hit area and
 * timers, and onAttach puts the horse into the container and arms a random 10–15 minute exit timer
 * that calls walkOut. Taps play a role-dependent sound and count presses within a 5 second window,
 * leading to an idle script or a fall behavior. A control-point listener either turns the horse at
 * the area edges or asks the host to drop this part. The mutable state walkInScript, turnScript
 * and pressCount is shared by the tap handler, the script callbacks and the edge checks. The
 * lateinit timers exist only after onStartShallow, so attach, visibility and detach handling
 * depend on it having run first.
 */
package app.cyvimex

import app.horse.HorseActor
import app.horse2.HorseEdgeBehavior
import app.horse2.HorseFallBehavior
import app.horse2.RunScript
import app.horse2.IdleScript
import app.horse2.TurnScript
import landscape4.UpdateDelta
import app.layers.RandomUtils
import random.RandomSource
import script.Script
import script.SequenceScript
import app.task.FloatEvaluator
import app.time.DelayTimer
import app.track.ChildInserter
import app.track.TapListener
import util.DirectionUtil
import graphics.math.Vec2
import kotlin.math.max
import kotlin.math.min
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.RenderStage
import yo.lib.mp.gl.sound.HorseSound

/**
 * The host is called through removeHorsePart when the horse passes an exit edge, and role and
 * clipSet are passed straight to the HorseActor.
 */
class CyviMexPart(
    private val host: WalkingHorsesPart,
    @get:JvmName("areaValue") val area: HorseArea,
    role: Int,
    clipSet: Array<MovieClip>,
    path: String? = null,
    name: String? = null
) : LandscapePart(path, name) {
    private var startWorldY = 0f
    /**
     * Non-null while a tap-started fall runs. While it is set, edge checks are skipped and further
     * taps call requestFall instead of starting a new fall. exitListener clears it when the fall
     * completes.
     */
    private var walkInScript: HorseFallBehavior? = null
    /**
     * Holds the turn in progress, and edge checks are skipped while it is set so that each control
     * point does not start another turn.
     */
    private var turnScript: TurnScript? = null
    /**
     * Counts taps within the reset window. It returns to 0 after 5 s with no tap, or when a fall
     * completes.
     */
    private var pressCount = 0
    private lateinit var exitTimer: DelayTimer
    private lateinit var resetPressCountTimer: DelayTimer
    private var sound: HorseSound? = null
    private var disposeCount = 0
    @get:JvmName("horseValue") val horse = HorseActor(role, clipSet)
    var horseName = "Millie"

    var colorTint = 0xffffff

    var baseScale = 1f
    private val touchInteractor = TapListener()

    init {
        // pseudoZ is also the depth passed to the colour lookup in applyColorTransform.
        pseudoZ = 1000f
        horse.name = "horse"
    }

    override fun onStartShallow() {
        sound = HorseSound(landscape.context.soundManager, horse.role).apply {
            setVolumeEvaluator(object : FloatEvaluator {
                override fun run(): Float {
                    // Maps the horse's screen x across the view width onto -1..1: x 0 gives -1,
                    // half the width gives 0 and the full width gives 1.
                    return horse.screenX / view.getViewWidth() * 2f - 1f
                }
            })
        }
        horse.scale = baseScale * viewScale
        horse.sizeScale = viewScale
        val scale = horse.sizeScale
        // The hit area is a 50x50 square scaled by sizeScale and centred on the horse, so at scale
        // 2 it spans -50..50 on both axes.
        val width = 50 * scale
        val height = 50 * scale
        horse.hitRect = Rect2(-width / 2, -height / 2, width, height)
        // This 1000 ms delay is replaced by resetExitTimer's setDelay before every start.
        exitTimer = DelayTimer(1000L, 1)
        exitTimer.tickEvent.add(exitTimerListener)
        resetPressCountTimer = DelayTimer(5000L, 1)
        resetPressCountTimer.tickEvent.add(resetPressCountListener)

        // The tap handler restarts resetPressCountTimer, so the handler is attached only after the
        // timers exist.
        touchInteractor.attach(horse, touchListener)
        horse.isInteractive = true
    }


    private val touchListener = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            e.consumed = true
            val sound = when (horse.role) {
                0 -> {
                    when {
                        // Each test draws a new number, so occasional sounds come up about 0.2 of
                        // the time, rare ones 0.8 × 0.05 = 0.04, and common ones the remaining
                        // 0.76.
                        RandomSource.Default.nextFloat() < 0.2 -> RandomUtils.randomElement(HorseSound.ponyOccasionalSounds())
                        RandomSource.Default.nextFloat() < 0.05 -> RandomUtils.randomElement(HorseSound.ponyRareSounds())
                        else -> RandomUtils.randomElement(HorseSound.ponyCommonSounds())
                    }
                }

                1 -> RandomUtils.randomElement(HorseSound.horseSounds())
                else -> null
            }

            this@CyviMexPart.sound?.play(sound)

            // Cancelling and then starting restarts the full 5 s window on every tap.
            resetPressCountTimer.cancel()
            resetPressCountTimer.start()

            // A third tap in the window, or any tap during a fall, goes to startWalkIn. The first
            // tap queues an idle script and the second adds nothing further.
            pressCount++
            if (walkInScript != null || pressCount > 2) {
                startWalkIn()
            } else {
                if (pressCount == 1) {
                    val standScript = IdleScript(horse)
                    standScript.setStyle(3)
                    // This is an 8000 ms idle of style 3. On completion standStartListener follows
                    // it with the edge behavior.
                    standScript.setDelayMs(8000L)
                    standScript.onFinishCallback = standStartListener
                    horse.runNextScript(standScript)
                }
            }
        }
    }

    fun walkIn() {
        // Direction: 1 - left, 2 - right, 0 - no entrance
        val entranceSide = if (!area.fixedSide) 1 else if (area.bothSides) DirectionUtil.toDirection(pickEntranceSide()) else 2
        if (entranceSide == 0) {
            severe("CyviMexPart.walkIn(), no entrance")
            return
        }

        // The walk distance is 0..100 area units, scaled by viewScale below.
        val walkRange = RandomSource.Default.nextFloat() * 100f
        horse.direction = entranceSide
        var x: Float
        var xTo: Float
        val stage1 = landscape.requireStage()
        // Moving right, the start is the larger of the area's left bound less 25 and the stage's
        // left edge less 25, both scaled. For example, with leftBound 100, viewScale 1 and the
        // stage edge at 0, x = max(75, -25) = 75 and xTo falls in 75..175.
        if (entranceSide == 2) {
            val gp = Vec2(0f, 0f)
            stage1.localToGlobal(gp, gp)
            container.globalToLocal(gp, gp)
            val maxRight = gp.getValues()[0]
            x = max((area.leftBound - 25f) * viewScale, maxRight - 25f * viewScale)
            xTo = x + walkRange * viewScale
        } else {
            // This mirrors the case above, using the stage's right edge, the right bound plus 25,
            // and a walk to the left.
            val gp = Vec2(stage1.getWidth(), 0f)
            stage1.localToGlobal(gp, gp)
            container.globalToLocal(gp, gp)
            val minLeft = gp.getValues()[0]
            x = min((area.rightBound + 25f) * viewScale, minLeft + 25f * viewScale)
            xTo = x - walkRange * viewScale
        }
        horse.screenX = x
        horse.isHeadDown = false
        val script = SequenceScript()
        val moveScript = RunScript(horse)
        moveScript.setTargetX(xTo)
        script.add(moveScript)
        val edgeScript = HorseEdgeBehavior(horse)
        script.add(edgeScript)
        // The horse walks to xTo and then switches to the edge behavior, and each walk-in re-arms
        // the exit timer.
        horse.runScript(script)
        resetExitTimer()
    }

    override fun onDetach() {
        // Stopping the timer keeps walkOut from firing after the horse has left the stage.
        exitTimer.stop()
        removeFromStage()
    }

    override fun onDispose() {
        disposeCount++
        if (started) {
            touchInteractor.detach()

            sound?.dispose()

            exitTimer.tickEvent.remove(exitTimerListener)
            resetPressCountTimer.tickEvent.remove(resetPressCountListener)
        }
        horse.dispose()
    }

    fun walkOut() {
        val entranceSide = pickEntranceSide()
        if (entranceSide == 0) {
            severe("CyviMexPart.walkOut(), no entrance")
            return
        }
        val script = SequenceScript()

        val fadeScript = RunScript(horse)
        fadeScript.setStepCount(4)
        script.add(fadeScript)
        val moveScript = RunScript(horse)
        val xTo = if (entranceSide == 1) {
            // The target lies half the horse width plus 1 past the bound. With leftBound 0 and
            // sizeScale 2 that is 0 - 50 - 1 = -51.
            area.leftBound - horse.sizeScale * 50f / 2f - 1f
        } else {
            area.rightBound + horse.sizeScale * 50f / 2f + 1f
        }

        moveScript.setTargetXScaled(xTo * viewScale)
        script.add(moveScript)
        horse.runNextScript(moveScript)
    }

    private val resetPressCountListener = object : ObjectEventListener<Any> {
        private fun onReset(t: DelayTimer) {
            pressCount = 0
        }

        override fun onEvent(event: Any) {
            // The event is cast to DelayTimer, so an event of any other type would throw
            // ClassCastException.
            onReset(event as DelayTimer)
        }

    }

    private val exitTimerListener = object : ObjectEventListener<Any> {
        private fun onExit(t: DelayTimer) {
            walkOut()
        }

        override fun onEvent(event: Any) {
            onExit(event as DelayTimer)
        }

    }

    override fun onUpdate(updateContext: UpdateDelta) {
        // A full or layout update also refreshes the colour, while a light-only change refreshes
        // just the colour.
        if (updateContext.all || updateContext.layoutChanged) {
            refreshPosition()
        } else if (updateContext.lightChanged) {
            applyColorTransform()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        // A hidden horse pauses its animation and sound and stops the exit timer. When it is shown
        // again, the timer is re-armed with a new delay, but only if the horse is on stage and not
        // falling.
        horse.isPlay = visible
        sound?.setPlay(visible)
        if (!visible) {
            exitTimer.stop()
        } else {
            if (isOnStage() && walkInScript == null) {
                resetExitTimer()
            }
        }
    }

    fun playStandScript() {
        // The edge behavior serves as the follow-up after an idle, a turn and a fall.
        val edgeScript = HorseEdgeBehavior(horse)
        horse.runNextScript(edgeScript)
    }

    fun getArea(): HorseArea {
        return area
    }

    fun getHorse(): HorseActor {
        return horse
    }

    private fun isOnStage(): Boolean {
        // Having a parent is what counts as being on stage here.
        return horse.parent != null
    }

    private fun tryWalkOut() {
        if (!isWalkOutBlocked()) {
            return
        }
        if (!isOnStage()) {
            return
        }
        walkOut()
    }

    private fun isWalkOutBlocked(): Boolean {
        return false
    }

    private val standStartListener = object : Script.Listener {
        override fun onFinish(event: Script) {
            // Incomplete scripts are ignored, so an interrupted idle does not start the edge
            // behavior.
            if (!event.isComplete()) {
                return
            }
            playStandScript()
        }
    }

    private fun startWalkIn() {
        val walkInScript = walkInScript
        if (walkInScript != null) {
            walkInScript.requestFall()
            return
        } else {
            val script = HorseFallBehavior(horse)
            script.setFlipType(3)
            // The ground is set to the current world y, so the horse lands at the height it
            // started from.
            startWorldY = horse.getWorldY()
            script.setGroundY(horse.getWorldY())
            script.onFinishCallback = exitListener
            horse.runNextScript(script)
            // The exit timer is stopped during the fall, and exitListener re-arms it when the fall
            // completes.
            exitTimer.stop()
            this.walkInScript = script
        }
    }

    private val exitListener = object : Script.Listener {
        override fun onFinish(event: Script) {
            if (!event.isComplete()) {
                return
            }
            // Clearing the fall and the press count lets the next taps start from the first-tap
            // case.
            walkInScript = null
            pressCount = 0
            playStandScript()
            resetExitTimer()
        }
    }

    private fun pickEntranceSide(): Int {
        return if (RandomSource.Default.nextFloat() < 0.5) 1 else 2
    }

    private val edgeCheckListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            // This runs on every control point of the horse, and both checks below skip it during
            // a fall or a turn.
            if (walkInScript != null) {
                return
            }
            if (turnScript != null) {
                return
            }
            val horseWidth = horse.sizeScale * 50f
            val isGoingLeft = horse.direction == 1
            if (isGoingLeft) {
                if (area.fixedSide) {
                    // Moving left, the part exits once screen x is half a width past leftBound
                    // when fixedSide is set. Otherwise the horse turns when x minus its full width
                    // drops below leftBound; with leftBound 100 and both scales 1 that is x < 150.
                    if (horse.getScreenX() <= (area.leftBound - horse.sizeScale * 50f / 2f) * viewScale) {
                        notifyExit()
                    }
                } else {
                    if (horse.getScreenX() - horseWidth < area.leftBound * viewScale) {
                        playTurnScript()
                    }
                }
            } else {
                // Moving right, the part exits half a width past rightBound when bothSides is set.
                // Otherwise the horse turns when x plus its width exceeds rightBound.
                if (area.bothSides) {
                    if (horse.getScreenX() >= (area.rightBound + horse.sizeScale * 50f / 2f) * viewScale) {
                        notifyExit()
                    }
                } else {
                    if (horse.getScreenX() + horseWidth > area.rightBound * viewScale) {
                        playTurnScript()
                    }
                }
            }
        }

    }

    fun randomizePosition() {
        // A horse placed in the right half faces left (1) and one in the left half faces right
        // (2), so it starts out facing the middle.
        val isLeft = RandomSource.Default.nextFloat() < 0.5f
        horse.direction = if (isLeft) 1 else 2
        horse.isHeadDown = true
        val x = if (isLeft) {
            RandomUtils.randomFloat(area.leftBound + (area.rightBound - area.leftBound) / 2f, area.rightBound)
        } else {
            RandomUtils.randomFloat(area.leftBound, area.leftBound + (area.rightBound - area.leftBound) / 2f)
        }
        horse.setWorldX(x * viewScale)
    }

    override fun onAttach() {
        // setupHorse returns early if the horse is already on stage, so a repeated attach does not
        // insert it twice.
        setupHorse()
        horse.isPlay = isLandscapePlaying()
        sound?.setPlay(isLandscapePlaying())
        sound?.start()
        resetExitTimer()
    }

    private fun removeFromStage() {
        if (!isOnStage()) return
        // The edge listener is removed before the child, so no edge checks run on a detached
        // horse.
        horse.onControlPoint.remove(edgeCheckListener)
        if (horse.isDisposed) {
            throw RuntimeException("Horse is already disposed")
        }
        container.removeChild(horse)
    }

    private fun resetExitTimer() {
        // 10–15 minutes is 600000–900000 ms, and 12.5 minutes gives 750000.
        val minutes = RandomUtils.randomFloat(10f, 15f)
        exitTimer.setDelay((minutes * 60f * 1000f).toLong())
        exitTimer.cancel()
        exitTimer.start()
    }

    private fun playTurnScript() {
        // The identity check in turnDoneListener keeps a late finish of an older turn from
        // clearing this new reference.
        turnScript?.cancel()
        val script = TurnScript(horse)
        script.onFinishCallback = turnDoneListener
        horse.runNextScript(script)
        turnScript = script
    }

    private val turnDoneListener = object : Script.Listener {

        override fun onFinish(event: Script) {
            if (turnScript === event) {
                turnScript = null
            }
            if (!event.isComplete()) {
                return
            }
            playStandScript()
        }

    }

    private fun applyColorTransform() {
        // The shared stage transform is filled from the ground colour at pseudoZ with colorTint
        // applied, and it is then set on the horse.
        val transform = RenderStage.instance().stageTransform
        context2.findColorTransform(transform, pseudoZ, "ground", colorTint)
        horse.setColorTransform(transform)
    }

    private fun refreshPosition() {
        tryWalkOut()
        applyColorTransform()
    }

    private fun notifyExit() {
        host.removeHorsePart(this)
    }

    private fun setupHorse() {
        if (isOnStage()) return
        horseName = "Millie"
        // Only role 0 in the winter season gets the fixed tint and the other name, and every other
        // case resets to 0xffffff.
        colorTint = if (horse.role == 0 && context2.season.getSeasonId() == "winter") {
            horseName = "Billy"
            0xbf9260
        } else 0xffffff
        // The horse is inserted before the edge listener is subscribed, and removeFromStage undoes
        // both steps in reverse order.
        this.createSpriteAdder().insertChild(horse)
        horse.onControlPoint.add(edgeCheckListener)
        applyColorTransform()
    }

    private fun createSpriteAdder(): ChildInserter {
        val script = ChildInserter(container)
        return script
    }

    companion object
}
