/*
 * Runs one grandpa mini scene chosen by `variant`, built as a command queue on the scene in
 * onStart. Door variants play a single animation beside the door node (navGrid node 2), then move
 * the actor back onto that node and hide it. Feeding variants walk a random route out from the
 * door, feed the chickens twice, retrace the route in reverse and go home. `canFeed` is the state
 * shared between queued feeding actions. The file also adds a random-route helper on Grid and a
 * colour getter on AmbientLight.
 */
package app.grandpa

import app.animal.action.Action
import app.animal.action.ActionFactory
import app.animal.action.CompleteTask
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.village.HumanSpineController
import app.village.WinterLandscape
import graphics.math.CurveMath
import graphics.math.Mat2
import graphics.math.Vec2
import graphics.math.Vec3
import kotlin.random.Random
import spine.actor.SpineActor
import color.ColorTransforms
import color.ColorUtils2
import landscape4.AmbientLight
import navigation.Grid

/**
 * `variant` indexes the six-entry class table in onStart, so only 0 to 5 are accepted; `order` is
 * passed on as the animation script id.
 */
class GrandpaSingleAction constructor(
    actor: SpineActor,
    private val variant: Int,
    order: Int = 0
) : BaseScene(
    id = "grandpa_single_action",
    actor = actor,
    animationScriptId = order
) {
    /**
     * Lets one FeedChickenAction run feed the chickens once; each run's start sets it back to
     * true.
     */
    private var canFeed = true

    private val actionFactory = ActionFactory()

    /**
     * Positions matter: getTransitionTime checks indices 0, 3, 4 and 5, and each action picks its
     * animation by index.
     */
    private val animNames: Array<String> = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )

    /**
     * Each factory lambda ignores its argument and builds a fresh inner action, so onStart can
     * create any class from the variant table through `create`.
     */
    init {
        actionFactory.register(ShakeFistAction::class) { _ ->
            ShakeFistAction()
        }
        actionFactory.register(FeedChickenAction::class) { _ ->
            FeedChickenAction()
        }
        actionFactory.register(GunAction::class) { _ ->
            GunAction()
        }
        actionFactory.register(PeepOutAction::class) { _ ->
            PeepOutAction()
        }
        actionFactory.register(PeepOutCandleAction::class) { _ ->
            PeepOutCandleAction()
        }
    }

    companion object {}

    /**
     * Door animations start with no blend; for example, next "mini_scene/peep_out" returns 0,
     * while "feed_chicken" uses the base timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        // door animations start without a transition
        if (next == animNames[0] || next == animNames[3] ||
            next == animNames[4] || next == animNames[5]
        ) {
            return 0f
        }

        return super.getTransitionTime(cur, next)
    }

    override fun getFlipAnimation(walkAnim: String, flip: Boolean): String? {
        // Every name in animNames maps to "rotation/0", "schaman" included, so none of them is
        // flipped.
        if (walkAnim in animNames) {
            return "rotation/0"
        }
        return super.getFlipAnimation(walkAnim, flip)
    }

    override fun onInit() {
    }

    override fun onStart() {
        // The actor starts hidden on the door node, 2 units further in z; a door action shows it
        // again in its own start.
        val door0_rollOut = navGrid.getNode(2).pos.copy()
        actor.setWorldX(door0_rollOut.x)
        actor.setWorldZ(door0_rollOut.y + 2f)
        actor.setVisible(false)

        val strollList = listOf<Int>(9, 0, 1, 3)
        // Variant to class: 0 fist, 1 and 2 feeding, 3 gun, 4 peep out, 5 candle.
        val cls = arrayOf(
            ShakeFistAction::class, FeedChickenAction::class, FeedChickenAction::class,
            GunAction::class, PeepOutAction::class, PeepOutCandleAction::class
        )[variant]

        if (cls in listOf(ShakeFistAction::class, GunAction::class, PeepOutAction::class, PeepOutCandleAction::class)) {
            // door actions play in place, without a walk
            addCommand(actionFactory.create(cls))
        } else {
            val randomSteps = strollList.random(Random)
            // Feeding always walks 20 legs.
            val steps = if (cls == FeedChickenAction::class) 20 else randomSteps
            // The route starts at the node nearest the door position set above, so route[0] is
            // where the actor already stands.
            val route = navGrid.findRandomRoute(getWorldPosition(), steps)

            addHomeOutSpawn()
            // walk out along the route
            for (i in 1 until route.size) {
                addCommand(MoveAction2(route[i], MoveAction2.MoveType.MOVE))
            }
            addCommand(actionFactory.create(cls))

            // feeding the chickens is done twice
            if (cls == FeedChickenAction::class) {
                addCommand(FeedChickenAction())
            }

            // walk back along the same route
            for (i in route.size - 2 downTo 0) {
                addCommand(MoveAction2(route[i], MoveAction2.MoveType.MOVE))
            }

            addCommand(DoneAction())
            addCommand(HomeInTask())

        }
        // Both branches end the scene with EndAction.
        addCommand(EndAction())
    }

    /**
     * Base class for the in-place door animations: start shows the actor beside the door and plays
     * matching grandpa and door animations, and update hides it when track 0 finishes.
     */
    abstract inner class DoorAnimAction(
        private val animName: String,
        private val doorName: String,
    ) : Action() {
        override fun start() {
            // appear beside the door
            val door0_rollInPos = navGrid.getNode(2).pos.copy()
            // Placed 100 units left of the door node and 25 units down, facing direction 2.
            actor.setWorldX(door0_rollInPos.x - 100f)
            actor.setWorldY(-25f)
            actor.setWorldZ(door0_rollInPos.y + 2f)
            directionIndex = 2
            actor.setVisible(true)
            actor.setPseudoZ(WinterLandscape.getBasePseudoZ() + 1f)

            // init animation state
            spineActor.trackNames[0] = ""
            playAnimation(0, animName, false)
            // The door plays its own animation at the same speedScale as the actor, then "idle".
            gameContext.doorController.playAnimation(doorName, speedScale)
            gameContext.doorController.playAnimation("idle", speedScale, true)

            // Only the x and z velocity components (data[0], data[2]) are zeroed, so the actor
            // does not drift during the animation.
            val velocity = velocity
            val zero = Vec2(0f)
            velocity.data[0] = zero.x
            velocity.data[2] = zero.y
        }

        /**
         * A missing or finished track both end the action, with the actor returned to the door
         * node at y 0 without the 2-unit z offset.
         */
        override fun update(dt: Float) {
            // check if we're done with the animation
            spineActor.trackEntries[0].let { trackEntry ->
                if (trackEntry == null || trackEntry.isComplete) {
                    val door0_rollOut = navGrid.getNode(2).pos.copy()
                    actor.setWorldX(door0_rollOut.x)
                    actor.setWorldY(0f)
                    actor.setWorldZ(door0_rollOut.y)
                    actor.setVisible(false)

                    setState(CompleteTask())
                    return
                }
            }

        }
    }

    /**
     * Same door sequence, but update also relights the actor and its candle slots on every frame.
     */
    inner class PeepOutCandleAction() : DoorAnimAction(animNames[5], doorName = "peep_out_candle")  {
        override val taskName = "peepOutCandle"

        override fun update(dt: Float) {
            spineActor.trackEntries[0].let { trackEntry ->
                if (trackEntry == null) {
                    setState(CompleteTask())
                    return
                }
                if (trackEntry.isComplete) {
                    val door0_rollOut = navGrid.getNode(2).pos.copy()
                    actor.setWorldX(door0_rollOut.x)
                    actor.setWorldY(0f)
                    actor.setWorldZ(door0_rollOut.y)
                    actor.setVisible(false)
                    applyColorTransform2()

                    setState(CompleteTask())
                    return
                } else {
                    // calculate the color transform for this frame
                    val t = trackEntry.trackTime / trackEntry.trackDuration
                    // The glare rises over the first ~11.8% of the track and falls over the last
                    // ~10.5%, times a flicker. At t = 0.059 the first factor is about 0.5; from
                    // 0.118 to 0.895 both factors are 1.
                    val tGlare = (
                        CurveMath.invLerpClamped(t, 0f, 0.11818182f) *
                        CurveMath.invLerpClamped(t, 1f, 0.8954545f) *
                        ColorUtils2.flicker(elapsedTime, 30f, 0.25f)
                        )
                    // Warm tint (1, 0.6, 0.1), with tGlare kept as the fourth value.
                    val ctGlare = Mat2(1f, 0.6f, 0.1f, tGlare)

                    // The ambient colour's intensity weights the blend below between the
                    // candle-lit transform and startCt.
                    val lightAmount = ColorUtils2.intensity(landscape.context.light.getState())
                    val ct = spineObject.requestColorTransform()
                    // Copied before findColorTransform is handed `ct`, so startCt keeps the values
                    // from before that call.
                    val startCt = ColorTransforms.copy(ct)
                    landscape.context.findColorTransform(ct, actor.getDistanceMeters(), "light")
                    // With tGlare = 1 this gives the tint (0.5, 0.3, 0.05) with a fourth value of
                    // 1.
                    val finalCt = Mat2(Vec3(ctGlare.values[0], ctGlare.values[1], ctGlare.values[2]) * ctGlare.values[3] * 0.5f, 1f)

                    spineObject.setColorTransform(
                        ColorTransforms.interpolate(ColorTransforms.multiply(ct, finalCt), startCt, lightAmount)
                    )
                    spineObject.applyColorTransform()

                    // Candle and flame get 1.75 brightness with the glare as fourth value; the
                    // glare slot gets the tint times 1.75 with 0.6 of the glare.
                    spineObject.setSlotColorTransform("candle", ColorTransforms.multiply(ct, Mat2(Vec3(1.75f), ctGlare.values[3])), true)
                    spineObject.setSlotColorTransform("flame", ColorTransforms.multiply(ct, Mat2(Vec3(1.75f), ctGlare.values[3])), true)
                    spineObject.setSlotColorTransform("fx_0003_glare_2", ColorTransforms.multiply(ct, Mat2(Vec3(ctGlare.values[0], ctGlare.values[1], ctGlare.values[2]) * 1.75f, ctGlare.values[3] * 0.6f)), true)

                }



            }
        }
    }
    inner class PeepOutAction() : DoorAnimAction(animNames[4], doorName = "peep_out")  {
        override val taskName = "peepOut"

    }
    inner class GunAction() : DoorAnimAction(animNames[3], doorName = "go out with a gun")  {
        override val taskName = "gun"

    }
    /**
     * Plays feed_chicken in place on track 0 and feeds 25 once, partway through; waitTrack decides
     * when it ends.
     */
    inner class FeedChickenAction() : Action() {
        override val taskName = "feedChicken"

        override fun update(dt: Float) {
            spineActor.trackEntries[0].let { trackEntry ->

                if (canFeed && trackEntry != null) {
                    val t = trackEntry.trackTime / trackEntry.trackDuration
                    // For example, 0.6 s into a 3 s track gives 0.2, so feeding happens.
                    if (t > 0.15f) {
                        // feed the chickens once, part way through the animation
                        gameContext.getChickens().feed(25)
                        canFeed = false
                    }
                }
            }
            // check if we're done with the animation
            waitTrack(0, dt)
        }

        override fun start() {
            // Reset here so the second queued FeedChickenAction feeds again.
            canFeed = true
            playAnimation(0, animNames[1], false)
        }
    }
    inner class ShakeFistAction() : DoorAnimAction(animNames[0], doorName = "shake one's fist")  {
        override val taskName = "fist"


    }

}

/**
 * A stroll of [steps] legs over the grid's edges from the node nearest [pos]: the node ids in
 * order, the start first (steps 0 gives the start alone; an empty grid gives none). Each leg
 * goes to a random neighbour, not straight back where another one is there; a node without edges
 * ends the walk early.
 */
fun Grid.findRandomRoute(pos: Vec2, steps: Int, random: Random = Random): List<Int> {
    val start = nearestNode(pos)
    // nearestNode's id is checked with findNode; if no such node exists, the route is empty.
    if (findNode(start) == null) return emptyList()
    val route = mutableListOf(start)
    // -1 means the first leg has no node it must avoid.
    var previous = -1
    var current = start
    for (step in 0 until steps) {
        val neighbours = ArrayList<Int>()
        // Edges are read in both directions, so the grid acts as undirected; a node reached by two
        // edges appears twice and is twice as likely to be picked.
        for (i in 0 until edgeCount) {
            val edge = getEdge(i)
            if (edge.from == current) neighbours += edge.to
            else if (edge.to == current) neighbours += edge.from
        }
        if (neighbours.isEmpty()) break
        // Going back to the previous node is allowed only at a dead end.
        val forward = neighbours.filter { it != previous }
        val next = (if (forward.isEmpty()) neighbours else forward).random(random)
        previous = current
        current = next
        route += next
    }
    return route
}

/** The light's state as the scenes weigh it: the resolved ambient colour (0xRRGGBB). */
fun AmbientLight.getState(): Int = getResolvedColor()

/**
 * Lets the candle code write `Vec3 * Float`.
 */
private operator fun Vec3.times(s: Float): Vec3 = multiplyScalar(s)
