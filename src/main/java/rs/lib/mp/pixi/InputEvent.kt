package rs.lib.mp.pixi

import graphics.math.Vec2
import rs.core.event.Event

/**
 * Base class for pointer input. Type codes are used as raw numbers: 0 or 5 marks a start, 2 a
 * secondary press, and 1, 3 or 6 an end.
 */
abstract class InputEvent(val type: Int, val localX: Float, val localY: Float, private val timestamp: Long): Event("RsEvent") {
	lateinit var nativeEvent: Any
	var eventTarget: Vec2? = null
	var handled = false
	var stopped: Boolean = false
	var relatedTarget: DisplayObject? = null
	var cancelable = false

	abstract fun getAxisX(pointerIndex: Int): Float

	abstract fun getAxisY(pointerIndex: Int): Float

	abstract val button: Int

	abstract fun mapToIndex(pointerId: Int): Int

	abstract fun mapIndex(index: Int): Int

	abstract val pointerCount2: Int


	fun isStart(): Boolean {
		return (this.type == 0) || (this.type == 5)
	}

	/**
	 * True when any of handled, stopped or consumed is set.
	 */
	val hasAnyFlag: Boolean
		get() = (handled || stopped || consumed)

	fun isHandled(): Boolean {
		return handled
	}

	fun isSecondary(): Boolean {
		return this.type == 2
	}

	fun isEnd(): Boolean {
		return (this.type == 1) || (this.type == 3) || (this.type == 6)
	}

	fun isStopped(): Boolean {
		return stopped
	}
}
