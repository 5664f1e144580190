/*
 * Runs a skiing scene in which the actor crosses the screen along a navigation subgraph and keeps
 * looping random ski animations until the scene stops. setupScene or onInit places the actor at
 * one screen edge through moveAlongRoad, which queues a route toward the far end and sets the
 * horizontal velocity. onStart then begins the animation loop, and each loop's completion callback
 * picks the next run. Road events from the EventBus toggle onRoad, which both baseSpeed and the
 * companion speedForAnimation read. runIndex is shared by playRun and updateSpeed, so the velocity
 * follows the animation chosen before the last updateSpeed call.
 */
package app.grandpa

import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.RouteToNodeCommand
import app.events.EventBus
import app.village.ScriptBase2
import graphics.math.Vec2
import mood.Mood
import rs.core.print
import spine.actor.SpineActor
import util.DirectionUtil

class GrandpaSki(actor: SpineActor, mood: Mood, index: Int = 0): BaseScene("grandpa_ski", actor, index), EventBus.Listener<Any> {

    /**
     * Indexed by runIndex, so the order matters: updateSpeed and speedForAnimation tie index 0, 1
     * and 2 to speeds 12, 8 and 5.
     */
    private val skiAnims = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    private var runIndex = 0
    /**
     * A beware_road event sets it, and only a disappear event sent by the actor named tractor
     * clears it; it halves the walk speed and switches the baseSpeed formula.
     */
    private var onRoad = false
    /**
     * Compared with "run_through" in setupScene and startRandomRun; any other value, including
     * null, gives the random-side, random-animation behaviour.
     */
    var mode: String? = null

    init {
        inertiaMode = ScriptBase2.Inertia.INERTIA
        inertia = 0.5f
        // This grid comes from fixed node ids; onInit replaces it with the subgraph from
        // gameContext.slotIndexesA.
        navGrid = gameContext.backdrop.subgraph(listOf(24, 5, 1, 21, 22))
        autoFlip = false
        // Animation-driven motion goes through speedForAnimation, which returns NaN for any
        // animation it does not know.
        spineActor.setMotionFunction { name, f -> speedForAnimation(this, name, f) }
    }

    override val baseSpeed: Float
        get() {
            val state = spineObject.state
            val current = state.getCurrent(0) ?: return 0f
            val anim = current.animationName
            val trackTime = current.trackTime
            return if (anim == skiAnims[2]) {
                val p: Vec2 = navGrid.nearestPointOnEdge(getWorldPosition())
                // On the road the actor is pulled toward 20 units from the edge: an offset of 30
                // gives (30 - 20) * -0.1 = -1.
                if (onRoad) {
                    (getWorldPosition().values[1] - p.values[1] - 20) * -0.1f
                } else {
                    // Off the road the offset term gets an extra push in two frame windows; for
                    // example, offset 10 at frame 15 gives -1 + -1 = -2.
                    val dz = (getWorldPosition().values[1] - p.values[1]) * 0.1f
                    // frame ranges at 30 frames per second
                    -dz + if (trackTime in 10 / 30f..21 / 30f) -1f else if (trackTime in 32 / 30f..43 / 30f) 1f else 0f
                }
            } else super.baseSpeed

        }

    /**
     * z is the screen x where the run starts. Past half the view width the actor starts on the
     * right, is nudged 45 units further right, faces directionIndex 1 and routes to the leftmost
     * node with offset -50. The left case mirrors this.
     */
    private fun moveAlongRoad(z: Float) {
        val worldPos: Vec2 = Vec2(z, 0f)
        val isRightSide = z > landscape.viewWidth * 0.5f
        // snap the actor onto the grid and place it on screen
        for (i in 0..4) {
            val actorPos: Vec2 = Vec2(actor.worldX, actor.worldZ)
            val p: Vec2 = navGrid.nearestPointOnEdge(actorPos)
            actor.worldZ = p.values[1]
            val localPos: Vec2 = parentContainer.globalToLocal(worldPos)
            actor.screenX = localPos.values[0]
        }
        if (isRightSide) {
            actor.worldX = actor.worldX + 45
            directionIndex = 1
            addCommand(RouteToNodeSki(navGrid.findLeftmostNode(), Vec2(-50, 0)))
        } else {
            actor.worldX = actor.worldX - 45
            directionIndex = 2
            addCommand(RouteToNodeSki(navGrid.findRightmostNode(), Vec2(50, 0)))
        }
        // Must run after directionIndex is set, because the velocity sign comes from it.
        updateSpeed()
    }

    private fun updateSpeed() {
        // The speed is sign(directionIndex) * 0.4 times the value for runIndex: index 0 gives 0.4
        // * 12 = 4.8, and index 2 gives 2.0. The z component is zeroed.
        val vel = DirectionUtil.sign(directionIndex) * 0.8f * .5f
        velocity.values[2] = 0f
        velocity.values[0] = vel * when (runIndex) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        }
    }

    override fun onStart() {
        super.onStart()
        // startRandomRun sets runIndex first, so the following updateSpeed uses the new
        // animation's speed.
        startRandomRun()
        updateSpeed()
    }

    override fun onEvent(e: Any) {
        onSkiEvent(e as EventBus.Event)
    }

    fun onSkiEvent(e: EventBus.Event) {
        if (verbose) print("===" + actor.name + "." + "onEvent(${e.type})")
        when (e.type) {
            "beware_road" -> {
                onRoad = true
                val te = spineActor.trackEntries[0]
                // The listener on the current track-0 entry is detached before ski/walk is queued
                // four times.
                te?.removeListener()
                playRun(2, 4)
            }
            "disappear" -> {
                // A disappear event without a sender throws IllegalStateException.
                val sender = e.sender ?: error("Required value was null.")
                if (sender.actor.name == "tractor") {
                    onRoad = false
                }
            }
        }
    }

    override fun onInit() {
        navGrid = gameContext.backdrop.subgraph(gameContext.slotIndexesA)
        // The start side follows the sign of worldX: a positive value starts at the right edge,
        // and anything else starts at the left.
        if (actor.worldX > 0) {
            moveAlongRoad(landscape.viewWidth.toFloat())
        } else {
            moveAlongRoad(0f)
        }
        // Queued after the route command that moveAlongRoad added.
        addCommand(EndAction())
    }

    override fun onExit() {
        super.onExit()
        eventBus.unsubscribeFromAll(this)
    }

    override fun setupScene() {
        // A run-through sets no skin override; otherwise the scene uses "sport2".
        owner.setSkinOverride(if (mode == "run_through") null else "sport2")
        prepareSpine()
        // A run-through always enters from the left; otherwise lazyKey.nextInt(2) picks the left
        // (0) or right (1) edge.
        if (mode == "run_through") {
            moveAlongRoad(0f)
            addCommand(EndAction())
        } else {
            when (lazyKey.nextInt(2)) {
                0 -> {
                    moveAlongRoad(0f)
                }
                1 -> {
                    moveAlongRoad(landscape.viewWidth.toFloat())
                }
            }
        }
        // Both subscriptions are dropped in onExit through unsubscribeFromAll.
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("disappear", this)
    }

    private fun startRandomRun() {
        // A run-through always uses ski/push2 with a times value of 0 or 1; otherwise any of the
        // three animations is chosen, with times from nextInt(2, 5).
        if (mode == "run_through") {
            runIndex = 0
            playRun(0, lazyKey.nextInt(2))
        } else {
            runIndex = lazyKey.nextInt(skiAnims.size)
            playRun(runIndex, lazyKey.nextInt(2, 5))
        }
    }

    /**
     * Plays the animation times - 1 times, then once more with a completion callback that starts a
     * new random run while the scene is running. A times value of 3 gives two loop calls plus the
     * final one, and a value of 0 or 1 gives only the final call. Only the first loop call passes
     * false as the last argument.
     */
    private fun playRun(i: Int, times: Int) {
        val anim = skiAnims[i]
        runIndex = i
        for (i in 0..<times - 1) {
            playAnimation(0, anim, false, i > 0)
        }
        val te = playAnimation(0, anim, false, true)
        te?.runOnComplete {
            if (isRunning) startRandomRun()
        }
    }

    /**
     * A route step that does not change worldX or worldZ: it shows the actor, stores its current
     * world position as the script's positionOffset and reports completion at once.
     */
    class MoveSki(target: Int, type: MoveAction2.MoveType) : MoveAction2(target, type) {

        override val taskName: String
            get() = "moveSki(dst=${targetIndex}, $moveType)"

        override fun moveToTarget(index: Int): Boolean {
            script.actor.isVisible = true
            script.positionOffset = Vec2(script.actor.worldX, script.actor.worldZ)
            return true
        }
    }

    /**
     * Every step of this route is a MoveSki.
     */
    class RouteToNodeSki(index: Int, offset: Vec2) : RouteToNodeCommand(index, offset, true) {
        override val taskName: String = "routeToNodeSki($index, $offset)"

        override fun createRouteStep(i: Int, moveType: MoveAction2.MoveType): MoveAction2 {
            return MoveSki(i, moveType)
        }
    }

    companion object {
        /**
         * Returns the speed for name at the current track-0 time. It is non-zero only inside each
         * animation's frame windows (push2 12, walk2 8, walk 5, or 2.5 on the road) and NaN for
         * other animations. It throws if track 0 has no entry.
         */
        private fun speedForAnimation(ski: GrandpaSki, name: String, scale: Float): Float {
            val state = ski.spineObject.state
            val track = state.getCurrent(0) ?: error("Required value was null.")
            val trackTime = track.trackTime
            // frame ranges at 30 frames per second
            return when {
                name == ski.skiAnims[0] -> if (trackTime in 4 / 30f..13 / 30f ||
                    trackTime in 48 / 30f..60 / 30f
                ) 12f else 0f

                name == ski.skiAnims[1] -> if (trackTime in 4 / 30f..14 / 30f ||
                    trackTime in 33 / 30f..44 / 30f
                ) 8f else 0f

                name == ski.skiAnims[2] -> if (trackTime in 10 / 30f..21 / 30f ||
                    trackTime in 32 / 30f..46 / 30f
                ) (if (ski.onRoad) 2.5f else 5f) else 0f

                else -> Float.NaN
            }
        }
    }


}
