/*
 * Drives a man through a list of street locations by running one movement sub-script per segment
 * and moving on when it finishes. onStart deactivates every location, sets exitOnFinish from the
 * last entry, and consumes the head (unless skipFirstSegment is set) before calling
 * startNextSegment. startNextSegment compares the current target with route[0] and picks a gate
 * script, a street walk, an avenue crossing, a depth walk or a plain walk, each with its own
 * finish listener. Each listener detaches itself, ignores cancelled scripts, pops route[0],
 * reactivates it, and either starts that location's entry action when the list is empty or
 * continues. The route list is mutable state shared by all of these and consumed from the front.
 */
package app.creature

import app.creature3.WalkBehavior
import app.galvira.Avenue
import app.galvira.SpawnItem
import app.galvira.Street
import app.galvira.StreetLocation
import debug.DebugFlags
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.core.severe
import script.Script.ScriptEvent
import brivefen.StreetWalkScript
import landscape4.LandscapeContext
import java.util.Calendar
import java.util.TimeZone

/**
 * Walks the man along [route], one [StreetLocation] segment after another.
 */
class ManRouteScript(man: Man, val route: ArrayList<StreetLocation>) : ManScriptBase(man) {

    /**
     * When true, onStart leaves route[0] in place and starts from the man's current target, so the
     * first entry becomes the first destination rather than the starting point.
     */
    var skipFirstSegment: Boolean = false

    private val streetStepListener = StreetStepListener(man)

    private val avenueStepListener = AvenueStepListener(man)

    private val gateAlignListener = GateAlignListener(man)

    /**
     * Set in onStart from the last location's anchor; onExit calls man.exited() only when this is
     * true and the script was not cancelled.
     */
    private var exitOnFinish = true

    init {
        // An empty route is reported through severe here rather than thrown.
        if (route.size == 0) severe("ManRouteScript(), route is empty")
    }

    /**
     * Attached to plain x walks; when one finishes, the route advances.
     */
    private val finishStepListener: ObjectEventListener<ScriptEvent> = object : ObjectEventListener<ScriptEvent> {
        override fun onEvent(value: ScriptEvent) {
            onPathScriptFinish(value)
        }
    }

    /**
     * Advances the route: pop the head and reactivate it, then either run its entry action when it
     * was the last location, or make it the target and continue.
     */
    private fun onPathScriptFinish(e: ScriptEvent) {
        val script = e.script
        // Detached first, so the listener stays attached only while its script runs.
        script.finishEvent.remove(finishStepListener)
        // A cancelled sub-script leaves the route untouched, so nothing further starts.
        if (script.isCancelled) return
        val source = route.removeAt(0)
        source.onActivate()
        if (route.size == 0) {
            // last location reached
            startEntryScript(source)
        } else {
            man.setTarget(source)
            startNextSegment()
        }
    }

    private val gateLocationListener: ObjectEventListener<ScriptEvent> = object : ObjectEventListener<ScriptEvent> {
        override fun onEvent(value: ScriptEvent) {
            onDoorwayScriptFinish(value)
        }
    }

    private fun onDoorwayScriptFinish(e: ScriptEvent) {
        val script = e.script
        script.finishEvent.remove(gateLocationListener)
        if (script.isCancelled) return
        finishDoorwayScript()

    }

    /**
     * Unlike the other advance paths, this one makes the popped location the target and then
     * finishes the script without running an entry action when the route is used up.
     */
    private fun finishDoorwayScript() {
        val source = route.removeAt(0)
        source.onActivate()
        man.setTarget(source)
        if (route.size == 0) {
            severe("ManRouteScript.onDoorwayScriptFinish(), path.length == 0, finish")
            finish()
            return
        }
        startNextSegment()
    }

    /**
     * Makes source the target and runs the action it creates; when createAction returns null, the
     * route script finishes instead.
     */
    private fun startEntryScript(source: StreetLocation) {
        // entry script
        man.setTarget(source)
        val action = source.createAction(man)
        if (action != null) {
            man.runScript(action)
        } else {
            finish()
        }
    }

    /**
     * The order of the checks matters: leaving a SpawnItem target comes first, then arriving at a
     * SpawnItem, then street and avenue moves, then single-axis alignment. Each branch either
     * starts one sub-script whose listener calls back here, or recurses after rewriting the route.
     */
    private fun startNextSegment() {
        if (route.size == 0) {
            severe("startNextPathSegment(), path is empty")
            return
        }
        val welriVex = man.welriVex
        if (!welriVex.isAttached()) {
            val message = "WelriVex is not attached, man=${man}, man.parent=${man.parent}"
            // In debug builds a detached welriVex throws; otherwise it is only logged and the
            // method carries on.
            if (DebugFlags.isDebug) error(message) else severe(message)
        }

        val source = route[0]
        val target = man.target
        if (target is SpawnItem) {
            // leave the gate, falling back to a depth walk
            val action = target.createScript(man, source.positionZ) ?: MoveToGateScript(man).apply {
                setTargetZ(source.positionZ)
                clampOnUpdate = true
            }
            action.finishEvent.add(this.gateLocationListener)
            runSubScript(action)
            return
        }
        if (source is SpawnItem) {
            val road = source.road
            // For a transit item, the remaining locations are reactivated and replaced by one exit
            // location built by menController on the item's road, cast to Street; the recursive
            // call then heads for that exit.
            if (source.isTransit()) {
                // replace the rest of the route with a single location on the gate's street
                route.forEach { it.onActivate() }
                route.clear()
                val location = welriVex.menController.createStreetExit(
                    road as Street,
                    if (man.direction == 1) 1 else 2
                )
                route.add(location)
                startNextSegment()
            } else {
                // A non-transit item must supply an action, otherwise checkNotNull throws; it runs
                // through man.runScript and no finish listener is added here.
                val action = checkNotNull(source.createAction(man))
                man.runScript(action)
            }
            return
        }
        if (target is StreetLocation && target.road is Street) {
            // avenue to street
            val targetStreet = target.road

            // x comes from the next location or, when that is NaN and the location lies on an
            // Avenue, from the avenue interpolated at the man's current z.
            var targetX: Float = source.positionX

            if (source.road is Avenue) {
                if (targetX.isNaN()) targetX = (source.road as Avenue).interpolateX(man.worldZ, source.direction)
            }

            // If x is still NaN this branch is skipped and control falls through to the later
            // checks.
            if (!targetX.isNaN()) {
                val s = StreetWalkScript(man, targetStreet as Street)
                // Exit is enabled only for anchors 1 and 2, the same anchors that set
                // exitOnFinish.
                s.exitEnabled = source.anchor == 1 || source.anchor == 2
                s.side = source.anchor
                s.targetX = targetX
                s.paused = true
                s.finishEvent.add(streetStepListener)
                runSubScript(s)
                return
            }
        }

        if (target is StreetLocation && target.road is Avenue) {
            // cross the avenue
            var targetZ = source.positionZ
            if (source.road is Street) {
                // interpolate z
                if (targetZ.isNaN()) targetZ = (source.road as Street).getInterpolatedZ()
            }
            // Example: man at z 5 with a target z of 8 gives direction 3, while an equal or
            // smaller z gives 4; this direction also feeds interpolateX for the crossing's x.
            man.direction = if (targetZ > man.worldZ) 3 else 4
            val s = StreetCrossing(man, target.road as Avenue)
            s.targetZ = targetZ
            val path = target.road as Avenue
            s.targetX = path.interpolateX(targetZ, man.direction)
            s.paused = true
            s.finishEvent.add(avenueStepListener)
            runSubScript(s)
            return
        }

        // Only one axis is aligned per step, and a NaN coordinate counts as already matching.
        if (man.worldZ != source.positionZ && !source.positionZ.isNaN()) {
            // align z
            if (man.worldX != source.positionX && !source.positionX.isNaN()) {
                severe("both z and x do not match")
            } else {
                // depth walk
                val action = MoveToGateScript(man)
                action.clampOnUpdate = true
                checkNotNull(target)
                action.setTargetZ(if (source.positionZ.isNaN()) target.positionZ
                else source.positionZ)
                // The depth walk finishes through gateAlignListener and the plain walk below
                // through finishStepListener; both advance the route the same way.
                action.finishEvent.add(gateAlignListener)
                runSubScript(action)
            }
        } else if (man.worldX != source.positionX && !source.positionX.isNaN()) {
            // align x
            if (man.worldZ != source.positionZ && !source.positionZ.isNaN()) {
                severe("both z and x do not match")
            } else {
                // simple walk
                val action = WalkBehavior(man)
                action.paused = true
                checkNotNull(target)
                action.targetX = if (source.positionX.isNaN()) target.positionX
                else source.positionX
                action.finishEvent.add(finishStepListener)
                runSubScript(action)
            }
        }
    }

    /**
     * Stops movement only while the man is not disposed; a cancelled script skips man.exited()
     * whatever exitOnFinish says.
     */
    override fun onExit() {
        if (!man.isDisposed()) {
            man.getMoveController().stop()
        }
        if (isCancelled) return
        if (exitOnFinish) man.exited()
    }

    override fun onStart() {
        // While the feature holds, about half of starts (nextDouble below 0.5) give the man a
        // HeartEmitter behaviour.
        if (man.landscapeView.getLandscapeContext().features.hasFeature(2) && RandomSource.shared.nextDouble() < .5) {
            val emitter = HeartEmitter(man)
            man.setBehavior(emitter)
            emitter.scheduleStart()
        }
        // Every location is deactivated up front and reactivated one by one as it is popped.
        route.forEach { it.onDeactivate() }

        val lastSegment = route[route.size - 1]
        // Example: a route ending at an anchor-2 location makes the man exit when the route
        // completes; an anchor of 0 would not.
        exitOnFinish = lastSegment.anchor == 2 || lastSegment.anchor == 1

        if (skipFirstSegment) startNextSegment()
        else {
            // Without skipFirstSegment, the first entry is the starting point: it is popped,
            // reactivated and made the target, so the walk heads for what was the second entry.
            val firstSegment = route.removeAt(0)
            firstSegment.onActivate()
            if (man.target != firstSegment) man.setTarget(firstSegment)
            startNextSegment()
        }
    }

    /**
     * Handles the end of an avenue crossing and also stops when the man has been disposed.
     */
    inner class AvenueStepListener(val man: Man) : ObjectEventListener<ScriptEvent> {
        override fun onEvent(value: ScriptEvent) {
            val script = value.script
            script.finishEvent.remove(this)
            if (script.isCancelled) return
            if (man.isDisposed()) return
            val source = route.removeAt(0)
            source.onActivate()
            if (route.size == 0) {
                startEntryScript(source)
            } else {
                man.setTarget(source)
                startNextSegment()
            }
        }
    }

    /**
     * After a street walk the man may still be off in z; if so, a depth walk runs and
     * gateAlignListener pops the location later, otherwise the location is popped now.
     */
    inner class StreetStepListener(val man: Man): ObjectEventListener<ScriptEvent> {
        override fun onEvent(value: ScriptEvent) {
            val script = value.script
            script.finishEvent.remove(this)
            if (script.isCancelled) return
            if (man.isDisposed()) return
            // Only peeked, so that the depth walk's listener can still remove it.
            val source = route[0];
            if (man.worldZ != source.positionZ && !source.positionZ.isNaN()) {
                // z still differs, walk in depth first
                val action = MoveToGateScript(man)
                action.clampOnUpdate = true
                action.setTargetZ(if (source.positionZ.isNaN()) checkNotNull(man.target).positionZ
                else source.positionZ)
                action.finishEvent.add(gateAlignListener)
                runSubScript(action)
            } else {
                val source = route.removeAt(0)
                source.onActivate()
                if (route.size == 0) {
                    startEntryScript(source)
                } else {
                    man.setTarget(source)
                    startNextSegment()
                }
            }
        }
    }

    /**
     * Ends depth walks started either by alignment or by StreetStepListener, and advances the
     * route like the other listeners.
     */
    inner class GateAlignListener(val man: Man) : ObjectEventListener<ScriptEvent> {
        override fun onEvent(value: ScriptEvent) {
            val script = value.script
            script.finishEvent.remove(this)
            if (script.isCancelled) return
            val source = route.removeAt(0)
            source.onActivate()
            if (route.size == 0) {
                startEntryScript(source)
            } else {
                man.setTarget(source)
                startNextSegment()
            }
        }
    }


}

/**
 * The landscape's seasonal features, by number: FEATURE_VALENTINE (2) is St Valentine's day, the
 * 14th of February by the landscape's own date.
 */
private class LandscapeFeatures(private val context: LandscapeContext) {
    /**
     * Any number other than 2 is false; the day is read from the model's moment.localTime in a UTC
     * calendar, and Calendar.MONTH is compared with the zero-based Calendar.FEBRUARY constant.
     */
    fun hasFeature(feature: Int): Boolean = when (feature) {
        FEATURE_VALENTINE -> {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.timeInMillis = context.model.moment.localTime
            calendar.get(Calendar.MONTH) == Calendar.FEBRUARY && calendar.get(Calendar.DAY_OF_MONTH) == 14
        }
        else -> false
    }

    companion object {
        const val FEATURE_VALENTINE = 2
    }
}

/**
 * A new LandscapeFeatures wrapping the context is built on every access, so each check reads the
 * current moment.
 */
private val LandscapeContext.features: LandscapeFeatures
    get() = LandscapeFeatures(this)
