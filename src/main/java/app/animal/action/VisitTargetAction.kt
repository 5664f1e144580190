/*
 * Walks an actor to an ItemSlotLayout target and then runs the target's visit. start queues walk
 * mode, a MoveAction to the computed point and a callback that calls playVisitAnimation, then
 * finishes at once, leaving the rest to the queued commands. playVisitAnimation picks a random
 * slot that accepts the facing index. For a disabled target it applies the slot's index directly;
 * otherwise it adds the target's task script and applies the index from that script's callback.
 */
package app.animal.action

import app.walk.MapTarget
import app.animal.TargetScriptAnimal
import script.Script
import util.DirectionUtil
import app.layers.RandomUtils
import app.village.ScriptBase
import app.village.ScriptBase2
import app.village.ItemSlotLayout
import graphics.math.Vec2

class VisitTargetAction(private val target: ItemSlotLayout) : Action() {

	private var positioned = false

	/**
	 * A null index does nothing. A valid direction index is forced on the script, and any other
	 * value that differs from the current index queues a move built by the target.
	 */
	private fun applyIndex(idx: Int?) {
		if (idx == null) return
		val script = script() as MapTarget

		if (DirectionUtil.isValidIndex(idx)) {
			script.setForcedIndex(idx)
		} else {
			val currentIdx = script.directionIndex
			if (idx != currentIdx) // different index
				script.addCommand((target as TargetScriptAnimal).createMoveAction(idx))
		}
	}

	private fun startMove(script: MapTarget) {
		script.inertiaMode = ScriptBase2.Inertia.NO_INERTIA
		val tp = target.computeTarget(script)
		val index = (tp.second as Number).toInt()
		val x = (tp.first as Number).toFloat()
		val y = target.getTargetY(script.navGrid)
		script.addCommand(SetModeCommand("walk"))
		val moveAction =
			MoveAction(Vec2(x.toFloat(), y.toFloat()))
		moveAction.setExact(target.paused)
		moveAction.setFlipped(target.flipped)
		if (index != script.directionIndex) moveAction.setTargetNode(index)
		script.addCommand(moveAction)
		script.enqueueCallback { afterMove(it) }
	}

	private fun afterMove(it: Script) {
		playVisitAnimation()
	}

	private fun playVisitAnimation() {
		val script = script() as MapTarget
		if (target !is ScriptBase) return

		val slots = target.slots
		val filteredSlots = slots.filter { it.accepts(script.directionIndex) }
		val slot: ItemSlotLayout.Slot? = RandomUtils.randomElement(filteredSlots.toTypedArray())
		val idx: Int? = slot?.slot

		if (!target.isEnabled) {
			applyIndex(idx)
			return
		}
		// An enabled target must be in the actor's zone; otherwise check throws
		// IllegalStateException.
		check(target.state == script.zone)

		val capturedIdx = idx
		script.addScript(target.task) { applyIndexAndFinish(capturedIdx, it) }
	}

	private fun applyIndexAndFinish(idx: Int?, it: Script) {
		applyIndex(idx)
	}

	override fun describe(): String {
		return "Visit target " + target
	}

	override fun start() {
		if (positioned) {
			// instant move
			val script = script()
			script.spineActor.setWorldPositionXZ(target.getTargetPoint(script))
			playVisitAnimation()
			finish()
			return
		}
		val script = script() as MapTarget
		startMove(script)
		finish()
	}
}
