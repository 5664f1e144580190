/*
 * Sends grandpa to the well and back. He either spawns at node 33 (flag 1) or leaves the house by
 * the well exit animation and routes exactly to node 33. He then takes water, routes to node 2 and
 * goes inside. TakeWaterAction plays his take-water animation together with the well's own spine
 * animation, copying his track time onto the well track every update so both move in step. Turns,
 * home-in and home-out animations and transition times are replaced with "well/" variants, and the
 * motion function gives speed only to well walk animations.
 */
package app.grandpa

import spine.actor.SpineActor
import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.RouteToNodeCommand
import app.village.HumanSpineController
import graphics.math.Vec2
import rs.lib.mp.spine.SpineObject

/**
 * Take water scene grandpa
 */
internal class WellScene(spineActor: SpineActor, flag: Int = 0) : BaseScene("grandpa_well", spineActor, flag) {

    /**
     * Looked up by name in the container on every access rather than cached.
     */
    private val wellActor: SpineActor
        get() = container.getChildByName("well_spn") as SpineActor

    private val spineObject2: SpineObject
        get() = wellActor.spineObject

    init {
        homeOutMargin = 0f
        // Well walk animations move at walkSpeed × speed, for example 100 × 0.5 = 50; every other
        // name gets NaN.
        spineActor.setMotionFunction { name: String, dt: Float ->
            if (name.startsWith("well/") && name.contains("walk")) {
                spineActor.walkSpeed * spineActor.speed
            } else {
                Float.NaN
            }
        }
    }

    override fun startType(): Int {
        return 0
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Home-out starts with no blend, while home_in_45 blends in over 0.25.
        return if (next.contains("home_out")) {
            0f
        } else if (next.contains("home_in_45")) {
            0.25f
        } else super.getTransitionTime(cur, next)
    }

    override fun getHomeInAnimation(index: Int): Pair<String, String> {
        return ("well/home_in_45" to "open_home_in_well")
    }

    override fun getHomeOutAnimation(from45: Boolean): Pair<String, String> {
        // Setting directionIndex is a side effect of every call; require throws
        // IllegalArgumentException when from45 is false, so only "well/home_out" is ever returned.
        directionIndex = 1
        require(from45)
        return (if (from45) "well/home_out" else "") to "open_home_out"
    }

    override fun chooseTurnAnimation(targetAngle: Float, isChain: Boolean): String {
        // Only the "walk" move animation is remapped. Chain turns under 20 degrees keep the empty
        // bucket when directionIndex is 1 and use the full bucket otherwise, while wider chain
        // turns use diagonal_walk_45. Non-chain turns under 20 keep the empty bucket, and wider
        // ones use diagonal_walk_from_45. For example, a chain turn of 30 gives
        // "well/diagonal_walk_45".
        return when (spineActor.moveAnimation) {
            "walk" -> {
                var turnName = "well/walk_empty_bucket"
                if (isChain) {
                    if (targetAngle < 20) {
                        if (directionIndex != 1) {
                            turnName = "well/walk_full_bucket"
                        }
                    } else {
                        turnName = "well/diagonal_walk_45"
                    }
                } else {
                    if (targetAngle < 20) {
                    } else {
                        turnName = "well/diagonal_walk_from_45"
                    }
                }
                turnName
            }
            else -> {
                super.chooseTurnAnimation(targetAngle, isChain)
            }
        }
    }

    override fun onInit() {
    }

    override fun onStart() {
        if (hasFlag(1)) {
            directionIndex = 1
            spawn(33)
        } else {
            addHomeOutSpawn(1)
            val a = RouteToNodeCommand(33)
            a.exact = true
            addCommand(a)
        }
        addCommand(TakeWaterAction())
        addCommand(RouteToNodeCommand(2))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    inner class TakeWaterAction : Action() {

        override val taskName = "takeWater"

        override fun start() {
            playAnimation(0, "well/take_water", false)
            // The well animation starts at the same moment, not looping, so its track time can
            // follow grandpa's.
            spineObject2.setAnimation(0, "animation", false, false)
            // Movement stops while he draws water.
            velocity.set(0f, 0f, 0f)
        }

        override fun update(dt: Float) {
            val trackEntry1 = spineActor.trackEntries[0]
            val trackEntry0 = spineObject2.state.getCurrent(0)
            if (trackEntry1 != null && trackEntry0 != null) {
                // Copying trackTime keeps the well animation on grandpa's timing even when their
                // playback speeds differ.
                trackEntry0.trackTime = trackEntry1.trackTime
            }
            // The action finishes when grandpa's track 0 completes or is empty.
            if (trackEntry1 == null || trackEntry1.isComplete) {
                finish()
            }
        }
    }

    companion object
}
