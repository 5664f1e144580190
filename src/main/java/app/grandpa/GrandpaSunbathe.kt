/*
 * Runs grandpa's sunbathing: he picks one of three spots, gets there, plays the start animation,
 * and on each onInit call queues a random idle or roll, until rain or an elapsed time over 120
 * makes him roll back if he is on his stomach, play the end, and go home. onStart also tags the
 * owner with a random naked layer. Every sunbathe animation plays at 0.75 speed through
 * getTrackSpeed. Rain only sets a flag, so the current animation finishes before the exit.
 */
package app.grandpa

import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.PlayAnimationAction
import app.animal.action.RouteToNodeCommand
import app.events.EventBus
import app.layers.WeightedPicker
import app.village.HumanSpineController
import graphics.math.Vec2
import spine.actor.SpineActor

class GrandpaSunbathe(actor: SpineActor, flags: Int = 0)
    : BaseScene("grandpa_sunbathe", actor, flags), EventBus.Listener<Any> {
    private var raining = false

    /**
     * getTrackSpeed applies this to every name in animations.
     */
    private val sunbatheScale = 0.75f
    private val animations = arrayOf(
            "sunbathe/start",
            "sunbathe/end",
            "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2"
    )

    /**
     * idle_stomach, rotation and rotation2 are never blocked.
     */
    override fun isAnimationBlocked(baseAnim: String): Boolean {
        if (listOf(animations[4], animations[5], animations[6]).contains(baseAnim)) return false
        return super.isAnimationBlocked(baseAnim)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            raining = true
        }
    }

    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        return when {
            walkAnim == animations[1] -> if (z) "rotation/0" else null
            else -> super.getFlipAnimation(walkAnim, z)
        }
    }

    override fun onInit() {
        val rotations = listOf(animations[4], animations[5])
        // True while track 0 shows idle_stomach or rotation, meaning he is lying on his stomach;
        // rotation2 then turns him back.
        val isRotation = rotations.contains(spineActor.trackNames[0])
        if (raining || elapsedTime > 120) {
            if (isRotation) {
                addCommand(PlayAnimationAction(animations[6]))
            }
            addCommand(PlayAnimationAction(animations[1]))
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
            return
        }
        if (isRotation) {
            // On his stomach he stays put with weight 3 or rolls back with weight 1.
            when (WeightedPicker(*arrayOf(Pair(3f, 0), Pair(1f, 1))).pick()) {
                0 -> {
                    addCommand(PlayAnimationAction(animations[4]))
                }
                1 -> {
                    addCommand(PlayAnimationAction(animations[6]))
                }
            }
        } else {
            // On his back he plays idle or idle2 (weight 2 each) or rolls onto his stomach (weight
            // 1).
            when (WeightedPicker(*arrayOf(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2))).pick()) {
                0 -> {
                    addCommand(PlayAnimationAction(animations[2]))
                }
                1 -> {
                    addCommand(PlayAnimationAction(animations[3]))
                }
                2 -> {
                    addCommand(PlayAnimationAction(animations[5]))
                }
            }
        }
    }

    override fun onFinished() {
        super.onFinished()
        eventBus.unsubscribeFromAll(this)
    }

    override fun onStart() {
        // s scales the spot offset; for nextFloat in [0, 1) it falls in [0.4, 0.6).
        val s = 0.4f + (lazyKey.nextFloat() * 0.2f)
        var d: Vec2
        var offset: Int
        // Example with s = 0.5, node 0 at (200, 0) and node 2 at (0, 0): d is (100, 0), and he is
        // placed at node 0 with offset -(100, 0).
        when(lazyKey.nextInt(3)) {
            0 -> {
                d = navGrid.getNode(0).position.subtract(navGrid.getNode(2).position).multiplyScalar(s)
                offset = 0
            }
            1 -> {
                d = navGrid.getNode(1).position.subtract(navGrid.getNode(3).position).multiplyScalar(s)
                offset = 1
            }
            else -> {
                d = Vec2(50f * s, 100f)
                offset = 0
            }
        }
        owner.itemTag = BaseScene.nakedLayers.random() as String
        if (hasFlag(1)) {
            // Spawning uses the negated d, matching the walking branch; spots on node 1 also face
            // direction 1.
            spawn(offset, d.negate())
            if (offset != 0) {
                directionIndex = 1
            }
        } else {
            addHomeOutSpawn()
            if (offset == 1) {
                // The node 1 spot is reached by first moving to node 3.
                addCommand(MoveAction2(3, MoveAction2.MoveType.MOVE))
            }
            val moveAction = MoveAction2(offset, MoveAction2.MoveType.MOVE_OFFSET)
            moveAction.offset = d.negate()
            addCommand(moveAction)
        }
        // The start animation is queued after the approach in both branches.
        addCommand(PlayAnimationAction(animations[0]))
        super.onStart()
        eventBus.subscribe("rain", this)
    }

    override fun onEvent(event: Any) {
        onRainEvent(event as EventBus.Event)
    }

    /**
     * Any other animation keeps the base speed.
     */
    override fun getTrackSpeed(track: Int, anim: String): Float {
        return when {
            anim in animations -> sunbatheScale
            else -> super.getTrackSpeed(track, anim)
        }
    }

    companion object
}
