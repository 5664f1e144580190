/*
 * An abstract landscape actor built around two wheel display objects and an integer state whose
 * every assignment is broadcast on stateEvents as an ActorStateEvent. Subclasses call setSize
 * before findWheels to get the rotatable inner parts of the wheels, and fill in the empty hooks
 * for press, tap, stage entry and wheel updates. While on stage it listens to the context's delta
 * signal and reapplies its colour transform when the light changes. Sounds are panned from the
 * actor's horizontal screen position.
 */
package car

import landscape4.LandscapeContext
import landscape4.UpdateDelta
import text.StringUtils
import landscape2.LandscapeView
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import app.time2.NameHashes
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class WheelActor(landscapeView: LandscapeView, dob: DisplayObject, protected val baseScale: Float = 1f) :
	LandscapeActor(landscapeView, dob) {
	@JvmField
	protected var wheel1: DisplayObject? = null
	/**
	 * Child named rotatedPart inside wheel1, or wheel1 itself when wheel1 has no children.
	 */
	private var wheel1Rotated: DisplayObject? = null
	@JvmField
	protected var wheel2: DisplayObject? = null
	private var wheel2Rotated: DisplayObject? = null
	/**
	 * 1/size, or NaN while no size is set.
	 */
	private var inverseScale = 0f
	private var pressed = false
	@JvmField
	var horizonOffset = 0f
	@JvmField
	val stateEvents = FunctionSignal()
	@JvmField
	var lastDelta = Float.NaN
	@JvmField
	var delta = Float.NaN
	private var size = Float.NaN
	private val unitScale = 1f

	/**
	 * Setting it emits a state event carrying both states, so listeners see the transition even
	 * when the new state equals the old one.
	 */
	open var state = 1
		set(newState) {
			val lastState = field
			field = newState
			stateEvents.emit(ActorStateEvent(this, newState, lastState))
		}

	init {
		setInteractive(true)
	}


	protected fun getWheel1Rotated() = wheel1Rotated
	protected fun getWheel2Rotated() = wheel2Rotated


	/**
	 * Wheels are looked up by name hash among direct children only, and either may be null.
	 * Rotated parts are resolved only when setSize has given a size first. If a wheel container
	 * has children but none named rotatedPart, its rotated part becomes null.
	 */
	protected fun findWheels(container: DisplayObjectContainer) {
		val wheel1Hash = NameHashes.of("wheel1")
		wheel1 = container.children.firstOrNull { it.nameHash == wheel1Hash }
		val wheel2Hash = NameHashes.of("wheel2")
		wheel2 = container.children.find { it.nameHash == wheel2Hash }
		if (!size.isNaN()) {
			wheel1Rotated = wheel1
			wheel1.let {
				if (it is DisplayObjectContainer && it.children.size != 0) {
					val rotatedHash = NameHashes.of("rotatedPart")
					wheel1Rotated = it.children.find { child -> child.nameHash == rotatedHash }
				}
			}
			wheel2Rotated = wheel2
			wheel2.let {
				if (it is DisplayObjectContainer && it.children.size != 0) {
					val rotatedHash = NameHashes.of("rotatedPart")
					wheel2Rotated = it.children.find { child -> child.nameHash == rotatedHash }
				}
			}
		}

	}

	/**
	 * Scales by view and base scale. For example, value 2 with viewScale 1.5 and baseScale 1 gives
	 * size 3 and inverseScale about 0.333.
	 */
	protected fun setSize(value: Float) {
		if (value.isNaN()) {
			size = Float.NaN
			inverseScale = Float.NaN
		} else {
			size = value * (landscapeView.viewScale * baseScale)
			inverseScale = 1 / size
		}
	}

	fun spawnEffect(name: String, volume: Float) {
		// Names without a slash are looked up under core/.
		val path = if (StringUtils.contains(name, "/")) name else "core/" + name
		// Pan runs from -1 at the left edge to +1 at the right edge: screenX 0 gives -1, and half
		// the view width gives 0. A missing sound handle throws.
		checkNotNull(landscapeView.context.soundHandle).startSound(path, volume * unitScale * 1f, screenX / landscapeView.viewWidth * 2 - 1)
	}

	open protected fun resetState() {
		vx = 0f
		state = 1
	}

	override fun doExited() {
		state = 2
	}

	override fun doMotion(event: InputEvent) {
		super.doMotion(event)
		// Type 0 is a press and type 1 a release; any other type only reaches the base class. A
		// release without a drag makes the event not cancelable.
		when (event.type2) {
			0 -> {
				pressed = true
				onPressed()
			}
			1 -> {
				pressed = false
				if (!isDragged) {
					event.cancelable = false
				}
			}
		}
	}


	override fun doStageAdded() {
		super.doStageAdded()
		// The listener is added before the subclass hook runs and before the first colour
		// transform is applied, and it is removed again on stage removal so the signal keeps no
		// reference to the actor.
		context.deltaSignal.addListenerNow(contextListener)
		onStageAdded()
		applyColorTransform2()
	}

	override fun doStageRemoved() {
		context.deltaSignal.unsubscribe(contextListener)
		super.doStageRemoved()
	}

	override fun doTap(event: InputEvent) {
		onTapped()
	}

	open protected fun onContextDelta(delta: UpdateDelta) {
		if (delta.lightChanged || delta.allChanged) {
			applyColorTransform2()
		}
	}

	protected open fun onStageAdded() {
	}

	protected open fun updateWheels() {
	}

	protected open fun onPressed() {
	}

	open protected fun onTapped() {
	}

	open fun start() {
		// Returns early because the setter emits an event even when the state is unchanged.
		if (state == 0) return
		state = 0
	}

	open protected fun applyColorTransform2() {
		// worldZ is divided by the projector scale before it is passed to the colour transform.
		val worldZ = worldZ / landscapeView.projector.scale

		content.requestColorTransform().let {
			LandscapeContext.applyColorTransform(context, it, worldZ)
			content.applyColorTransform()
		}
	}

	protected fun getInverseScale() = inverseScale
	fun getNegatedOffset() = -horizonOffset

	private val contextListener = object : ObjectEventListener<DeltaEvent> {
		override fun onEvent(value: DeltaEvent) {
			onContextDelta(value.delta as UpdateDelta)
		}
	}

	fun getHorizonY(): Float = landscapeView.viewWidth + horizonOffset
}
