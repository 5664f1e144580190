/*
 * Moves a ball under gravity and drag, bounces it off the side walls and off the touch-driven
 * foot, and eases its size toward a target. updatePhysics takes the frame period in milliseconds
 * and runs these steps in order: velocity, position, walls, foot contact, spin, then size. Every
 * position or size change goes straight to the clip, so the drawn ball follows the physics state.
 */
package app.football

import random.RandomSource
import util.Interpolation
import rs.lib.mp.pixi.TextureDisplayObject

public class Ball(private val game: FootballScreen, mc: TextureDisplayObject) {
    /**
     * Radius in play; the clip is drawn at size / baseSize, so 20 over a base of 10 draws at scale
     * 2.
     */
    private var size: Float = 0f
    /**
     * -1 means no resize is running; resizeTo sets a target and updatePhysics resets this to -1
     * once the target is reached.
     */
    private var targetSize = -1f
    private var resizeSpeed: Float = -1f

    var baseSize = 0f
    private var x: Float = 0f
    private var y: Float = 0f

    private var velocityX: Float = 0f
    private var velocityY: Float = 0f
    private var accelerationX: Float = 0f
    private var accelerationY: Float = 0f
    /**
     * Spin added to the clip each update, in radians: velocityX 2 gives 20 degrees, about 0.35.
     */
    private var rotation: Float = 0f

    private var mass: Float = 1f


    /**
     * The display object
     */
    val clip  = mc

    fun stop() {
    }

    fun setSize(value: Float) {
        if (size == value) return
        size = value
        val s = size / baseSize
        clip.setScale(s)
    }

    /**
     * Starts resizing towards baseSize * value, or back to baseSize when value is NaN
     * @param value
     */
    fun resizeTo(value: Float) {
        if (!value.isNaN()) {
            targetSize = baseSize * value
        } else {
            targetSize = baseSize
        }
        resizeSpeed = 0.02f
    }

    fun setX(value: Float) {
        x = value
        clip.setX(x)
    }

    fun setY(value: Float) {
        y = value
        clip.setY(y)
    }

    private fun setVelocityX(value: Float) {
        velocityX = value
        updateRotation()
    }

    private fun updateRotation() {
        rotation = (velocityX * 10 * Math.PI / 180).toFloat()
    }

    /**
     * Acts only when the ball overlaps the foot circle (size plus velocityScale around the last
     * touch point) while moving down, so a rising ball passes through.
     */
    private fun handleFootCollision() {
        val level = game.level
        val touchTracker = game.foot
        val footSize = size + touchTracker.velocityScale
        var distFromFootX = x - touchTracker.screenX()
        var distFromFootY = y - touchTracker.screenY()
        val dist = Math.sqrt(Math.pow(distFromFootX.toDouble(), 2.0) + Math.pow(distFromFootY.toDouble(), 2.0)).toFloat()

        val distFoot = dist - footSize
        if (distFoot < 0 && velocityY > 0) {
            game.onBallCaught()
            // Pushes the ball out along the line from the touch point to exactly footSize: at dist
            // 30 and footSize 40, the offset is scaled by 1 + 10/30.
            setX(x - distFromFootX * distFoot / dist)
            setY(y - distFromFootY * distFoot / dist)
            ///Now bounce off foot
            distFromFootX = x - touchTracker.screenX()
            distFromFootY = y - touchTracker.screenY()
            val footImpactDist = Math.sqrt(Math.pow(distFromFootX.toDouble(), 2.0) + Math.pow(distFromFootY.toDouble(), 2.0)).toFloat()
            val cosFootImpactAngle = distFromFootX / footImpactDist
            val sinFootImpactAngle = -(if (distFromFootY > 0) 0f else distFromFootY) / footImpactDist
            if (sinFootImpactAngle < 0) {
                throw Error("cosFootImpactAngle < 0")
            }
            val velBounceScale = 1 * level.widthScale
            val touchMovingUpAtImpact = touchTracker.velocity.values[1] < -0.5
            // Bounce speed is at least 4, and only speeds from 4 to 5 get the boosts; at
            // widthScale 1, speed 3 becomes 4, then 4.8.
            if (velocityY < 4) {
                velocityY = 4f
            }
            if (Math.abs(velocityY) < 5) {
                velocityY *= 1.2f
                if (touchMovingUpAtImpact && RandomSource.Default.nextDouble() < level.depthShift) {
                    velocityY *= level.maxDepth
                }
                velocityY *= velBounceScale
            }
            // Negating sends the ball up, since y grows downward, and the foot's vertical velocity
            // is then added.
            if (y > touchTracker.screenY()) velocityY = 8f

            velocityY = -velocityY
            velocityY += touchTracker.velocity.values[1]
            playKickSound(velocityY)

            // Grows with how far off-centre the hit is and stays below 2 for positive heightScale:
            // cos 0.5 at heightScale 2 gives 2(1-e^-1), about 1.26.
            velocityX = 2 * (1 - Math.exp((-Math.abs(cosFootImpactAngle) * level.heightScale).toDouble())).toFloat()
            if (cosFootImpactAngle < 0) velocityX = -velocityX
            velocityX += touchTracker.velocity.values[0]
            updateRotation()
        }
    }

    private fun playKickSound(velocityYAtKick: Float) {
        val v = 20 * Interpolation.map(Math.abs(velocityYAtKick), 4f, 7f, 0.1f, 0.7f)
        game.playSound("soccer_kick", v, x)
    }

    public fun updatePhysics(period: Long) {
        val dt = period.toFloat() / 1000 //seconds


        //update velocity
        val G = 9.8f * mass
        // Mass cancels out: acceleration is 9.8(1 - drag) while falling and 9.8(1 + drag) while
        // rising, so a falling ball levels off near speed 7.07.
        val drag = 0.02f * velocityY * velocityY
        if (velocityY > 0) {
            accelerationY = (G - G * drag) / mass
        } else {
            accelerationY = (G + G * drag) / mass
        }
        setVelocityX(velocityX + accelerationX * dt)
        velocityY += accelerationY * dt
        //update position
        setX(x + velocityX * dt * 200f * game.uiScale)
        setY(y + velocityY * dt * 200f * game.uiScale)
        // Fires once the ball is wholly below the bottom edge, and the rest of the update still
        // runs.
        if (y - size > game.y + game.height) {
            game.onBallMissed(this)
        }
        val level = game.level
        //Collision with walls

        if (x - size < game.x) {
            setX(game.x + size)
            setVelocityX(-velocityX)
            if (velocityX < level.scale) {
                setVelocityX(level.scale)
            }
        } else if (x + size > game.x + game.width) {
            setX(game.x + game.width - size)
            if (velocityX < level.scale) {
                setVelocityX(level.scale)
            }
            setVelocityX(-velocityX)
        }

        handleFootCollision()


        clip.setRotation(clip.getRotation() + rotation)
        ///update size
        if (targetSize != -1f) {
            val dsize = resizeSpeed * period
            if (targetSize > size) {
                setSize(size + dsize)
                if (size >= targetSize) {
                    setSize(targetSize)
                    targetSize = -1f
                }
            } else {
                setSize(size - dsize)
                if (size <= targetSize) {
                    setSize(targetSize)
                    targetSize = -1f
                }
            }
        }

    }

    /** The ball's radius: its drawn size at scale 1 and its size in play. */
    fun setRadius(value: Float) {
        baseSize = value
        setSize(value)
    }

    fun getRadius(): Float = size

    /** The radius the walls, the foot and the bottom edge test against. */
    fun setHitRadius(value: Float) = setSize(value)

    fun setPositionX(value: Float) = setX(value)

    fun setPositionY(value: Float) = setY(value)

    fun getDisplay(): TextureDisplayObject = clip

    /** The level's speed: it weighs the ball, so gravity pulls it down faster. */
    fun setSpeed(value: Float) {
        mass = value
    }

    fun update(period: Long) = updatePhysics(period)

    /** Tries the foot against the ball now; the ball bounces off only where they touch. */
    fun kick() = handleFootCollision()

    fun dispose() = stop()

    companion object
}
