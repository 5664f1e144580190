/*
 * Lets a user lift a creature by dragging upward. `doStart` pauses and saves the creature's
 * current script, installs itself, records the animation state and switches to "walk". After an
 * upward vertical drag, move events shift the creature by the pointer delta, converted into the
 * parent's space and unprojected at the creature's `worldZ`. On release a lifted creature hands
 * off to WobbleBehavior, and only a finish that is not cancelled restores the saved animation and
 * script.
 */
package app.creature3

import graphics.math.Vec2
import rs.lib.mp.pixi.InputEvent
import script.Script

class DragBehavior (creature: Creature): CreatureBehavior(creature) {
    private var animationName: String? = null;
    private var hasAlternate = false;
    private var loopAnimation = false
    private var savedScript: Script? = null

    private var dragging = false
    private lateinit var dragScreenPoint: Vec2
    private lateinit var startScreenPoint: Vec2
    private lateinit var oldWorldPoint: Vec2
    private var savedSpeed= 1f
    private val dragWorldStart = Vec2();
    private val dragWorldEnd = Vec2()

    override fun onEvent2(e: InputEvent) {
        e.cancelable = !dragging
        // A new press rebases the drag on the creature's current screen point and cancels the
        // parent script.
        if (e.isStart()) {
            dragScreenPoint = Vec2(creature.screenX, creature.screenY)
            parent?.cancel()
            return
        }
        if (e.isSecondary()) {
            val actorDragStartPoint = actor.dragStartPoint ?: return
            // A horizontal drag before any lift ends the behaviour.
            if (actor.isHorizontalDragged && !dragging) {
                finish()
                return
            }
            if (actor.isVerticalDragged && !actor.isHorizontalDragged) {
                val dy = (e.localY - actorDragStartPoint.values[1])
                // Only upward motion starts a lift, and `dragging` then stays set for the rest of
                // the behaviour.
                if (dy < 0) {
                    dragging = true
                }
            }
            if (dragging) {
                dragWorldStart.values[0] = actorDragStartPoint.values[0]
                dragWorldStart.values[1] = actorDragStartPoint.values[1]
                dragWorldEnd.values[0] = e.localX
                dragWorldEnd.values[1] = e.localY

                val parent = creature.parent ?: throw IllegalStateException("Required value was null.")
                // Both points are converted in place into the creature's parent space, so the
                // delta matches `screenX` and `screenY` units.
                parent.globalToLocal(dragWorldStart, dragWorldStart)
                parent.globalToLocal(dragWorldEnd, dragWorldEnd)

                val dx = dragWorldEnd.values[0] - dragWorldStart.values[0]
                val dy = dragWorldEnd.values[1] - dragWorldStart.values[1]

                // For example, screen point (100, 300) and delta (5, -40) give (105, 260) before
                // unprojection.
                var x = dragScreenPoint.values[0] + dx
                var y = dragScreenPoint.values[1] + dy

                val projector = creature.projector
                if (projector != null) {
                    x = projector.unprojectX(x, creature.worldZ)
                    y = projector.unprojectY(y, creature.worldZ)
                }

                // Keeps the lifted creature at `worldY` 0 or above.
                y = if (y < 0f) 0f else y

                if (creature.controlled) {
                    creature.worldX = x

                }
                creature.worldY =y
                val armature = creature.getBodyRef().getArmature() ?: throw IllegalStateException("Required value was null.")
                // Plays at double speed while held; `doFinish` restores the saved speed.
                armature.animation.speed = 2f


            }
            return
        }
        if (e.isEnd()) {
            // A creature released at `worldY` 0 finishes at once; otherwise it wobbles toward its
            // starting `worldY`.
            if (creature.worldY == 0f) {
                finish()
                return
            }
            val b = WobbleBehavior(creature, oldWorldPoint.values[1])
            b.onFinishCallback = Script.Listener { onDragCompleted(this, it) }
            runSubScript(b)

        }
    }

    private fun onDragCompleted(f: DragBehavior, c: Script) {
        // A cancelled wobble leaves this behaviour running.
        if (c.isCancelled) return
        f.finish()
    }


    override fun doFinish() {
        // A cancelled drag skips restoring the animation and the saved script.
        if (isCancelled) return
        creature.getBodyRef().setActive(hasAlternate)
        val armature = creature.getBodyRef().getArmature() ?: throw IllegalStateException("Required value was null.")
        val a = armature.animation
        a.speed = savedSpeed
        if (loopAnimation) {
            a.play(animationName)
        } else {
            a.play(animationName)
        }
        creature.script = savedScript

    }

    override fun doPlay(z: Boolean) {
        super.doPlay(z)
        creature.getBodyRef().setActive(z)
    }

    override fun doStart() {
        super.doStart()
        // A disabled creature cancels the drag before any state is saved.
        if (!creature.isEnabled) {
            cancel()
            return
        }
        // The previous script is paused and replaced by this behaviour; `doFinish` puts it back.
        savedScript = creature.script
        savedScript?.setPlay(false);
        creature.script = this
        dragScreenPoint = Vec2(creature.screenX, creature.screenY)
        startScreenPoint = dragScreenPoint
        oldWorldPoint = Vec2(creature.worldX, creature.worldY)
        val armature = creature.getBodyRef().getArmature() ?: throw IllegalStateException("Required value was null.")
        val a = armature.animation
        savedSpeed = a.speed
        val animTrack = a
        animationName = animTrack?.animationName
        // The body's active flag is saved so `doFinish` can restore it.
        hasAlternate = creature.getBodyRef().isActive()
        val loop = a
        loopAnimation = loop?.isLoop ?: false
        creature.getBodyRef().setAnimationName("walk")
        creature.getBodyRef().restartAnimation()
        creature.getBodyRef().setActive(isPlay())
    }
}
