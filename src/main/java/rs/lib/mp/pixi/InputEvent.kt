/*
 * Base for pointer input events. It holds the event kind in type2, the local coordinates and the
 * handled, stopped and cancelable flags, and leaves per-pointer coordinates, the button and
 * pointer index mapping to subclasses. The JVM-renamed property accessors let the explicit
 * isHandled and isStopped functions exist next to them without signature clashes.
 */
package rs.lib.mp.pixi

import graphics.math.Vec2
import rs.core.event.Event

abstract class InputEvent(@get:JvmName("type2Value") val type2: Int, @get:JvmName("localXValue") val localX: Float, @get:JvmName("localYValue") val localY: Float, private val timestamp: Long): Event("RsEvent") {
	lateinit var nativeEvent: Any
	var eventTarget: Vec2? = null
	var handled = false
	var stopped: Boolean = false
	var isHandled: Boolean
		@JvmName("isHandledValue") get() = handled
		@JvmName("setHandledValue") set(value) { handled = value }
	var isStopped: Boolean
		@JvmName("isStoppedValue") get() = stopped
		@JvmName("setStoppedValue") set(value) { stopped = value }
	var relatedTarget: DisplayObject? = null
	var cancelable = false
	var isCancelable: Boolean
		@JvmName("isCancelableValue") get() = cancelable
		@JvmName("setCancelableValue") set(value) { cancelable = value }

	abstract fun getAxisX(pointerIndex: Int): Float

	abstract fun getAxisY(pointerIndex: Int): Float

	abstract fun getButton(): Int

	abstract fun mapToIndex(pointerId: Int): Int

	abstract fun mapIndex(index: Int): Int

	abstract fun getPointerCount2(): Int

	fun getType2(): Int = type2

	fun getLocalX(): Float = localX

	fun getLocalY(): Float = localY


	fun isStart(): Boolean {
		return (this.type2 == 0) || (this.type2 == 5)
	}

	/**
	 * consumed comes from the Event base; any one of the three flags makes this true.
	 */
	fun hasAnyFlag(): Boolean = (handled || stopped || consumed)

	fun isHandled(): Boolean {
		return handled
	}

	fun isSecondary(): Boolean {
		return this.type2 == 2
	}

	fun isEnd(): Boolean {
		return (this.type2 == 1) || (this.type2 == 3) || (this.type2 == 6)
	}

	fun isStopped(): Boolean {
		return stopped
	}
}
