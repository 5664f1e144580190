/*
 * Runs a grandpa digging scene. onStart picks one of two nav nodes as the dig spot and either
 * teleports there or queues a walk to it. onInit queues each new batch of tasks from initialState,
 * the current track and whether rain or 180 seconds of elapsed time has ended the dig. The inner
 * Action classes do the work: DigsTask loops the dig and pushes the actor sideways, DigDeepTask
 * runs a hole sequence with an extra skeleton, and the small tasks toggle items or wait on track
 * 0. A rain event sets rainStarted, which ends DigsTask and sends onInit to its wrap-up branch.
 */
package app.grandpa

import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.ResetAction
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.animal.action.WaitAction
import app.events.EventBus
import mood.Mood
import graphics.math.Vec2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

class GrandpaDigging(actor: SpineActor, private val mood: Mood, layerMask: Int = 0) : BaseScene("grandpa_digging", actor, layerMask), EventBus.Listener<EventBus.Event> {
    /**
     * Set only by a rain event and never cleared, so once true every later onInit takes the
     * wrap-up branch.
     */
    private var rainStarted = false
    /**
     * Set when DigDeepTask's track ends; from then on onUpdate lowers the extra skeleton's alpha
     * on each update.
     */
    private var fadingOut = false
    /**
     * Nav node id of the dig spot, 36 or 20, chosen in onStart and reused by the MoveAction2
     * commands queued in onInit.
     */
    private var variant = 0
    /**
     * Extra skeleton for hole and oil effects, loaded in onPrepare and disposed in dispose.
     */
    private var diggingAdd: SpineActor? = null
    /**
     * The three flags below mirror what is attached to the human, so the setters can skip repeated
     * calls and never attach or remove an item twice.
     */
    private var shovelShown = false
    private var shovelLayerOneShown = false
    private var chestShown = false
    /**
     * ActionTask and the other tasks pick animations from this array by index, so reordering it
     * changes which animation each queued task plays; for example ActionTask(3) plays
     * "diging/dig_finish2".
     */
    private val animNames = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    private val extraAnimNames = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Drawn once per instance as 0 or 1 and used by onInit to choose between the plain digging
     * loop and the dig-deep sequence.
     */
    private val initialState = lazyKey.nextInt(2)
    /**
     * Start point for DigsTask's distance check; onStart sets it to the dig spot and each DigsTask
     * start overwrites it with the current position.
     */
    private var digPos = Vec2(0f, 0f)
    /**
     * Set by BeginLineTask and compared with the actor's X in onInit to decide whether to turn
     * back.
     */
    private var treasurePos = Vec2(0f, 0f)

    init {
        // Marks the human as holding items before any task runs; queueIntro and onStart read
        // isHoldingItem to decide on StretchState.
        human.setHoldingItems(true)
        // Moves the actor only during the shovel-push phase of the dig animation
        spineActor.setMotionFunction { name, _ ->
            val current = checkNotNull(spineObject.state.getCurrent(0))
            // Phase is the fraction of the current loop, e.g. trackTime 3.4 over duration 2 gives
            // 1.7 % 1 = 0.7, which falls inside the window, so the step is stepSpeed * 0.4; at
            // trackTime 2.5 the phase is 0.25 and the step is 0.
            val phase = current.trackTime / current.trackDuration % 1.0f
            if (name == animNames[0]) {
                if (phase in 0.59574467f..0.85106385f) spineActor.stepSpeed * 0.4f else 0f
            } else {
                // Returns NaN for any animation other than the dig loop.
                Float.NaN
            }
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        loadSkeleton("chest", "animation", 1.0f)
        loadSkeleton("shovel", "animation", 1.0f)
        // Loaded at the actor's scale and flipped, unlike the chest and shovel, which use scale 1.
        val spine = loadSkeleton("diging_add", extraAnimNames[2], actor.scale).also {
            it.setFlipState(1)
        }
        diggingAdd = spine
    }

    override fun onInit() {
        // True only when track 0 is currently playing the dig loop.
        val isDig = listOf(animNames[0]).contains(spineActor.trackNames[0])
        // Rain or more than 180 seconds of scene time skips further digging and queues the finish
        // animation, a walk away and the end of the scene.
        val active = (rainStarted || this.elapsedTime > 180.0f)
        if (active) {
            addCommand(ActionTask(3))
            addCommand(ShowSpadeTask(true))
            addCommand(MoveAction2(variant, MoveAction2.MoveType.MOVE))
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
        } else {
            when (initialState) {
                0 -> {
                    if (isDig) {
                        // Continues digging with a 4-in-5 chance; otherwise the treasure branch
                        // runs.
                        if (lazyKey.nextInt(5) != 0) {
                            // Higher mood intensity lowers the pause chance, e.g. intensity 0.75
                            // gives sqrt(0.25) = 0.5; an intensity above 1 yields NaN, the
                            // comparison is then false and no pause is queued.
                            val bias = sqrt(1.0f - mood.intensity()).toFloat()
                            val shouldPause = lazyKey.nextFloat() < bias

                            // For example, an actor at X 300 with treasurePos X 100 gives dx 200,
                            // which exceeds 125 to the right, so the actor turns with TurnTask(1)
                            // and starts a new line.
                            val dx = actor.worldX - treasurePos.values[0]
                            val farRight = dx > 0 && Math.abs(dx) > 125.0f
                            val farLeft = dx < 0 && Math.abs(dx) > 125.0f
                            when {
                                farRight -> {
                                    if (shouldPause) addCommand(ActionTask(5))
                                    addCommand(TurnTask(1))
                                    addCommand(BeginLineTask())
                                    addCommand(DigsTask(10))
                                }
                                farLeft -> {
                                    if (shouldPause) addCommand(ActionTask(5))
                                    addCommand(TurnTask(2))
                                    addCommand(BeginLineTask())
                                    addCommand(DigsTask(10))
                                }
                                // Near the line start, the dig is split by a pause of the same
                                // total length, 75 + 65 = 140.
                                shouldPause -> {
                                    addCommand(DigsTask(75))
                                    addCommand(ActionTask(5))
                                    addCommand(DigsTask(65))
                                }
                                else -> {
                                    addCommand(DigsTask(140))
                                }
                            }
                        } else {
                            addCommand(TreasureTask())
                            addCommand(MoveAction2(variant, MoveAction2.MoveType.MOVE))
                            addCommand(RouteToNodeCommand(2))
                            addCommand(DoneAction())
                            addCommand(HomeInTask())
                            addCommand(EndAction())
                        }
                    } else {
                        addCommand(ShowSpadeTask(false))
                        addCommand(ActionTask(1))
                        addCommand(BeginLineTask())
                        addCommand(DigsTask(10))
                    }
                }
                1 -> {
                    addCommand(ShowSpadeTask(false))
                    addCommand(ActionTask(1))
                    addCommand(BeginLineTask())
                    addCommand(DigsTask(10))
                    // Depth 0 to 3 selects the follow-up animations and the item that DigDeepTask
                    // shows at the end.
                    val digDepth = lazyKey.nextInt(4)
                    addCommand(DigDeepTask(digDepth))
                    addCommand(MoveAction2(variant, MoveAction2.MoveType.MOVE))
                    addCommand(RouteToNodeCommand(2))
                    addCommand(DoneAction())
                    addCommand(HomeInTask())
                    addCommand(EndAction())
                }
            }
        }
    }

    override fun dispose() {
        // Disposes the extra skeleton, drops both items from the human and leaves the event bus
        // before the base cleanup.
        diggingAdd?.dispose()

        human.removeItem("chest")
        human.removeItem("shovel")
        eventBus.unsubscribeFromAll(this)
        super.dispose()
    }

    /**
     * Queues a detour out from home, to node 3 or 34 depending on the variant, a scratch-head
     * action and a return home with a one-second wait before the dig walk.
     */
    private fun queueIntro(variant: Int) {
        addCommand(HomeOutTask())
        if (mood.isActive() && !human.isHoldingItem) {
            addCommand(StretchState())
        }
        // The variant is checked again here because the intro uses a different route node for each
        // dig spot.
        if (variant == 20) {
            addCommand(RouteToNodeCommand(3))
        } else {
            addCommand(RouteToNodeCommand(34))
        }
        addCommand(ResetAction())
        addCommand(ActionTask(16))
        addCommand(RouteToNodeCommand(2))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(WaitAction(1000))
    }

    override fun onStart() {
        // Stays zero for variant 36, so only the node-20 path uses an offset.
        var delta = Vec2(0f)
        // Uses Kotlin's default random source, not lazyKey.
        variant = listOf(36, 20).random()
        if (variant == 20) {
            // The dig spot lies past node 20 on the line from node 3, e.g. node 20 at (10, 0) and
            // node 3 at (0, 0) give delta (9.9, 0) and digPos (19.9, 0); the walk routes to node 3
            // and then moves by this same delta.
            delta = navGrid.getNode(variant).pos.subtract(navGrid.getNode(3).pos).multiplyScalar(0.99f)
            digPos = navGrid.getNode(variant).pos.add(delta)
        } else {
            digPos = navGrid.getNode(variant).pos
        }
        // With flag 1 the actor appears at the dig spot at once, facing direction 2 for node 20;
        // otherwise a walk there is queued.
        if (hasFlag(1)) {
            teleport(digPos)
            if (variant == 20) {
                directionIndex = 2
            }
        } else {
            // Adds the intro detour with a 1-in-5 chance.
            if (lazyKey.nextInt(5) == 0) {
                queueIntro(variant)
            }
            addCommand(ShowSpadeTask(true))
            addHomeOutSpawn()
            if (mood.isActive() && !human.isHoldingItem) {
                addCommand(StretchState())
            }
            if (variant == 20) {
                addCommand(RouteToNodeCommand(3))
                addCommand(MoveAction2(variant, MoveAction2.MoveType.MOVE_OFFSET).apply {
                    offset = delta
                })
            } else {
                addCommand(RouteToNodeCommand(variant))
            }
            addCommand(ResetAction())
        }
        super.onStart()
        // Subscribes after the base start, and dispose removes all subscriptions for this
        // listener.
        eventBus.subscribe("rain", this)
    }

    private fun getSpineObject(): SpineObject? {
        return diggingAdd?.spineObject
    }

    /**
     * Forwards Spine events from this track entry so that sound events play; a null entry is
     * ignored.
     */
    private fun attachTrackListener(entry: SpineTrackEntry?) {
        entry?.setListener { state, type, trackEntry, eventName ->
            onSpineEvent(state, type, trackEntry, eventName)
        }
    }

    private fun onSpineEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
        // An event named, for example, "snd_dig" plays "dig.ogg", with the four-character prefix
        // stripped.
        if (type == 5 && eventName.startsWith("snd_")) {
            val soundName = eventName.substring(4)
            playSound("$soundName.ogg")
        }
    }

    /**
     * Same attach as setShovelVisibleInternal but on hand index 1, with its own flag, and hiding
     * removes the same "shovel" item.
     */
    private fun setShovelLayerOneVisible(visible: Boolean) {
        if (visible == shovelLayerOneShown) return
        shovelLayerOneShown = visible
        if (visible) {
            val off = Vec2(-65f, 55f).rotateDegrees(-130f)
            // The grip offset (-65, 55) is rotated by -130 degrees to match the 130-degree item
            // rotation.
            human.attachItemToHand(1, 0, "shovel", null, 0.0f, 1.0f, off, Vec2(0f), 0.0f, 130f)
        } else {
            human.removeItem("shovel")
        }
    }

    private fun setShovelVisibleInternal(visible: Boolean) {
        if (visible == shovelShown) return
        shovelShown = visible
        if (visible) {
            val off = Vec2(-65f, 55f).rotateDegrees(-130f)
            human.attachItemToHand(0, 0, "shovel", null, 0.0f, 1.0f, off, Vec2(0f), 0.0f, 130f)
        } else {
            human.removeItem("shovel")
        }
    }

    private fun setChestVisibleInternal(visible: Boolean) {
        if (visible == chestShown) return
        chestShown = visible
        if (visible) {
            human.attachItemToHand(0, 2, "chest", null, 0.0f, 1.0f, Vec2(0f, 10f))
        } else {
            human.removeItem("chest")
        }
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val spine = getSpineObject()
        if (fadingOut && spine != null) {
            // Alpha falls by deltaMs / 9000 per update, so it goes from 1 to 0 over nine seconds,
            // e.g. 16 ms lowers it by about 0.0018.
            val alpha = spine.alpha - (deltaMs / 1000f) / 9f
            spine.alpha = alpha
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Returning 0 switches instantly, with no mix, away from "diging/hole_shovel" and into the
        // start, finish and throw-out animations.
        if (cur == animNames[13]) return 0f
        if (listOf(animNames[1], animNames[3], animNames[8], animNames[9]).contains(next)) return 0f
        return super.getTransitionTime(cur, next)
    }

    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        return when {
            // This branch must come before the contains check, since the dig and sweat animations
            // are also in animNames and would otherwise get "rotation/0".
            walkAnim == animNames[0] || walkAnim == animNames[5] -> {
                if (z) animNames[4] else null
            }
            animNames.contains(walkAnim) -> {
                if (z) "rotation/0" else null
            }
            else -> {
                super.getFlipAnimation(walkAnim, z)
            }
        }
    }

    override fun onEvent(event: EventBus.Event) {
        when (event.type) {
            "rain" -> {
                rainStarted = true
                // Only the flag and a mode change happen here; the running DigsTask sees the flag
                // on its next update and completes.
                addCommand(SetModeCommand("run"))
            }
        }
    }

    inner class BeginLineTask : Action() {
        private val lineName = "beginLine"

        override fun describe(): String = lineName

        override fun start() {
            // Only records the line start and finishes in the same call, so the next task begins
            // at once.
            treasurePos = getWorldPosition()
            this@GrandpaDigging.setState(CompleteTask())
        }
    }

    inner class DigsTask(val maxDistance: Int) : Action() {
        private val digsName = "digs($maxDistance)"

        override fun describe(): String = digsName

        override fun start() {
            digPos = getWorldPosition()
            val anim = animNames[0]
            // The dig loop drives spineActor.motionValue through the motion function set in init.
            val entry = playAnimation(0, anim, loop = true)
            attachTrackListener(entry)
        }

        override fun update(delta: Float) {
            // The sign of directionIndex picks the push direction, and a zero motion value,
            // outside the shovel push, applies force with the small radius 6.
            val dir = directionIndex.sign
            val amp = spineActor.motionValue
            val applied = amp * dir
            val radius = if (amp > 0f) runRadius else 6f
            applyForce(Vec2(applied, 0f), radius, delta)

            // Distance is measured on X only from where this task started, e.g. digPos X 100 and
            // actor X 215 give 115, still short of DigsTask(140).
            val traveled = abs(actor.worldX - digPos.values[0])
            if (rainStarted || this@GrandpaDigging.elapsedTime > 180.0f || traveled >= maxDistance) {
                this@GrandpaDigging.setState(CompleteTask())
            }
        }
    }

    inner class ActionTask(val actionIndex: Int) : Action() {
        private val actionName = "action($actionIndex)"

        override fun describe(): String = actionName

        override fun start() {
            val anim = animNames[actionIndex]
            playAnimation(0, anim, loop = false)
        }

        override fun update(delta: Float) {
            // Blocks the queue until the one-shot animation on track 0 finishes.
            waitTrack(0, delta)
        }
    }

    inner class DigDeepTask(val digDepth: Int) : Action() {
        private val digName = "digDeep"

        override fun describe(): String = digName

        override fun start() {
            val entry = playAnimation(0, animNames[6], loop = false)
            attachTrackListener(entry)

            diggingAdd?.direction = actor.direction
            // A zero default mix makes the extra skeleton jump straight to dig_hole without
            // blending.
            getSpineObject()?.defaultMix = 0f
            getSpineObject()?.setAnimation(0, extraAnimNames[0], false)

            // Each depth queues its follow-up only after dig_hole completes; depths 0 to 2 hide
            // the shovel there, while depth 3 keeps it.
            when (digDepth) {
                0 -> entry?.runOnComplete {
                    playAnimation(0, animNames[10], loop = false)
                    setShovelVisibleInternal(false)
                }
                1 -> entry?.runOnComplete {
                    playAnimation(0, animNames[7], loop = false)
                    playAnimation(0, animNames[15], false, true)
                    getSpineObject()?.setAnimation(0, extraAnimNames[2], false)
                    setShovelVisibleInternal(false)
                }
                2 -> entry?.runOnComplete {
                    attachTrackListener(playAnimation(0, animNames[9], loop = false))
                    playAnimation(0, animNames[12], false, true)
                    playAnimation(0, animNames[14], false, true)
                    setShovelVisibleInternal(false)
                }
                3 -> entry?.runOnComplete {
                    attachTrackListener(playAnimation(0, animNames[8], loop = false))
                    playAnimation(0, animNames[11], false, true)
                    attachTrackListener(playAnimation(0, animNames[13], false, true))
                }
            }
        }

        override fun update(delta: Float) {
            // Keeps the extra skeleton visible and 4 units above the actor on every update, since
            // it is placed nowhere else.
            this@GrandpaDigging.diggingAdd?.isVisible = true
            this@GrandpaDigging.diggingAdd?.worldX = this@GrandpaDigging.actor.worldX
            this@GrandpaDigging.diggingAdd?.worldY = this@GrandpaDigging.actor.worldY + 4f
            this@GrandpaDigging.diggingAdd?.worldZ = this@GrandpaDigging.actor.worldZ

            // When track 0 ends, the extra skeleton starts fading, depth 2 attaches the chest and
            // depth 3 attaches the shovel to both hands.
            waitTrack(0, delta) {
                fadingOut = true
                when (digDepth) {
                    2 -> setChestVisibleInternal(true)
                    3 -> {
                        setShovelVisibleInternal(true)
                        setShovelLayerOneVisible(true)
                    }
                }
            }
        }
    }

    inner class TreasureTask : Action() {
        private val treasureName = "treasure"

        override fun describe(): String = treasureName

        override fun start() {
            playAnimation(0, animNames[2], loop = false)
        }

        override fun update(delta: Float) {
            // Attaches the chest once the treasure animation ends; the guard flag makes repeated
            // calls after that do nothing.
            waitTrack(0, delta) {
                setChestVisibleInternal(true)
            }
        }
    }

    inner class ShowSpadeTask(val spadeVisible: Boolean) : Action() {
        private val spadeName = "showSpade($spadeVisible)"

        override fun describe(): String = spadeName

        /**
         * Toggles the shovel and completes immediately, so it takes no time in the queue.
         */
        override fun start() {
            setShovelVisibleInternal(spadeVisible)
            this@GrandpaDigging.setState(CompleteTask())
        }
    }

    companion object
}
