/*
 * Scripts a scene in which the human walks to node 8 beside a tree, kicks and shakes it in ways
 * that depend on the season, and then goes home. doStart queues TreeAction and ShakeMegaAction
 * commands. Each one plays a human animation on track 0 and an animation on the "tree_spn" child
 * skeleton, and can also play an animation on the treeActor skeleton. Sounds fire only on
 * animation events of type 5 named "snd". treeActor is loaded in onPrepare, fades out in doTick
 * once started is set, and is hidden in doFinish. A "rain" event replaces the queued commands with
 * an umbrella walk to node 2 and home.
 */
package app.grandpa

import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.RouteToNodeCommand
import mood.Mood
import color.colorTransform
import app.events.EventBus
import graphics.math.Vec2
import graphics.math.Vec3
import kotlin.math.exp
import rs.lib.mp.spine.SpineObject
import app.village.HumanSpineController
import spine.actor.SpineActor

class GrandpaAppleTree constructor(actor: SpineActor, private val mood: Mood, runGoHomeAtStart: Int = 0) : BaseScene("grandpa_apple_tree", actor, runGoHomeAtStart), EventBus.Listener<Any> {
    /**
     * Set in onInit. Until it is true, doTick leaves the tree's alpha alone.
     */
    private var started = false
    /**
     * Loaded from "tree_add" in onPrepare. It is a separate skeleton from the "tree_spn" container
     * child, and every use goes through ?. because it stays null until then.
     */
    private var treeActor: SpineActor? = null

    /**
     * Human animations chosen by the season-adjusted index. Entries 5 and 6 replace 0 and 2 in
     * winter. Entries 3 and 8 get a zero transition time.
     */
    private val animationNames = arrayOf(
            "mini_scene/kick_the_apple_tree",
            "apple/shake_apple_tree",
            "apple/shake_apple_tree_mega",
            "apple/juggle apples",
            "mini_scene/look_in_the_sky",
            "mini_scene/kick_the_winter_tree",
            "mini_scene/shake_winter_tree_mega",
            "apple/collection",
            "apple/eat"
    )

    /**
     * Animations for the "tree_spn" skeleton, chosen by getActionAnimationIndex. Entry 8, "idle",
     * is looped once an action's animations have completed.
     */
    private val actionAnimations = arrayOf(
            "kick_apple_tree",
            "shake_apple_tree",
            "shake_apple_tree_mega",
            "shake_apple_tree_mega2",
            "kick_autumn_tree",
            "shake_autumn_tree_mega",
            "kick_winter_tree",
            "shake_winter_tree_mega",
            "idle"
    )

    /**
     * Overlay animations for treeActor, chosen by getShakeTrackIndex. Entry 2 is also the
     * animation treeActor is loaded with.
     */
    private val shakeAnimations = arrayOf(
            "kick_winter_tree",
            "shake_autumn_tree_mega",
            "shake_winter_tree_mega"
    )

    /**
     * Holds only "summer". Apple picking with choice 0 and the closing collection step happen only
     * in these seasons.
     */
    private val noFruitSeasons = listOf("summer")

    /**
     * Maps an action index to animationNames. In winter, 0 becomes 5 (kick_the_winter_tree) and 2
     * becomes 6 (shake_winter_tree_mega). Every other index, or any other season, comes back
     * unchanged.
     */
    private fun adjustIndexForSeason (index: Int) : Int {
        var out = index
        when (index) {
            0 -> if (landscape.context.seasonInfo.seasonId == "winter") out = 5
            2 -> if (landscape.context.seasonInfo.seasonId == "winter") out = 6
        }
        return out
    }

    private fun getTreeSpineObject () : SpineObject {
        return getTreeSpineActor().spineObject
    }

    /**
     * The as cast throws if there is no "tree_spn" child or it is not a SpineActor, so callers
     * need that child in the container.
     */
    private fun getTreeSpineActor () : SpineActor {
        return container.getChildByName("tree_spn") as SpineActor
    }

    private fun getTreeSpineObjectOrNull () : SpineObject? {
        return treeActor?.spineObject
    }

    /**
     * Returns a shakeAnimations index, or -1 for no overlay. Indices 0 and 1 give 0 in winter.
     * Indices 2 and 3 give 1 in autumn and 2 in winter. For example, index 1 in summer matches no
     * inner branch and falls through to -1.
     */
    private fun getShakeTrackIndex (index: Int) : Int {
        when (index) {
            0 -> when (landscape.context.seasonInfo.seasonId) {
                "winter" -> return 0
            }
            1 -> when (landscape.context.seasonInfo.seasonId) {
                "winter" -> return 0
            }
            else -> if (2 <= index && index < 4) when(landscape.context.seasonInfo.seasonId) {
                "autumn" -> return 1
                "winter" -> return 2
            }
        }
        return -1
    }

    /**
     * Maps an action index to actionAnimations. Index 0 gives 4 in autumn, 6 in winter and 0
     * otherwise. Indices 2 and 3 give 5 in autumn and 7 in winter. Any other index maps to itself,
     * so 1 always gives "shake_apple_tree".
     */
    private fun getActionAnimationIndex(index: Int) : Int {
        return when (index) {
            0 -> when (landscape.context.seasonInfo.seasonId) {
                "autumn" -> 4
                "winter" -> 6
                else -> 0
            }
            else -> {
                if (2 <= index && index < 4)
                    when (landscape.context.seasonInfo.seasonId) {
                        "autumn" -> 5
                        "winter" -> 7
                        else -> index
                    }
                else
                    index
            }
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Switching into juggling (entry 3) or eating (entry 8) happens with no blend time.
        return if (next == animationNames[3] || next == animationNames[8])
            0f
        else
            super.getTransitionTime(cur, next)
    }

    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        // For this scene's own animations the flip uses "rotation/0" only when z is true;
        // otherwise there is no flip.
        return if (walkAnim in animationNames) {
            if (z) "rotation/0" else null
        } else
            super.getFlipAnimation(walkAnim, z)
    }

    /**
     * Queues the walk back to node 2 and the home-in and end commands.
     */
    override fun onInit() {
        started = true
        addCommand(RouteToNodeCommand(2))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    override fun doFinish() {
        super.doFinish()
        // Clears the sticky event posted in doStart and drops the "rain" subscription so no
        // umbrella commands are added after finishing.
        eventBus.removeSticky("tree_shake")
        eventBus.unsubscribeFromAll(this)
        getTreeSpineObjectOrNull()?.isVisible = false
    }

    override fun doStart() {
        // With flag 1 the human spawns at node 8 facing direction 1 and starts by looking at the
        // sky. Otherwise they come out of home, stretch if tired and not holding an item, and walk
        // to node 8.
        if (hasFlag(1)) {
            directionIndex = 1
            spawn(8, 0f, -1f)
            addCommand(TreeAction(4))
        } else {
            addHomeOutSpawn()
            if (mood.isTired() && !human.isHoldingItem) addCommand(StretchState())
            addCommand(RouteToNodeCommand(8))
        }

        // 0..kickCount is inclusive, so the loop runs kickCount + 1 times. For example, kickCount
        // 2 queues three kicks, each maybe followed by a look at the sky.
        val kickCount = lazyKey.nextInt(1, 3)
        for (i in 0..kickCount) {
            addCommand(TreeAction(0))
            if (lazyKey.nextBoolean()) addCommand(TreeAction(4))
        }

        when (landscape.context.seasonInfo.seasonId) {

            "winter"  -> {
                // Winter and the "spring"/"naked" branch apply the same color transform to both
                // apple slots of the "tree_spn" skeleton.
                getTreeSpineObject().setSlotColorTransform("apple_1", colorTransform(0f))
                getTreeSpineObject().setSlotColorTransform("apple_2", colorTransform(0f))

                // The inclusive loop queues shakeCount + 1 plain shakes, then one mega shake. In
                // winter, TreeAction(2) plays shake_winter_tree_mega.
                val shakeCount = lazyKey.nextInt(1, 3)
                for (i in 0..shakeCount) {
                    addCommand(TreeAction(1))
                }
                addCommand(TreeAction(2))
            }

            "spring", "naked" -> {
                getTreeSpineObject().setSlotColorTransform("apple_1", colorTransform(0f))
                getTreeSpineObject().setSlotColorTransform("apple_2", colorTransform(0f))
            }

            else  -> {
                // Runs actionCount + 1 times because the range is inclusive.
                val actionCount = lazyKey.nextInt(3, 6)
                for (i in 0..actionCount) {
                    var choice = lazyKey.nextInt(3)
                    // Outside summer, choice 0 becomes 1. In autumn, for example, only
                    // TreeAction(2) and ShakeMegaAction can be queued, and TreeAction(1) appears
                    // only in summer.
                    if (choice == 0 && !noFruitSeasons.contains(landscape.context.seasonInfo.seasonId)) choice = 1

                    when (choice) {
                        0 -> addCommand(TreeAction(1))
                        1 -> addCommand(TreeAction(2))
                        2 -> addCommand(ShakeMegaAction())
                    }
                }
                // Summer ends with apple collection, then either juggling or eating, picked at
                // random.
                if (noFruitSeasons.contains(landscape.context.seasonInfo.seasonId) ) {
                    addCommand(TreeAction(7))
                    if (lazyKey.nextBoolean())
                        addCommand(TreeAction(3))
                    else addCommand(TreeAction(8))
                }

            }
        }

        // Sticky, so it stays on the bus until doFinish removes it.
        eventBus.post(EventBus.Event("tree_shake", this, sticky = true))
        super.doStart()
        eventBus.subscribe("rain", this)
    }

    override fun doTick(deltaTime: Long) {
        super.doTick(deltaTime)

        // deltaTime is in milliseconds. At 500 ms, dt is 0.5 and alpha drops by 0.5 / 12 ≈ 0.042,
        // so a full alpha of 1 reaches 0 after 12 seconds. No clamp is applied here.
        val dt = deltaTime / 1000.0f
        val tree = getTreeSpineObjectOrNull()
        if (started && tree != null) {
            tree.alpha = tree.alpha - dt / 12.0f
        }
    }

    /**
     * One tree interaction. index selects the human animation through adjustIndexForSeason and the
     * tree animations through the season helpers.
     */
    inner class TreeAction(private val index: Int) : Action() {
        private val name = "action($index)"

        override val taskName: String
            get() = name

        private fun onKickSound(type: Int, eventName: String) {
            // The same guard is used by all four handlers: only type-5 events named "snd" play the
            // sound.
            if (type == 5 && eventName == "snd")
                this@GrandpaAppleTree.playSound(createSound("kick.ogg"))
        }

        private fun onTreeShakeSound(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd")
                this@GrandpaAppleTree.playSound(createSound("treeshake.ogg"))
        }

        private fun onTreeShake2Sound(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd")
                this@GrandpaAppleTree.playSound(createSound("treeshake2.ogg"))
        }

        private fun onKick2Sound(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd")
                this@GrandpaAppleTree.playSound(createSound("kick2.ogg"))
        }

        override fun update(dt: Float) {
            // ease the actor toward the tree node
            val pos = navGrid.getNode(8).pos.copy()
            val targetX = pos.values[0]
            // Exponential easing: the gap to the target shrinks by exp(-2·dt) per update. With dt
            // 0.5 a gap of 1 becomes about 0.37.
            this@GrandpaAppleTree.actor.worldX = targetX + (this@GrandpaAppleTree.actor.worldX - targetX) * exp(-dt * 2f)
            // The target z sits one unit below the node's second coordinate.
            val targetZ = pos.values[1] - 1f
            this@GrandpaAppleTree.actor.worldZ = targetZ + (this@GrandpaAppleTree.actor.worldZ - targetZ) * exp(-dt * 2f)
            // Velocity is damped by 0.7 on every update, regardless of dt.
            velocity = Vec3(velocity.values[0] * 0.7f, velocity.values[1] * 0.7f, velocity.values[2] * 0.7f)

            // The check returns true only when the human's track 0 and the tree's track 0 are both
            // empty or complete. At that point the tree starts looping idle.
            moveAndCheck(dt) {
                val treeSlot = spineActor.trackEntries[0]
                val state = getTreeSpineObject().state.getCurrent(0)
                if ((treeSlot == null || treeSlot.isComplete) && (state == null || state.isComplete)) {
                    getTreeSpineObject().setAnimation(0, this@GrandpaAppleTree.actionAnimations[8], true, false)
                    return@moveAndCheck true
                }
                return@moveAndCheck false
            }

            // treeActor follows the human, one unit lower in z.
            this@GrandpaAppleTree.treeActor?.worldX = this@GrandpaAppleTree.actor.worldX
            this@GrandpaAppleTree.treeActor?.worldY = this@GrandpaAppleTree.actor.worldY
            this@GrandpaAppleTree.treeActor?.worldZ = this@GrandpaAppleTree.actor.worldZ-1f
        }

        override fun start() {
            // stop movement along x and z
            val currentVelocity = velocity
            val zero = Vec2(0f)
            currentVelocity.values[0] = zero.values[0]
            currentVelocity.values[2] = zero.values[1]
            // The season-adjusted index for animationNames.
            val foo = adjustIndexForSeason(index)

            val kickTree = playAnimation(0, animationNames[foo], false)
            when (foo) {
                // Only kick and shake animations get sound listeners. Indices 3, 4, 7 and 8 play
                // silently.
                0, 5 -> kickTree?.setListener { _, type, _, eventName -> onKickSound(type, eventName) }
                1 -> kickTree?.setListener { _, type, _, eventName -> onTreeShakeSound(type, eventName) }
                2, 6 -> kickTree?.setListener { _, type, _, eventName -> onTreeShake2Sound(type, eventName) }
            }

            // Only indices 0–2 drive the tree. Looking at the sky, collecting, juggling and eating
            // leave it as is. The inner foo shadows the outer one.
            if (index < 3) {
                // For example, index 2 in autumn maps to 5 and plays shake_autumn_tree_mega on the
                // tree.
                val jugglingAction = getTreeSpineObject().setAnimation(0, actionAnimations[getActionAnimationIndex(index)], false, false)
                jugglingAction.setListener { _, type, _, eventName -> onKick2Sound(type, eventName) }

                val foo = getShakeTrackIndex(index)
                // For example, index 2 in winter gives 2, so treeActor is shown at the human's
                // scale and plays shake_winter_tree_mega. In summer it gives -1 and treeActor is
                // untouched.
                if (foo >= 0) {
                    treeActor?.isVisible = true
                    treeActor?.setScale(actor.scale)
                    getTreeSpineObjectOrNull()?.setAnimation(0, shakeAnimations[foo], false, false)
                }
            }
        }
    }


    /**
     * Works like TreeAction(2), but outside autumn and winter the tree plays
     * "shake_apple_tree_mega2" instead of "shake_apple_tree_mega".
     */
    inner class ShakeMegaAction : Action() {

        private val name = "shakeMega2"

        override val taskName: String
            get() = name

        private fun onTreeShake2Sound(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd")
                this@GrandpaAppleTree.playSound(createSound("treeshake2.ogg"))
        }

        private fun onKick2Sound(type: Int, eventName: String) {
            if (type == 5 && eventName == "snd")
                this@GrandpaAppleTree.playSound(createSound("kick2.ogg"))
        }

        override fun update(dt: Float) {
            // ease the actor toward the tree node
            val pos = navGrid.getNode(8).pos.copy()
            val targetX = pos.values[0]
            this@GrandpaAppleTree.actor.worldX = targetX + (this@GrandpaAppleTree.actor.worldX - targetX) * exp(-dt * 2f)
            val targetZ = pos.values[1] - 1f
            this@GrandpaAppleTree.actor.worldZ = targetZ + (this@GrandpaAppleTree.actor.worldZ - targetZ) * exp(-dt * 2f)
            velocity = Vec3(velocity.values[0] * 0.7f, velocity.values[1] * 0.7f, velocity.values[2] * 0.7f)

            moveAndCheck(dt) {
                val treeSlot = spineActor.trackEntries[0]
                val state = getTreeSpineObject().state.getCurrent(0)
                if ((treeSlot == null || treeSlot.isComplete) && (state == null || state.isComplete)) {
                    getTreeSpineObject().setAnimation(0, this@GrandpaAppleTree.actionAnimations[8], true, false)
                    return@moveAndCheck true
                }
                return@moveAndCheck false
            }

            this@GrandpaAppleTree.treeActor?.worldX = this@GrandpaAppleTree.actor.worldX
            this@GrandpaAppleTree.treeActor?.worldY = this@GrandpaAppleTree.actor.worldY
            this@GrandpaAppleTree.treeActor?.worldZ = this@GrandpaAppleTree.actor.worldZ-1f
        }

        override fun start() {
            // stop movement along x and z
            val currentVelocity = velocity
            val zero = Vec2(0f)
            currentVelocity.values[0] = zero.values[0]
            currentVelocity.values[2] = zero.values[1]

            // In winter this becomes 6, shake_winter_tree_mega.
            val foo = adjustIndexForSeason(2)
            val kickTree = playAnimation(0, animationNames[foo], false)
            kickTree?.setListener { _, type, _, eventName -> onTreeShake2Sound(type, eventName) }

            // Same as getActionAnimationIndex(2), except that the default is 3 rather than 2.
            val j : Int = when(landscape.context.seasonInfo.seasonId) {
                "autumn" -> 5
                "winter" -> 7
                else -> 3
            }

            val jugglingAction = getTreeSpineObject().setAnimation(0, actionAnimations[j], false, false)
            jugglingAction.setListener { _, type, _, eventName -> onKick2Sound(type, eventName) }

            // Gives 1 in autumn, 2 in winter and -1 otherwise, so summer and spring get no
            // overlay.
            val f = getShakeTrackIndex(2)
            if (f >= 0) {
                treeActor?.isVisible = true
                treeActor?.setScale(actor.scale)
                getTreeSpineObjectOrNull()?.setAnimation(0, shakeAnimations[f], false, false)
            }
        }
    }

    /**
     * The cast throws for anything that is not an EventBus.Event.
     */
    override fun onEvent(event: Any) = onTreeEvent(event as EventBus.Event)

    fun onTreeEvent(event: EventBus.Event) {
        when (event.type) {
            "rain" -> {
                // Rain is ignored once the human is already heading home or ending, so the queue
                // is not rebuilt.
                if (commandType in listOf(HumanSpineController.HomeInTask::class, EndAction::class)) return
                // Drops the remaining tree actions and queues: umbrella open, walk to node 2,
                // umbrella close, then the usual finish.
                cancelCommands()
                addCommand(UmbrellaOpenState())
                addCommand(RouteToNodeCommand(2))
                addCommand(UmbrellaCloseState())
                addCommand(DoneAction())
                addCommand(HomeInTask())
                addCommand(EndAction())
            }
        }

    }


    override fun onPrepare() {
        super.onPrepare()
        playUmbrella()
        // Loaded at scale 1f with shake_winter_tree_mega. TreeAction sets it to the human's scale
        // before showing it.
        treeActor = loadSkeleton("tree_add", shakeAnimations[2], 1f)

    }

    companion object
}
