/*
 * Spine actor for walkers, with unit back, turn, idle and step settings. During the walk-run and
 * run-walk blend clips, its speed moves between walk and run speed along a curve of the clip's
 * progress.
 */
package app.walk

import graphics.math.CurveMath
import landscape2.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import spine.actor.SpineActor

abstract class SpineWalkActor(view: LandscapeView, body: DisplayObject) : SpineActor(view, body) {
    /**
     * Builds the body as a SpineObject from the view's renderer and the landscape's spine manager.
     */
    constructor(view: LandscapeView) : this(view, SpineObject(view.getRenderer(), view.getLandscape().getSpineManager()))

    init {
        backSpeed = 1f
        turnSpeed = 1f
        idleSpeed = 1f
        stepLength = 1f
    }

    override fun computeMotionSpeed(name: String, progress: Float): Float {
        // With t as the curve value, walk_run gives the walk speed times speed, plus t times the
        // gap to the run speed; run_walk goes the other way, and other clips use the base speed.
        val normalSpeed = walkSpeed * speed
        val t = CurveMath.curve3(progress)
        return when (name) {
            "run/walk_run" -> {
                normalSpeed + (runSpeed - normalSpeed) * t
            }
            "run/run_walk" -> {
                runSpeed + (normalSpeed - runSpeed) * t
            }
            else -> super.computeMotionSpeed(name, progress)
        }
    }

    /** Cancels the script the actor runs, if it still runs, and lets go of it. */
    fun stopCurrentScript() {
        val current = script ?: return
        if (current.isRunning) current.cancel()
        script = null
    }
}
