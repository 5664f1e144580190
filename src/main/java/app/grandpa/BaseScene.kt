package app.grandpa

import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.WaitAction
import spine.actor.SpineActor
import app.character.AnimationNames
import rs.lib.mp.spine.SpineObject
import debug.DebugFlags
import app.village.HumanSpineController
import app.village.ScriptBase2.Inertia
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class BaseScene(
    id: String,
    actor: SpineActor,
    animationScriptId: Int = 0)
    : HumanSpineController(id, actor, animationScriptId) {
    private var openState = 0
    /**
     * The animation speed multiplier comes from the debug time scale and is reused for the door
     * and pig tracks.
     */
    override val speedScale: Float get() = getMoveSpeed()
    private val pig = gameContext.pigActor
    protected val owner: GrandpaActor = actor as GrandpaActor

    init {
        inertiaMode = Inertia.NO_INERTIA
        spineActor.setFlipState(1)
        spineActor.speed = 1.3f
        homeOutMargin = 0.6f
    }

    // The pig's spine, not this scene's own spineObject
    private fun pigSpine(): SpineObject {
        return pig.spineObject
    }

    override fun getTransitionAnims(anima: String, animationName: String): Array<String>? {
        when(anima) {
            "swimming/get_out_of_water"-> {
                if (animationName == "walk/0") {
                    return arrayOf("walk/start")
                }
            }
            in AnimationNames.homeOutAnimations()-> {
                if (animationName == "walk/0") {
                    return arrayOf("walk/start")
                }
            }
            else-> {
                return super.getTransitionAnims(anima, animationName)
            }
        }
        // A matching case whose animation name differs from "walk/0" falls through to here and
        // returns null, so the superclass is not consulted.
        return null
    }

    override fun getFlipAnimation(anima: String, isFlip: Boolean): String? {
        when (anima) {
            "walk/0", "run/run", in AnimationNames.homeOutAnimations(), "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch" -> {
                // Turning out of these animations always goes through "rotation/0".
                if (isFlip) return "rotation/0"
            }
            "walk/45" -> {
                // "walk/45" only gets a flip rotation while transitions are suppressed.
                if (isFlip) {
                    if (transitionSuppressed) {
                        return "rotation/0"
                    }
                }
            }
            "walk/from_45" -> {
                if (!isFlip) {
                    if (transitionSuppressed) {
                        return "rotation/from_45"
                    }
                }
            }
            else -> {
                return super.getFlipAnimation(anima, isFlip)
            }
        }
        // A listed case that produces no rotation returns null instead of deferring to the
        // superclass.
        return null
    }

    override fun getTransitionTime(currentAnimationName: String, transitionTarget: String): Float {
        // Closing the umbrella snaps straight to its animation with no blending.
        if (transitionTarget == "umbrella/end_left") {
            return 0f
        }
        return super.getTransitionTime(currentAnimationName, transitionTarget)
    }

    /**
     * @return animation name and the door animation name
     */
    override fun getHomeInAnimation(direction: Int): Pair<String, String> {
        // The directional variants (index 0 for 1, index 5 for 2) are used only when
        // getBaseSpeed() is false and the skeleton has them. Otherwise the code falls back to
        // index 1 or 2 with "open_home_in".
        if (!human.isHoldingItem) {
            when(direction) {
                1 -> {
                    if (spineObject.state.hasAnimation(AnimationNames.homeInAnimations()[0]))
                        return Pair(AnimationNames.homeInAnimations()[0], "open_home_in_scene")
                }
                2 -> {
                    if (spineObject.state.hasAnimation(AnimationNames.homeInAnimations()[5]))
                        return Pair(AnimationNames.homeInAnimations()[5], "open_scene_pig2")
                }
            }
        }
        val animationName: String =
            if (spineObject.state.hasAnimation(AnimationNames.homeInAnimations()[1])) {
                AnimationNames.homeInAnimations()[1]
            }
            else {
                AnimationNames.homeInAnimations()[2]
            }

        return Pair(animationName, "open_home_in")
    }

    override fun getHomeOutAnimation(isShort: Boolean): Pair<String, String> {
        // openState 1 selects the happy exit and 2 the sad one; any other value selects the
        // default.
        val animation = when(openState) {
            1 -> AnimationNames.homeOutAnimations()[0]
            2 -> AnimationNames.homeOutAnimations()[1]
            else -> AnimationNames.homeOutAnimations()[2]
        }

        // When the skeleton lacks the chosen animation, "home_out" is used, and the door then
        // plays the plain "open_home_out".
        val name = if (spineObject.state.hasAnimation(animation)) animation else "home_out"
        val prefixedAnimation: String = when(name) {
            AnimationNames.homeOutAnimations()[0] -> "open_home_out_happy"
            AnimationNames.homeOutAnimations()[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }

        // The door animation falls back to "open_home_out" when the door controller lacks the
        // prefixed one.
        return Pair(name, if(gameContext.doorController.hasAnimation2(prefixedAnimation)) prefixedAnimation else "open_home_out")
    }

    override fun getTrackSpeed(trackIndex: Int, name: String): Float {
        when(name) {
            "walk/start" -> return 0.75f
        }
        return super.getTrackSpeed(trackIndex, name)
    }

    override fun onHomeIn(isHint: Boolean) {
        directionIndex = 1
        // When getBaseSpeed() is true, the start type is forced to 0 so the plain home-in is used.
        val startType = if (human.isHoldingItem == true) 0 else this.startType()
        val pair = getHomeInAnimation(startType)

        // The threshold is in frames: start type 2 uses 286/30 (about 9.53), start type 1 uses 3,
        // and everything else uses 1.
        val thresholdFrame = when(startType) {
            1 -> 3f
            2 -> 286/30f
            else -> 1f
        }

        homeInThreshold = thresholdFrame
        val entry1 = playAnimation(0, pair.first, false, isHint)
        val entry2 = gameContext.doorController.playAnimation(pair.second, speedScale)
        // The pair is recorded only when both tracks actually started.
        if (entry1 != null && entry2 != null) {
            history.add(Pair(entry1, entry2))
        }
        if (startType == 2) {
            pig.isVisible = true
            pig.direction = 2
            pig.flipX = false
            pig.worldX = actor.worldX
            pig.worldY = actor.worldY
            // Places the pig one unit in front of the door sprite in depth, so it draws over the
            // door. The door sprite must exist here.
            pig.worldZ = checkNotNull(gameContext.doorController.doorSprite).worldZ + 1
            pigSpine().isPlaying = true
            val i = lazyKey.nextInt(3, 6)
            // The delay is 120 frames at 30 fps, which is 4000 ms. The sound index is 3, 4 or 5.
            playSoundDelayed(120 * 1000L / 30L, createSound("pig$i.ogg"))
            val animation = listOf("scene/open_door", "scene/open_door2").random()
            val entry3 = pigSpine().setAnimation(0, animation, false, true)
            entry3.timeScale = speedScale
            // The pig is hidden once its door animation finishes.
            entry3.runOnComplete {
                pig.isVisible = false
            }
            if (entry1 != null) {
                history.add(Pair(entry1, entry3))
            }

            // A zero-time update applies the first animation frame immediately.
            pigSpine().update(0f)
        }
        gameContext.doorController.playAnimation("idle", 1f, true)
    }

    companion object {
        val headLayers = arrayOf(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )

        val nakedLayers = arrayOf("naked_flowers", "naked_gray", "naked_strip")

        /**
         * The slots whose colour the woodcutter brightens in the idle pose. Placeholder data: the
         * head layers, as the original table is not in the tree.
         */
        val colorSlotNames: Array<String> = headLayers
    }

    protected open fun startType(): Int {
        return lazyKey.nextInt(3)
    }

    /** The animation speed multiplier ([speedScale]); scenes read their own debug scale. */
    protected open fun getMoveSpeed(): Float = DebugFlags.timeScale

    /**
     * Called with each new state [v]: scenes put back what their previous state changed on the
     * skeleton (attachments, alphas, culling), then the base starts [v].
     */
    protected open fun resetVisuals(v: Action) = super.setState(v)

    override fun setState(v: Action) = resetVisuals(v)

    /** Whether the head track may play over [baseAnim]; scenes that hold the head return false. */
    protected open fun canPlayAnim(baseAnim: String): Boolean = !isAnimationBlocked(baseAnim)

    /**
     * Plays [animation] once on the item [itemName] that grandpa holds, at [speed]; nothing
     * happens while no such item (or its skeleton) is attached.
     */
    protected fun playTrackAnimation(itemName: String, animation: String, speed: Float) {
        val item = human.attachments[itemName]?.obj ?: return
        item.setAnimation(0, animation, false).timeScale = speed
    }

    /**
     * Whether the head track stays off while [baseAnim] plays on track 0; scenes let their own
     * clips through.
     */
    protected open fun isAnimationBlocked(baseAnim: String): Boolean = !super.needsHeadTrack(baseAnim)

    override fun needsHeadTrack(baseAnim: String): Boolean = canPlayAnim(baseAnim)

    /** The pause, in seconds, before the head clip [headAnim] plays; scenes stretch it for theirs. */
    protected open fun getHeadAnimWeight(headAnim: String): Float = super.randomHeadDelay(headAnim)

    override fun randomHeadDelay(headAnim: String): Float = getHeadAnimWeight(headAnim)

    /**
     * Drops every queued command and ends the current one: a wait of one millisecond takes its
     * place, so what the caller queues next starts on the following frame.
     */
    protected fun interruptCommands() {
        removeCmd()
        setState(WaitAction(1))
    }

    /** Drops the rest of the scene's plan: the same as [interruptCommands]. */
    protected fun cancelCommands() = interruptCommands()

    protected fun playUmbrella() {
        playTrackAnimation("umbrella", "animation", 1f)
    }

    fun setOpenState(openState: Int) {
        this.openState = openState
    }

    override fun onPrepare() {
        super.onPrepare()
        setupScene()
        pig.loadThen {
        }
    }

    override fun onExit() {
        super.onExit()
        pig.isVisible = false
        human.removeItem("umbrella")
    }

    override fun onTick(time: Long) {
        super.onTick(time)
        // During the home-in task, an empty track 0 ends the task. A completed entry only hides
        // the pig.
        if (commandType == HumanSpineController.HomeInTask::class) {
            val entry = spineActor.trackEntries[0]
            if (entry == null) {
                pig.isVisible = false
                setState(CompleteTask())
            }
            else {
                if (entry.isComplete) {
                    pig.isVisible = false
                }
            }
        }
    }

    /**
     * Sits through one short beat (half a second) and thinks again: how a scene waits for its
     * partner's cue in a two-actor script.
     */
    inner class WaitForCue : WaitAction(500)

    inner class StretchState : Action() {
        override val taskName: String = "stretch"

        override fun update(timeDelta: Float) {
            waitTrack(0, timeDelta)
        }

        override fun start() {
            this@BaseScene.actor.isVisible = true
            this@BaseScene.playAnimation(0, "stretch", false)
        }
    }

    inner class UmbrellaCloseState : Action() {
        override val taskName: String = "umbrellaClose"

        override fun update(timeDelta: Float) {
            waitTrack(0, timeDelta)
        }

        override fun start() {
            this@BaseScene.actor.isVisible = true
            this@BaseScene.human.removeItem("umbrella")
            this@BaseScene.playAnimation(0, "umbrella/end_left", false)
        }
    }

    inner class UmbrellaOpenState : Action() {
        override val taskName: String = "umbrellaOpen"

        override fun update(timeDelta: Float) {
            waitTrack(0, timeDelta) {
                this@BaseScene.human.attachItemToHand(0, 0, "umbrella", null, 0.0f, 0.93f)
            }
        }

        override fun start() {
            this@BaseScene.actor.isVisible = true
            this@BaseScene.playAnimation(0, "umbrella/start_left", false)
        }
    }

    /**
     * Starts the two-actor script that a partner's answer left pending (the artist's Mona Lisa):
     * from then on both actors think through it until it finishes. A started or finished one is
     * left as it is.
     */
    protected fun updateCommands() {
        val pending = pendingCommand ?: return
        if (!pending.isFinished) pending.start()
    }

    /**
     * Sets the scene up when the script prepares, before the first thinking: a scene that queues
     * its opening commands here (the skier's run) starts with them, and onInit is asked only once
     * they are done.
     */
    protected open fun setupScene() {}

    /**
     * False keeps the facing that the scene sets: moves that would turn him finish without
     * turning ([directionLocked]).
     */
    var autoFlip: Boolean
        get() = !directionLocked
        set(value) {
            directionLocked = !value
        }

    /** The display container the actor stands in (the village's, until he is added to one). */
    protected val parentContainer: DisplayObjectContainer
        get() = actor.parent ?: container
}
