/*
 * Base for the cow's scripts: a MapTarget with a run radius of 4. It sets crossfade times between
 * the walk, turn, idle and grazing animations. It stretches walk/end's duration to match its
 * slowing motion. It also provides MooTrack, an action that plays a moo animation on track 0 and
 * starts a sound when that animation raises its "snd" event.
 */
package grandma.cow

import spine.actor.AnimationData
import spine.actor.SpineActor
import app.animal.action.Action
import app.layers.RandomUtils
import app.walk.MapTarget
import graphics.math.CurveMath
import graphics.math.Vec2
import debug.DebugFlags
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class CowAnimationBase(actor: SpineActor): MapTarget("cow", actor, 0) {
    init {
        runRadius = 4f
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") return .2f
        if (cur == "walk/default" && next == "walk/end") return .1f
        val names: Array<String> = AnimalActor.animationNames
        // Grazing with the head down blends in and out slowly, over 0.8 s, whatever the other
        // animation is.
        if (cur == names[2] || next == names[2]) return .8f
        if (cur == "walk/default" && next.startsWith("idle/")) return .25f
        return if (next == names[0]) .2f else if (next == "walk/turn") .35f else super.getTransitionTime(cur, next)
    }

    override fun onStart() {
        super.onStart()
        if (DebugFlags.isDebug() || spineActor.started) {
            // Marks the pivot with a red spot in debug builds or once the spine actor has started.
            spineActor.spineObject.setAttachment("pivot", "spot_red")
        }
    }

    override fun getAnimationDuration(animName: String): Float {
        return if (animName == "walk/end") {
            // Area under a straight fall from walkSpeed at time 0 to 0 at time 1, matching
            // walk/end's slowdown in AnimalActor.computeMotionSpeed.
            val area: Float = CurveMath.areaUnderSegment(Vec2(0f, spineActor.walkSpeed), Vec2(1f, 0f))
            // Dividing the area by walkSpeed gives a normalized length, and the result is then
            // shortened by a factor of 1.4.
            calcAnimDistance(animName, spineActor.walkSpeed * spineActor.speed, area / spineActor.walkSpeed) / 1.4f
        } else super.getAnimationDuration(animName)
    }

    inner class MooTrack(private val animName: String) : Action() {
        override fun describe(): String {
            return "moo"
        }

        override fun start() {
            val entry = playTrack(0, AnimationData(animName, false))
            // The listener is set only if playTrack returned an entry.
            entry?.setListener{  state, index, trackEntry, eventName ->  playMooSound(this, this@CowAnimationBase, state, index, trackEntry, eventName) }
        }

        override fun update(f1: Float) {
            waitTrack(0, f1)
        }

        private fun playMooSound(track: MooTrack, cow: CowAnimationBase, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
            // Reacts only to a "snd" event that arrives with index 5.
            if (!(i == 5 && eventName == "snd")) return
            // Only idle/moo_1 picks from three moos; any other name, such as idle/head_moo used by
            // CowIdleScript, always plays moo-02.
            val moo = if (track.animName == "idle/moo_1") RandomUtils.randomElement(arrayOf("moo-01", "moo-03", "moo-04")) else "moo-02"
            cow.playSound("core/$moo")
        }
    }
}
