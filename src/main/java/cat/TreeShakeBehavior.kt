/*
 * Plays the cat's climb into the tree and, while it sits there, draws its skeleton inside the
 * tree's "cat" slot. On launch it queues a chain of TreeAnimationActions, and each action's start
 * changes visibility or attachment, so the attachment follows the queue order: up, idle (attach),
 * down (detach). A "tree_shake" event drops the queued idle actions, which shortens the stay.
 * Disposal detaches a cat that is still in the slot.
 */
package cat

import app.animal.action.Action
import app.animal.action.EndAction
import spine.actor.AnimationData
import spine.actor.SpineActor
import rs.lib.mp.spine.SpineObject
import app.events.EventBus
import graphics.math.Vec2
import rs.core.p
import util.DirectionUtil

class TreeShakeBehavior(actor: SpineActor) : CatBehavior(actor), EventBus.Listener<Any> {
    private var attached = false
    /**
     * Set in onLaunch and read only on detach, which needs an earlier idle action to have attached
     * the cat.
     */
    private lateinit var idleBone38Pos: Vec2

    init {
        isAppearOnLoad = false
    }

	/**
	 * The cat's "character6" bone position plus (-5, 9), scaled by the tree's scale: a bone at
	 * (100, 200) with tree scale 0.5 gives (47.5, 104.5).
	 */
	private fun computeAttachPosition(): Vec2 {
        val catOffset = Vec2(-5f, 9f)
        val bonePos = getView().spineObject
        val globalPos = bonePos.getBonePosition("character6")
        val scale = gameContext.treeActor.scale
        return globalPos.add(catOffset).mul(scale)
    }

    /**
     * Slot position minus the idle bone offset, with its x mirrored by the facing sign, plus (32,
     * 134). For slot (400, 300), bone (20, 50) and sign -1: (420, 250) + (32, 134) = (452, 384).
     * The copy leaves idleBone38Pos unchanged.
     */
    private fun computeDetachPosition(): Vec2 {
        val catOffset = Vec2(32f, 134f)
        val bonePos = gameContext.treeActor.getSlotPosition("cat")
        val boneOffset = idleBone38Pos.copy()
        boneOffset.values[0] = boneOffset.values[0] * DirectionUtil.sign(getView().direction)
        return bonePos.sub(boneOffset).add(catOffset)
    }

    /**
     * Calls that repeat the current state do nothing, so further idle actions do not attach again.
     * Throws IllegalArgumentException when the tree has no spine object.
     */
    private fun setCatAttachment(attach: Boolean) {
        if (attach == attached) return
        attached = attach

        val gameScene = gameContext.treeSpine ?: throw IllegalArgumentException("Required value was null.")
        if (attach) {
            val attachPos = computeAttachPosition()
            gameScene.attachSkeletonToSlot(
                "cat",
                "cat",
                0f,
                -actor.getScale() / gameContext.treeActor.scale,
                0f,
				0f,
				0f,
                attachPos.values[0],
                attachPos.values[1],
                0f,
                true,
                getCatSkeleton()
            )
            // The skeleton is now drawn through the tree's slot, so the standalone actor is hidden
            // and the cat is not drawn twice.
            actor.setVisible(false)
        } else {
            if (!actor.isDisposed()) {
                actor.setWorldPositionXY(computeDetachPosition())
                actor.setVisible(true)
            }
            // The slot is emptied even when the actor is already disposed.
            gameScene.removeSkeletonFromSlot("cat")
        }
    }

    override
    fun onInit() {
    }

    override
    fun onDispose() {
        setCatAttachment(false)
    }

    override
    fun onStop() {
        eventBus.unsubscribeFromAll(this)
    }

    override
    fun onStart() {
        eventBus.subscribe("tree_shake", this)
    }

    override
    fun onLaunch() {
        idleBone38Pos = getView().getBonePosition("character6")

        if (directionIndex == 1) {
            addCommand(TreeAnimationAction("scene/tree/up"))

            val overrideCount = lazyKey.nextInt(5, 7)
			
			var c = 0
			// Runs overrideCount + 1 times, because c counts from 0 up to overrideCount inclusive.
			while (c <= overrideCount) {
				addCommand(TreeAnimationAction("scene/tree/idle"))
				c++
            }

            addCommand(TreeAnimationAction("scene/tree/down"))
        } else {
            addCommand(TreeAnimationAction("scene/tree/up_catch_bird"))
        }

        addCommand(EndAction())
    }

	override 
	fun onEvent(obj: Any) {
	    handleTreeShake(obj as EventBus.Event)
	}
    fun handleTreeShake(event: EventBus.Event) {
        if (verbose || getView().isDebug()) {
            p("===${actor.name}.onEvent(${event.type})")
        }
        if (event.type == "tree_shake") {
            // Only queued idle actions are removed, so the queue moves on to "down" and the cat
            // detaches.
            removeCmd { action -> action is TreeAnimationAction && action.animName == "scene/tree/idle" }
        }
    }
	
	
	
    inner class TreeAnimationAction(val animName: String) : Action() {
        private val description = "action($animName)"
        override fun describe(): String = description

        override fun update(deltaTime: Float) {
            waitTrack(0, deltaTime) { runTreeAction() }
        }

        override fun start() {
            playTrack(0, AnimationData(animName, false))
            when (animName) {
                "scene/tree/up" -> actor.setVisible(true)
                "scene/tree/idle" -> setCatAttachment(true)
                "scene/tree/down" -> setCatAttachment(false)
            }
        }

        /**
         * Requires the first track entry to be complete. After "up_catch_bird" or "down",
         * directionIndex is flipped, so the next use of it sees the other side.
         */
        private fun runTreeAction() {
            require(spineActor.firstTrackEntry.isComplete)
            when (animName) {
                "scene/tree/up_catch_bird", "scene/tree/down" -> directionIndex = DirectionUtil.flip(directionIndex)
            }
        }
    }

    companion object

    /** The cat's own skeleton, drawn through the tree's slot while it sits there. */
    private fun getCatSkeleton(): SpineObject = getView().spineObject
}

/**
 * Where the skeleton's slot [slot] is in the world: the slot hangs on the bone of the same name
 * (the tree's "cat" slot is attached on its "cat" bone).
 */
private fun SpineActor.getSlotPosition(slot: String): Vec2 = getWorldPositionXY().copy().add(getBonePosition(slot))

private fun Vec2.mul(s: Float): Vec2 = multiplyScalar(s)

private fun Vec2.sub(v: Vec2): Vec2 = subtract(v)
