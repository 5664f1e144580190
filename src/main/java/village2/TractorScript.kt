/*
 * Drives one pass of the tractor across the village road and handles the trailer and effects
 * around it. onStart draws the trailer variant, places the tractor just beyond the left or right
 * edge according to startType, and queues a route to the other side. It also starts a silent
 * engine loop and posts a sticky "beware_road" event. onPrepare loads the cistern or cart skeleton
 * for variants 1 and 2. Each onTick lights the tractor while it moves, keeps the trailer hitched
 * behind it and repositions the engine sound, and onDispose removes the trailer, sound and event.
 */
package village2

import app.events.EventBus
import app.animal.action.Action
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.RouteToNodeCommand
import app.task.SoundInstance
import app.village.RegionTracker
import app.village.ScriptBase2
import color.ColorTransforms
import graphics.math.Vec2
import spine.actor.AnimationData
import spine.actor.SpineActor
import util.DirectionUtil

class TractorScript : ScriptBase2 {

    /**
     * The loaded trailer (cistern or cart). It stays null for variant 0 and until its skeleton
     * finishes loading, so onTick tows it only once it exists.
     */
    private var tractor: SpineActor? = null

    /**
     * Possible variants:
     * 0 - Tractor alone
     * 1 - Tractor with cistern
     * 2 - Tractor with cart
     */
    private var variant = 0
    /**
     * 0 enters from the left and 1 from the right; onStart throws for any other value.
     */
    private var startType = 0

    /**
     * Route arguments: the left entry uses the last element (22) and the right entry the first
     * (24).
     */
    private val animationFrames = arrayOf(24, 22)

    private lateinit var engineSound: SoundInstance

    /**
     * The cistern skin chosen in onStart, applied once the cistern skeleton has loaded.
     */
    private var skin = ""

    /** The script's random source (ScriptBase2.lazyKey), drawn from for the tractor's variant. */
    private val random: kotlin.random.Random
        get() = lazyKey

    constructor(actor: SpineActor, startType: Int, scriptId: Int) : super("tractor", actor, scriptId.toUInt()) {
        this.startType = startType
        this.runRadius = 4.0f
        this.navGrid = gameContext.backdrop.createNavGrid(gameContext.slotIndexesA)
    }

    /**
     * super runs first; the trailer is disposed only if one was ever loaded.
     */
    override fun onDispose() {
        super.onDispose()
        this.tractor?.dispose()
        this.engineSound.onReleased()
        eventBus.removeSticky("beware_road")
    }

    override fun onStart() {
        prepareSpine()
        // nextInt(3) gives 0, 1 or 2, one value per documented variant.
        variant = random.nextInt(3)
        if (variant == 1) {
            var region = villageLandscape.seasonHelper.getRegion()
            // Right-side entries and the WEST region always get Cistern_3. Elsewhere one of the
            // three is picked at random, so a left entry outside WEST may get Cistern_1.
            skin = (if (startType == 1 || region === RegionTracker.Region.WEST) {
                listOf("Cistern_3")
            } else listOf("Cistern_1", "Cistern_2", "Cistern_3")).random()
        }

        when (startType) {
            0 -> {
                // Enters from the left side (left edge)
                val screenStart = Vec2(0.0f, 0.0f)
                // Snaps the tractor's depth onto the nearest road edge and puts its screen x at
                // the left screen edge, in container coordinates.
                for (i in 0 until 5) {
                    val pos = Vec2(actor.worldX, actor.worldZ)
                    val snapped = navGrid.snapToGrid(pos)
                    actor.worldZ = snapped.values[1]
                    val moveTarget = container.globalToLocal(screenStart)
                    actor.screenX = moveTarget.values[0]
                }
                // Without flag 1 the tractor starts 1000 world units further left. With it, the
                // start is half its screen width past the edge, plus 400 more world units in the
                // flipped mode.
                if (!hasFlag(1)) {
                    actor.worldX = actor.worldX - 1000.0f
                } else {
                    actor.screenX = actor.screenX - actor.screenWidth / 2.0f
                    if (landscape.context.mode.isFlipped) {
                        actor.worldX = actor.worldX - 400.0f
                    }
                }

                // Direction index 2 pairs with the target (200, 0); the right entry mirrors this
                // with 1 and (-200, 0).
                directionIndex = 2
                var end = Vec2(200, 0)
                var path = animationFrames.last()
                addCommand(RouteToNodeCommand(path, end, true))
            }

            1 -> {
                // Enters from the right side (right edge)
                val screenStart = Vec2(landscape.context.viewport.x, 0f)
                for (i in 0 until 5) {
                    val pos = Vec2(actor.worldX, actor.worldZ)
                    val snapped = navGrid.snapToGrid(pos)
                    actor.worldZ = snapped.values[1]
                    val moveTarget = container.globalToLocal(screenStart)
                    actor.screenX = moveTarget.values[0]
                }
                // Mirror of the left entry: the same offsets, but added instead of subtracted.
                if (!hasFlag(1)) {
                    actor.worldX = actor.worldX + 1000.0f
                } else {
                    actor.screenX = actor.screenX + actor.screenWidth / 2.0f
                    if (landscape.context.mode.isFlipped) {
                        actor.worldX = actor.worldX + 400.0f
                    }
                }

                directionIndex = 1
                var end = Vec2(-200, 0)
                var path = animationFrames.first()
                addCommand(RouteToNodeCommand(path, end, true))
            }

            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }
        // Pushes the actor along its facing at walk speed. With a sign of -1, a walkSpeed of 600
        // gives an x impulse of -600.
        addImpulse(Vec2(spineActor.walkSpeed * DirectionUtil.getSign(directionIndex), 0.0f), runRadius)
        engineSound = playSound("village_tractor_loop.ogg", true)
        // The loop starts silent. applySoundPosition in onTick drives it from then on.
        engineSound.setVolume2(0.0f)
        // All four light layers start with a zero color transform, and onTick sets them again
        // while the tractor moves.
        for (layerName in TractorActor.getLayerNames()) {
            var transform = ColorTransforms.create(0.0f)
            spineObject.setSlotColorTransform(layerName, transform, true)
        }
        // Posted sticky and removed in onDispose, so it stands for the length of the drive.
        eventBus.post(EventBus.Event("beware_road", this, sticky = true))
        super.onStart()
    }

    override fun onTick(tick: Long) {
        super.onTick(tick)

        // The lights change only while a move command is current; otherwise the layers keep their
        // last transform.
        var isMoving = currentCmd is MoveAction2
        if (isMoving) {
            var lightTransform = if (landscape.context.mode.isFlipped) {
                ColorTransforms.create(0.75f)
            } else {
                ColorTransforms.create(0f)
            }
            for (layerName in TractorActor.getLayerNames()) {
                spineObject.setSlotColorTransform(layerName, lightTransform, true)
            }
        }
        // The trailer copies the tractor's facing and sits 130 units behind it in x: with sign 1
        // and worldX 500 it lands at 370. Its Z is one unit more than the tractor's.
        if (this.tractor != null) {
            var dir = DirectionUtil.getSign(actor.direction)
            val tractor = this.tractor!!
            tractor.direction = actor.direction
            tractor.worldX = actor.worldX - 130.0f * dir
            tractor.worldY = actor.worldY
            tractor.worldZ = actor.worldZ + 1.0f
        }
        // Updates the engine loop from the tractor's current position on every tick.
        applySoundPosition(engineSound)
    }

    override fun onInit() {
        // Queues an EndAction as this script's first command.
        addCommand(EndAction())
    }

    override fun setState(v: Action) {
        super.setState(v)
        // Every state change replays the second skin name's animation on track 1.
        playTrack(1, AnimationData(TractorActor.getSkinNames()[1]))
    }

    /**
     * Reads variant, which stays 0 until onStart draws it, and variant 0 adds no trailer. Both
     * trailers take the tractor's scale and load through loadThen.
     */
    override fun onPrepare() {
        super.onPrepare()
        when (variant) {
            1 -> {
                // ------------------------------------------------------
                // Watercart Tractor
                // ------------------------------------------------------
                var baby = SpineActor(landscape)
                baby.assetName = "tractor"
                baby.assetDir = "tractor"
                baby.assetFiles = arrayOf("cistern.skel")
                baby.setAnimationName("move")
                baby.scale = actor.scale
                baby.loadThen { spawnWithSkin(baby, it) }
            }

            2 -> {
                // ------------------------------------------------------
                // Tractor With Cart
                // ------------------------------------------------------
                var baby = SpineActor(landscape)
                baby.assetName = "tractor"
                baby.assetDir = "tractor"
                baby.assetFiles = arrayOf("cart.skel")
                baby.setAnimationName("move")
                baby.scale = actor.scale
                baby.loadThen { spawnActor(baby, it) }
            }
        }
    }

    /**
     * Registers the loaded cistern, applies the skin from onStart and loops its move animation.
     * Only then does it hand the cistern to onTick through tractor.
     */
    private fun spawnWithSkin(baby: SpineActor, obj: SpineActor) {
        gameContext.spineFactory.register(baby)
        baby.spineObject.skeleton.skin = skin
        baby.spineObject.setAnimation(0, "move", true, false)
        container.addChild(baby)
        this.tractor = baby
    }

    /**
     * Works like spawnWithSkin for the cart, but sets no skin.
     */
    private fun spawnActor(baby: SpineActor, obj: SpineActor) {
        gameContext.spineFactory.register(baby)
        baby.spineObject.setAnimation(0, "move", true, false)
        container.addChild(baby)
        this.tractor = baby
    }

    companion object
}

/** The part of the village's walk grid over the given nodes, the tractor's road. */
private fun navigation.Grid.createNavGrid(nodes: List<Int>): navigation.Grid = subgraph(nodes)

/** The nearest point of the grid's edges to [pos]. */
private fun navigation.Grid.snapToGrid(pos: Vec2): Vec2 = nearestPointOnEdge(pos)

/**
 * The view mode is the wallpaper-like one (4), where the uncentered view covers the whole stage:
 * the tractor starts further out and drives with its lights half on. A reading of the name.
 */
private val Int.isFlipped: Boolean
    get() = this == 4
