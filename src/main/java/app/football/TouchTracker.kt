package app.football

import graphics.math.Vec2
import runtime.Clock
import rs.lib.mp.pixi.TextureDisplayObject

class TouchTracker(myGame: FootballScreen, mc: TextureDisplayObject) {
	/**
	 * The display object
	 */
	val clip: TextureDisplayObject

	/**
	 * The velocity, [vx,vy]
	 */
	@get:JvmName("velocityValue") val velocity: Vec2 = Vec2()

	private val samples: MutableList<TouchSample> = ArrayList()

	/**
	 * Added to the ball size when testing contact with the foot
	 */
	@JvmField
	var velocityScale: Float = 0.0f
	private var lastX: Float = 0.0f
	private var lastY: Float = 0.0f
	var enabled: Boolean = true
	private val game: FootballScreen

	init {
		this.game = myGame
		this.clip = mc
	}

	private fun computeVelocity() {
		val now = Clock.now()
		// drop samples older than 150 ms
		while (samples.size != 0) {
			val sample = samples[0]
			val deltaTime: Long = now - sample.timeMillis
			if (deltaTime >= 150L) {
				samples.removeAt(0)
			} else {
				break
			}
		}

		var vx: Float
		var vy: Float
		vx = 0f
		vy = 0f
		var prevSample: TouchSample? = null
		var delataTime: Long = 0
		// The summed steps over the summed time equal the net move over the time span, in pixels
		// per millisecond.
		if (samples.size != 0) {
			for (i in samples.indices) {
				val sample = samples[i]
				if (prevSample != null) {
					vx += (sample.position.values[0] - prevSample.position.values[0])
					vy += (sample.position.values[1] - prevSample.position.values[1])
					delataTime += sample.timeMillis - prevSample.timeMillis
				}
				prevSample = sample
			}
			// A span under 20 ms, including a single sample, gives zero velocity.
			if (delataTime < 20) {
				//no significant move happened
				velocity.values[0] = 0f
				velocity.values[1] = 0f
				return
			}
			vx /= delataTime.toFloat()
			vy /= delataTime.toFloat()
		}
		// Undoes Ball's position step. Example: game.uiScale 1 turns 0.4 px/ms into 2.
		val scale = 1000 / (game.uiScale * 200f)

		velocity.values[0] = vx * scale
		velocity.values[1] = vy * scale
	}

	fun onTouch(x: Float, y: Float) {
		lastX = x
		lastY = y
		val now = Clock.now()
		samples.add(TouchSample(now, Vec2(x, y)))
		clip.setX(x)
		clip.setY(y)
		computeVelocity()
	}

	fun screenX(): Float {
		return lastX
	}

	fun screenY(): Float {
		return lastY
	}

	/** The foot takes touches only while the game is on. */
	fun setActive(value: Boolean) {
		enabled = value
	}

	fun isActive(): Boolean = enabled

	fun getDisplay(): TextureDisplayObject = clip

	fun moveTo(x: Float, y: Float) = onTouch(x, y)

	fun getVelocity(): Vec2 = velocity

	/** The shoe's grip point below its top; the ball touches the foot this much farther out. */
	var pivotOffset: Float
		get() = velocityScale
		set(value) {
			velocityScale = value
		}
}
