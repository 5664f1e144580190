package car

import app.galvira.WelriVex
import app.galvira.StreetPlacement
import app.galvira.StreetLocation
import app.scene.RoadSegment
import app.util.DelayRange
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import graphics.math.Vec2
import color.ColorTransforms
import app.task.SoundInstance
import app.time2.NameHashes
import debug.DebugFlags
import util.DirectionUtil
import random.RandomSource
import app.layers.RandomUtils
import kotlin.math.abs

/**
 * Wheeled actor in WelriVex scene
 */
abstract class StreetCar(@JvmField val welriVex: WelriVex, symbolName: String, scale: Float) : WheelActor(welriVex.landscapeView, welriVex.actorsSpriteTree.createDisplayObject(symbolName) as DisplayObject, scale) {
	@JvmField var section: StreetPlacement? = null
	@JvmField protected var lightsOn = false
	private var headLight: DisplayObject? = null
	private var groundLightMask: DisplayObject? = null
	private var offset: Vec2? = null
	@JvmField var symbolNames: Array<String>? = null
	@JvmField var fallbackSymbolNames: Array<String>? = null
	private var audioPlayer: SoundInstance? = null
	@JvmField var length = Float.NaN
	@JvmField var colorIndex = -1
	@JvmField var rearColorIndex = -1
	@JvmField protected var stepSize = Float.NaN
	@JvmField protected var tint = ColorTransforms.create()
	@JvmField protected var bodyTransform = ColorTransforms.create()
	@JvmField protected var lightTransform = ColorTransforms.create()
	private var speedScale = 1.0f
	@JvmField val sizeRange: DelayRange
	@JvmField var sizeMultiplier = Float.NaN
	private var boundsMargin = 0f

	init {
		// The shared counter gives each car a distinct name even when the same symbol is reused.
		name = "${content.name}-$nameSeed"
		nameSeed += 1
		length = DisplayUtil.getWidth(content)
		vx = 0.0f
		setProjector(welriVex.landscapeView.getProjector())
		setZOrderUpdateEnabled(true)
		val delta = landscapeView.getPixelScale()
		// Base range 0.08 to 0.15 scaled by pixel density, e.g. scale 2 gives 0.16 to 0.30; this
		// range seeds sizeMultiplier.
		sizeRange = DelayRange(SPEED_RANGE.getMin() * delta, SPEED_RANGE.getMax() * delta)
		stepSize = 1.0E-4f * delta
		// The large margin, scaled by density, keeps the car counted as in bounds while its body
		// is still off screen.
		boundsMargin = 500 * delta
	}

	private var body = getContainer().children.firstOrNull { it.nameHash == NameHashes.hash("body") }
	private var front = getContainer().children.firstOrNull { it.nameHash == NameHashes.hash("front") }
	private var back = getContainer().children.firstOrNull { it.nameHash == NameHashes.hash("back") }
	private var colorLayer = getContainer().children.firstOrNull { it.nameHash == NameHashes.hash("colorLayer") }
	private var colorLayer2 = getContainer().children.firstOrNull { it.nameHash == NameHashes.hash("colorLayer2") }

	private fun invalidateHeadLightPosition() {
		// Needs both headlight and offset plus the mask; until setHeadLightOffset runs the mask is
		// not moved.
		if (headLight == null || offset == null || groundLightMask == null) return

		var p =
				Vec2(
						headLight!!.x + offset!!.getValues()[0], headLight!!.y + offset!!.getValues()[1]
				)
		// The offset point is taken to global coordinates and back into the mask's parent, since
		// the mask may sit in another space from the headlight.
		p = localToGlobal(p, p)
		p = checkNotNull(groundLightMask!!.parent).globalToLocal(p, p)
		groundLightMask!!.x = p.getValues()[0]
		groundLightMask!!.y = p.getValues()[1]
	}

	/**
	 * Selects a random symbol name from assigned sprite names list and scales it.
	 */
	private fun pickSymbolName() {
		val name = symbolNames?.let { RandomUtils.randomElement(it) }
		setSymbolScaled(name, speedScale)
	}

	protected fun addHeadLight(x: Float, y: Float) {
		val scale = landscapeView.getPixelScale() * baseScale
		val headLight1 = welriVex.actorsSpriteTree.createDisplayObject("HeadLight") as DisplayObject
		headLight1.x = x * scale
		headLight1.y = y * scale
		headLight1.name = "head_light"
		headLight = headLight1
		addChild(headLight1)
		val groundLightMask1 = welriVex.actorsSpriteTree.createDisplayObject("GroundHeadLightMask")
		if (groundLightMask1 != null) {
			groundLightMask1.name = "ground_light_mask"
			groundLightMask1.alpha = 0.5f
			addChild(groundLightMask1)
		}
		groundLightMask = groundLightMask1
	}

	/**
	 * Left edge of the car's range: the view's left edge less the bounds margin.
	 */
	fun getMinX(): Float = -boundsMargin

	/**
	 * Right edge of the car's range: the view's right edge plus the bounds margin.
	 */
	fun getMaxX(): Float = landscapeView.viewWidth + boundsMargin

	/**
	 * Puts the symbol [name] of the actors' sprite tree in the car as its "driver" child, scaled by
	 * [scaleF], in place of the previous one; a name the tree lacks leaves the car as it is.
	 */
	private fun loadSymbol(name: String?, scaleF: Float) {
		val dob = welriVex.actorsSpriteTree.createDisplayObject(name ?: return) ?: return
		val container = getContainer()
		val old = container.children.firstOrNull { it.nameHash == NameHashes.hash("driver") }
		dob.name = "driver"
		dob.setScale(scaleF)
		if (old != null) {
			dob.x = old.x
			dob.y = old.y
			container.addChildAt(dob, container.children.indexOf(old))
			container.removeChild(old)
		} else {
			container.addChild(dob)
		}
		dob.colorTransform = bodyTransform
	}

	open fun adjustScreenX(screenX: Float): Float {
		return screenX
	}

	fun getLength(): Float {
		// Width times the absolute horizontal scale, so a car flipped to face left still has a
		// positive length.
		return length * abs(scaleX)
	}

	/**
	 * Look up and set sprite by [name]
	 */
	protected fun setSymbolName(name: String?) {
		setSymbolScaled(name, 1f)
	}

	/**
	 * Look up and set sprite by [name]. Apply [scaleF] to the sprite
	 */
	fun setSymbolScaled(name: String?, scaleF: Float) {
		var symbolName = name
		if (symbolName == null) {
			symbolName =
				if (fallbackSymbolNames == null) return else RandomUtils.randomElement(fallbackSymbolNames!!)
		}
		loadSymbol(symbolName, scaleF)
	}

	/**
	 * Initialize scale on demand or only once
	 */
	open fun initScale() {
		if (this.sizeMultiplier.isNaN()) {
			// Picked only once; later calls keep the first random size.
			sizeMultiplier = RandomUtils.randomFloatInRange(sizeRange)
		}
	}

	/**
	 * Readies a new car before it is placed: its size multiplier and a driver symbol picked from
	 * [symbolNames] (the fallback names when none are assigned).
	 */
	fun setup() {
		initScale()
		pickSymbolName()
	}

	/**
	 * Pick route mimicking random [StreetPlacement].
	 *
	 * @return lane
	 */
	fun pickRandomRoute(): StreetPlacement {
		val random = RandomSource.Default
		// Picks an entry of the index list, then the street it names; an empty index list makes
		// this throw.
		val sectionIndexIndex = (random.nextFloat() * welriVex.carStreetIndices.size).toInt()
		val sectionIndex = welriVex.carStreetIndices[sectionIndexIndex]
		val section = welriVex.streets.get(sectionIndex) as RoadSegment
		var roadIndex = 0
		// Two-lane streets pick either lane at even odds; any other count always uses the first
		// lane.
		if (section.lanes.size == 2) {
			if (random.nextFloat() >= 0.5) {
				roadIndex = 1
			}
		}
		return section.lanes[roadIndex]
	}

	/**
	 * Randomizes position along Street Life path.
	 *
	 * @param loopPoint picks random [StreetPlacement] if *null*
	 */
	fun randomiseLocation(leftSide: Boolean, loopPoint: StreetPlacement? = null) {
		val location = StreetLocation()
		location.roadPosition = loopPoint ?: pickRandomRoute()
		if (leftSide) {
			location.anchor = 1
		} else {
			// Not on the left side, the car is placed at a random x between the edges, e.g. min 0,
			// max 100, r 0.25 gives 25.
			val span = getMaxX() - getMinX()
			val r = RandomSource.Default.nextFloat()
			location.positionX = getMinX() + span * r
		}
		setLocation(location)
	}

	/**
	 * Set car size multiplier range (scaled by screen pixel density)
	 *
	 */
	protected fun setSizeRange(min: Float, max: Float) {
		val scale = landscapeView.getPixelScale()
		sizeRange.set(min * scale, max * scale)
	}

	fun setLocation(loc: StreetLocation) {
		val placement = checkNotNull(loc.roadPosition)
		val screenX = loc.positionX
		val side = loc.anchor
		val worldZ = loc.positionZ

		// Placing the car again on its current placement is a no-op, so screen position, z and
		// direction are not refreshed.
		if (section === placement) return

		// free old section
		if (section != null) {
			// The car is removed from the scene's list and the old placement's actor list before
			// re-adding below, so it is never listed twice.
			welriVex.removeActor(this)
			section!!.street.actors.remove(this)
		}

		section = placement

		// initialize scale if not initialized
		if (this.sizeMultiplier.isNaN()) {
			sizeMultiplier = RandomUtils.randomFloatInRange(sizeRange)
		}

		// set z-order
		val r = RandomSource.Default.nextFloat()
		// A NaN worldZ picks a random depth inside the placement's z range, e.g. min 10, max 20, r
		// 0.3 gives 13.
		setWorldZ(
				if (worldZ.isNaN()) placement.startPosition + (placement.endPosition - placement.startPosition) * r else worldZ
		)

		var direction = placement.index
		// Direction mode 1 reverses every lane, unless a debug flag fixes direction or layout.
		if (!DebugFlags.fixedDirection && !DebugFlags.fixedLayout && welriVex.directionMode == 1) {
			direction = DirectionUtil.opposite(direction)
		}
		this.direction = direction

		setScreenX(adjustScreenX(when (side) {
			// Sides 1 and 2 start the car at an edge: side 1 with direction 2 starts at the min
			// edge, every other edge case at the max edge; any other side keeps the given screenX.
			1, 2 -> if (side == 1 && direction == 2) getMinX() else getMaxX()
			else -> screenX
		}))

		invalidateHeadLightPosition()

		welriVex.addActor(this)
		placement.street.actors.add(this)

		applyColorTransform2()
	}

	fun setSpeedScale(scale: Float) {
		speedScale = scale
	}

	protected fun setHeadLightOffset(x: Float, y: Float) {
		val scale = landscapeView.getPixelScale() * baseScale
		if (offset == null) offset = Vec2()

		val offset1 = checkNotNull(offset)
		offset1.getValues()[0] = x * scale
		offset1.getValues()[1] = y * scale
	}

	protected fun setLength(value: Float) {
		length = value * (landscapeView.getPixelScale() * baseScale)
	}

	protected fun move(elapsed: Float) {
		val deltaX = vx * elapsed
		val d = directionSign
		val screenX = getScreenX() + deltaX * d
		setScreenX(screenX)
		val deltaRotation = deltaX * getInverseScale()
		// Wheels turn in proportion to the distance moved, so they stop when the car stops.
		getWheel1Rotated()?.let { it.rotation = it.rotation + deltaRotation }
		getWheel2Rotated()?.let { it.rotation = it.rotation + deltaRotation }
		invalidateHeadLightPosition()

		// The car exits only once past the edge it is heading to, so a car starting beyond the
		// opposite edge keeps driving.
		if (d > 0 && screenX > getMaxX() || d < 0 && screenX < getMinX()) {
			exited()
		}
	}

	// Moves vx one step towards the target speed without overshooting it
	protected fun accelerateTowards(elapsed: Float, vx: Float, stepSize: Float) {
		if (vx.isNaN()) return

		val vx2 = this.vx
		if (vx2 == vx) return

		var step = if (vx2 < vx) stepSize else -stepSize

		step *= elapsed

		// The product is positive only while the stepped speed is still short of the target; on
		// reaching or passing it the speed snaps to the target, e.g. vx 0.9, target 1.0, step 0.2
		// gives 1.0, not 1.1.
		if (((vx - (vx2 + step)) * step).toDouble() > 0.0) this.vx += step
		else this.vx = vx
	}

	override fun doDispose() {
		// The mask is taken off its parent and the car off its placement's actor list, so neither
		// refers to a disposed car.
		if (groundLightMask != null) {
			groundLightMask!!.parent?.removeChild(groundLightMask!!)
			groundLightMask = null
		}

		if (section != null) {
			section!!.street.actors.remove(this)
			section = null
		}

		if (audioPlayer != null) {
			audioPlayer!!.dispose()
			audioPlayer = null
		}

		super.doDispose()
	}

	override fun doStageAdded() {
		super.doStageAdded()
		findWheels(getContainer())
	}

	override fun isPlay(): Boolean {
		return super.isPlay()
	}

	override fun setPlay(value: Boolean) {
		super.setPlay(value)
		if (audioPlayer != null) {
			audioPlayer!!.setPaused(!value)
		}
	}

	override fun onTapped() {
		pickSymbolName()
	}

	override fun applyColorTransform2() {
		val st = landscapeView.getLandscapeContext()
		lightsOn = st.light.isNightTime()
		val lightness =
			getWorldZ() / landscapeView.getProjector().focal
		st.updateColorTransform(bodyTransform, lightness)
		st.updateColorTransform(lightTransform, lightness, "light")

		if (body != null) body!!.colorTransform = bodyTransform
		if (front != null) front!!.colorTransform = bodyTransform
		if (back != null) back!!.colorTransform = bodyTransform
		if (wheel1 != null) wheel1!!.colorTransform = bodyTransform
		if (wheel2 != null) wheel2!!.colorTransform = bodyTransform

		if (colorLayer != null) {
			// The shared tint is rebuilt from the color index and then darkened by the scene
			// transform.
			ColorTransforms.setColor(tint, colorIndex)
			ColorTransforms.concat(tint, bodyTransform)

			colorLayer!!.colorTransform = tint
		}

		if (colorLayer2 != null) {
			// The tint is reused for the rear color; colorLayer keeps its own color, as
			// setColorTransform copies the array.
			ColorTransforms.setColor(tint, rearColorIndex)
			ColorTransforms.concat(tint, bodyTransform)

			colorLayer2!!.colorTransform = tint
		}

		if (headLight != null) {
			headLight!!.isVisible = lightsOn
			// Lights are shown only at night; their transform differs from the body's.
			headLight!!.colorTransform = if (lightsOn) lightTransform else bodyTransform
		}

		val rl =
				getContainer().children.firstOrNull { it.nameHash == NameHashes.hash("rear_light") }
		rl?.colorTransform = lightTransform

		val shadow = getContainer().children.firstOrNull { it.nameHash == NameHashes.hash("shadow") }
		shadow?.colorTransform = bodyTransform

		if (groundLightMask != null) {
			groundLightMask!!.isVisible = lightsOn
			groundLightMask!!.colorTransform = lightTransform
		}
	}

	companion object {
		private var nameSeed = 0
		private val SPEED_RANGE = DelayRange(0.08f, 0.15f)
	}
}
