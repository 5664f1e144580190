/*
 * Drives a man through a door as a small state machine. onEnter picks the walk by man.direction: 3
 * walks in to the door's depth, and 4 waits, then walks out to exitZ. doTick times the waits. One
 * listener on each MoveToGateScript sub-script's finishEvent moves the man between the street
 * (welriVex) and the door's actor list. location.isBusy is set in onEnter and cleared in doStart,
 * and house.opened is set in onEnter and cleared when a walk ends.
 */
package app.creature

import app.door.Door
import app.skeleton.Armature
import app.galvira.DoorSpawner
import graphics.math.Vec2
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import script.Script
import debug.DebugFlags

class DoorScript(man: Man, private val location: DoorSpawner): ManScriptBase(man) {
    /**
     * Milliseconds spent inside the door in state 3; once it passes 2000 the man is taken from the
     * door and the script finishes.
     */
    private var elapsed = 0f
    /**
     * Milliseconds waited in state 5 before the walk out begins; the threshold is 100.
     */
    private var waitTime = 0f
    private var animation: Armature? = null
    private var walker: MoveToGateScript? = null
    private val listener: ObjectEventListener<Script.ScriptEvent> = object : ObjectEventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            // The listener detaches itself before anything else, so each walk's finish is handled
            // once; a cancelled walk leaves state and flags as they were.
            val walker = checkNotNull(this@DoorScript.walker)
            walker.finishEvent.removeListener(this)
            if (walker.cancelled) {
                return
            }
            if (man.direction == 3) {
                man.setWorldZ(doorZ + 2)
                state = 3
                man.setEnabled(false)
                elapsed = 0f
                // The man's origin goes from his own space to global and then into
                // house.currentMc's local space, so he keeps his place on screen once the door
                // holds him.
                val p = Vec2()
                val globalPoint = man.localToGlobal(p)
                val localPoint = house.currentMc.globalToLocal(globalPoint)
                man.setDobX(localPoint.values[0])
                man.setDobY(localPoint.values[1])
                // The removal is guarded because the man may not be on the street list at this
                // point.
                if (man.welriVex.containsMan(man)) {
                    man.welriVex.removeActor(man)
                }
                house.addActor(man)
                house.opened = false
            } else {
                man.setWorldZ(exitZ)
                state = 6
                man.body.restartAnimation()
                man.setEnabled(true)
                house.opened = false
                finish()
            }
        }
    }
    /**
     * Walk phase: 0 not begun, 2 walking, 3 inside the door, 4 done after entering, 5 waiting
     * before walking out, 6 walked out.
     */
    private var state = 0
    /**
     * Direction applied on entry; -1 keeps the man's current direction.
     */
    var pendingDirection = -1
    /**
     * Depth of the door's enter point, fixed when a walk in starts; NaN until then.
     */
    var doorZ = Float.NaN
        private set
    val house: Door = location.door
    var exitZ = Float.NaN

    /** The depth the man walks out to, under the name the door locations set it by. */
    var targetZ: Float
        get() = exitZ
        set(value) {
            exitZ = value
        }

    override fun doStart() {
        if (!location.isBusy) {
            severe("DoorScript.doStart(), the door is NOT busy")
        }
        // The busy flag is cleared even when it was not set, after that case is logged.
        location.isBusy = false
        if (cancelled) {
            return
        }
        man.setInside(false)
        man.setInteractive(true)
        if (house.opened && man.isDisposed()) {
            house.opened = false
        }
        // State 4 is reached only through the timed removal after entering, so exited() is called
        // only for a man who went inside.
        if (state == 4) {
            man.exited()
        }
    }

    override fun doFinish() {
        if (man.isDisposed()) return
        // The body stays active only when not cancelled and in state 2 or 3; a completed walk
        // (state 4 or 6) or a cancelled one leaves it inactive.
        man.body.setActive(if (!isCancelled) state == 2 || state == 3 else false)
    }

    override fun onEnter() {

        if (man.welriVex.isTraced(man)) {
            print("man entering door, man=${man.getName()}")
        }

        if (pendingDirection != -1) {
            man.direction = pendingDirection
        }

        // Without an attached door debug builds throw, and other builds return before any flag or
        // state is touched.
        if (!house.attached) {
            val message = "door is not attached, man.disposed=${man.isDisposed()}, house.attached=${house.house.isAttached()}"
            if (DebugFlags.isDebug) throw IllegalStateException(message)
            return
        }
        man.setInside(true)
        man.setInteractive(false)
        house.opened = true
        location.isBusy = true
        man.body.setAnimationName("walk")
        if (man.direction == 3) {
            man.setEnabled(true)
            val projector = checkNotNull(man.getProjector())
            // The enter point's screen Y is projected to a depth; the walk keeps the man's own
            // world X, so he moves only in depth.
            doorZ = projector.computeDepth(house.enterScreenPoint.values[1])
            val walk = MoveToGateScript(man).apply {
                setTargetX(man.getWorldX())
                setTargetZ(projector.computeDepth(house.enterScreenPoint.values[1]))
            }
            this.walker = walk
            state = 2
            this.walker!!.finishEvent.addListener(listener)
            runSubScript(this.walker!!)
        }
        if (man.direction == 4) {
            animation = man.body.findArmature("Front")
            waitTime = 0f
            state = 5
            man.setEnabled(false)
            man.body.restartAnimation()
            man.body.setActive(false)
        }
        man.invalidate()
    }

    override fun doTick(d: Long) {
        if (house.house.isDisposed()) {
            severe("DoorScript.doTick(), the door is already disposed")
            return
        }
        // The check comes after adding, so with 16 ms ticks state 3 ends on the 126th tick (2016
        // ms), not the 125th (exactly 2000).
        if (state == 3) {
            elapsed += d
            if (elapsed > 2000) {
                state = 4
                house.removeActor(man)
                finish()
            }
        }
        if (state == 5) {
            waitTime += d
            if (waitTime > 100) {
                state = 2
                man.setEnabled(true)
                house.removeActor(man)
                man.welriVex.addActor(man)
                val projector = checkNotNull(man.getProjector())
                man.setWorldZ(projector.computeDepth(house.enterScreenPoint.values[1]))
                // The exit X is jittered by up to sideIndex either way: with sideIndex 10 and a
                // random 0.25, the offset is 10*2*(0.5-0.25) = 5.
                man.setScreenX(
                    (house.enterScreenPoint.values[0] + house.sideIndex * 2 * (0.5 - RandomSource.nextFloat())).toFloat(),
                )
                man.setScreenY(house.enterScreenPoint.values[1])
                man.direction = 4
                val walk = MoveToGateScript(man).apply {
                    setTargetX(man.getWorldX())
                    setTargetZ(exitZ)
                }
                walker = walk
                walker!!.finishEvent.addListener(listener)
                runSubScript(walker!!)
            }
        }
    }

    companion object
}

/** The man's walk through a door, under the name the street's door scripts hold it by. */
typealias ManWalkScript = DoorScript
