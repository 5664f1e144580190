/*
 * A snowman-building scene: the actor goes to node 8 and plays three part animations while a
 * separate snowman skeleton plays the matching animations beside it. onPrepare loads that skeleton
 * only when onStart found none already in the container. onStart either keeps the existing snowman
 * and finishes at once, or disposes it and queues the build. ownsView records that the snowman has
 * been handed to the world, so onFinished must not dispose it. The companion functions keep the
 * snowman's head and eyes moving by requeuing each animation when it completes.
 */
package app.grandpa

import spine.actor.SpineActor
import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.RouteToNodeCommand
import app.layers.RandomUtils
import app.village.HumanSpineController
import mood.Mood
import graphics.math.Vec2
import app.time2.NameHashes
import util.DirectionUtil
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

class SnowmanScene constructor(
    actor: SpineActor,
    private val mood: Mood,
    mode: Int,
) : BaseScene("grandpa_snowman", actor, mode) {
    private var snowman: SpineActor? = null
    /**
     * True once the snowman stays in the scene, either kept at start or published after part_3.
     * When false, onFinished disposes it.
     */
    private var ownsView = false

    private fun snowmanSpineObject(): SpineObject? = snowman?.spineObject

    override fun onInit() {
        addCommand(EndAction())
    }

    override fun onFinished() {
        super.onFinished()
        if (!ownsView) {
            snowman?.dispose()
        }
    }

    override fun onStart() {
        // Finds a snowman left by an earlier run through the name set in onPrepare.
        val existing = container.children.firstOrNull { m -> m.nameHash == NameHashes.hash("snowman_spn") } as? SpineActor
        snowman = existing
        if (snowman != null) {
            // an already built snowman is kept unless flag 2 asks to build it again
            if (!hasFlag(2)) {
                ownsView = true
                finish()
                return
            }
            snowman!!.dispose()
            snowman = null
        }
        val offset = Vec2(100F, -81F)
        // Flag 1 places the actor at node 8 facing direction 2. Without it the actor spawns, may
        // stretch, walks there and turns to direction 2.
        if (hasFlag(1)) {
            this.spawn(8, offset)
            this.directionIndex = 2
        } else {
            addHomeOutSpawn()
            if (mood.isTired() && !human.isHoldingItem) {
                addCommand(StretchState())
            }
            val s = MoveAction2(8, MoveAction2.MoveType.MOVE_OFFSET)
            s.offset = offset
            addCommand(s)
            addCommand(TurnTask(2))
        }
        // The part animations wait until the snowman skeleton reports loaded.
        addCommand(WaitAttachmentsAction())
        // The parts run in this order, and only part_3 hands off the finished snowman.
        for (i in arrayOf("part_1", "part_2", "part_3")) {
            addCommand(PartAction(i))
        }
        addCommand(RouteToNodeCommand(2))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
        spineObject.setUseCulling(false)
    }

    override fun onPrepare() {
        super.onPrepare()
        if (snowman == null) {
            // The load callback starts the blink loop on the new skeleton.
            val sm = this.loadSkeleton("snowman", "idle", 1F) { it -> startBlink(it.spineObject) }
            snowman = sm
            if (sm != null) {
                // This name is what onStart searches for, so a built snowman is found again.
                sm.setName("snowman_spn")
            }
        }
    }

    inner class WaitAttachmentsAction() : Action() {
        private val name: String = "waitAttachments"

        override fun describe(): String = name

        override fun update(delta: Float) {
            if (snowmanSpineObject()?.isLoaded() == true) {
                // Setting CompleteTask on the scene is what ends this wait.
                this@SnowmanScene.setState(CompleteTask())
            }
        }
    }

    inner class PartAction(private val animId: String) : Action() {
        private val label = "action(" + animId + ")"

        override fun describe(): String = label

        override fun update(delta: Float) {
            // After part_3 ends on track 0, the head loop starts, the spine object is published to
            // gameContext and the build time is stored.
            waitTrack(0, delta) {
                if (animId == "part_3") {
                    moveHead(checkNotNull(snowmanSpineObject()))
                    directionIndex = 2
                    ownsView = true
                    gameContext.snowmanSpine = snowmanSpineObject()
                    stampTimestamp()
                }
            }
        }

        override fun start() {
            val v = velocity
            // Clears every velocity component so the actor stays still while it builds.
            v.getValues()[2] = 0F
            v.getValues()[1] = 0F
            v.getValues()[0] = 0F
            playAnimation(0, "snowman/" + animId, false)
            snowman?.isVisible = true
            snowmanSpineObject()?.setUseCulling(false)
            val q = navGrid.getNode(8).pos.copy()
            snowman?.scale = actor.getScale()
            // The snowman sits at node 8 plus (90, -80). A node at (200, 300) gives (290, 220),
            // close to the actor's own (100, -81) offset.
            snowman?.worldX = q.getValues()[0] + 90F
            snowman?.worldZ = q.getValues()[1] + -80F
            snowman?.direction = DirectionUtil.convert(actor.direction)
            snowmanSpineObject()?.setAnimation(0, animId, false)
        }
    }

    private fun stampTimestamp() {
        villageLandscape.requireInfo().setGmtTimestamp("snowman_build_timestamp")
    }

    companion object {
        fun moveHead(obj: SpineObject) {
            val t: SpineTrackEntry
            val timer = RandomUtils.randomFloat(10F, 40F)
            // One time in three queues "bucket" on track 2 after 10 to 40. Otherwise the head
            // alternates sides, and a return from the right waits only 1 to 6.
            if (Random.nextInt(3) == 0) {
                t = obj.state.addAnimation(2, "bucket", false, timer)
            } else {
                val current = obj.state.getCurrent(2)?.animationName
                val name = if (current == "head/to_right") {
                    "head/to_left"
                } else {
                    "head/to_right"
                }
                t = obj.state.addAnimation(
                    2, name, false, if (current == "head/to_right") {
                        RandomUtils.randomFloat(1F, 6F)
                    } else timer
                )
            }
            // Each completion queues the next move, so the loop never ends by itself.
            t.runOnComplete { moveHead(obj) }
        }

        fun startBlink(obj: SpineObject) {
            // Queues a blink on track 1 after 1.5 to 8 and repeats on completion.
            val timer = RandomUtils.randomFloat(1.5F, 8F)
            val entry = obj.state.addAnimation(1, "eye/blink", false, timer)
            entry.runOnComplete { startBlink(obj) }
        }
    }
}
