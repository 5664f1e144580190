/*
 * Base for the horse's scripts, run as a MapTarget on the horse's actor. It reports where the
 * horse is heading and picks the blend time between two clips. Pairs it knows get fixed times; any
 * other pair gets the time set by setTransitionTime, which init makes 4. It also shortens the
 * duration of the walk-end clip.
 */
package app.animals

import graphics.math.CurveMath
import graphics.math.Vec2
import app.walk.MapTarget
import app.animal.action.MoveAction2
import debug.DebugFlags
import spine.actor.SpineActor

/**
 * The fixed name "horse" goes to MapTarget together with the actor this script drives.
 */
abstract class HorseAnimationBase (actor: SpineActor) : MapTarget ("horse", actor) {
    companion object HorseBaseCompanion {

    }

    /** Where the horse heads: the target of its current move, or where it stands when not moving. */
    val targetPoint: Vec2
        get() = (currentCmd as? MoveAction2)?.getTargetPosition(this) ?: getWorldPosition()

    /** The blend between clips that none of the horse's own pairs names and the base would blend. */
    private var transitionTime = 0.25f

    fun setTransitionTime(seconds: Float) {
        transitionTime = seconds
    }

    init {
        // Replaces the 0.25 default, so unnamed pairs blend over 4 unless a caller sets another
        // time.
        setTransitionTime(4f)
    }

    /**
     * The first rule that matches wins, so order matters: walk/default to tracks/kicks gets 0.25
     * from the tracks rule, not 0.2 from the kicks rule, and run/end to the first pasture step
     * gets 0.4, not 0.2. Any pair involving the grass-grazing clip gets 0.8.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        when {
            cur == "walk/default" && next == "walk/turn" -> return 0.2f
            cur == "walk/default" && next == "walk/end" -> return 0.1f
            cur == HorseFigure.animationNames[2] || next == HorseFigure.animationNames[2] -> return 0.8f
            cur == "walk/default" && next.startsWith("tracks/") -> return 0.25f
            cur == "run/default" && next == "run/turn" -> return 0.5f
            cur == "run/default" && next == "run/end" -> return 0.25f
            cur == "run/end" && next == HorseFigure.animationNames[0] -> return 0.4f
            next == HorseFigure.animationNames[0] -> return 0.2f
            next == HorseFigure.animationNames[3] -> return 0.2f
            next == "walk/turn" -> return 0.35f
        }
        val base = super.getTransitionTime(cur, next)
        // A pair the base blends over 0 keeps a hard cut; every other unnamed pair gets
        // transitionTime.
        return if (base == 0f) 0f else transitionTime
    }

    override fun onInit() {
        super.onInit()
        // The red spot is hung on the "pivot" slot only in debug builds or once the actor has
        // started.
        if (DebugFlags.isDebug() || spineActor.started) {
            spineActor.spineObject.setAttachment("pivot", "spot_red")
        }
    }

    override fun getAnimationDuration(animName: String): Float {
        if (animName == "walk/end") {
            // The area under a ramp from walkSpeed down to 0 is divided by walkSpeed below,
            // turning it into a time for calcAnimDistance.
            var endWalkTime = CurveMath.areaUnderSegment(
                Vec2(0f, spineActor.walkSpeed),
                Vec2(1f, 0f)
            )
            // The distance is taken at walkSpeed scaled by the actor's speed, then divided by 1.4,
            // so the walk-end clip runs shorter than that distance alone gives.
            return calcAnimDistance(
                animName,
                spineActor.walkSpeed * spineActor.speed,
                endWalkTime / spineActor.walkSpeed
            ) / 1.4f
        }
        return super.getAnimationDuration(animName)
    }
}
