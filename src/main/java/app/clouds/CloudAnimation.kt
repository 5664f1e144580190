/*
 * Crossfades a cloud's static image into a movie-clip overlay, sways and bobs the clip, then
 * crossfades back and disposes itself. A DelayTimer started in the constructor drives
 * updateTransform. That method updates the fade from the time since construction before it sets
 * scale, pivot, rotation and position. Disposal clears cloud.animation, which lets CloudManager
 * animate that cloud again.
 */
package app.clouds

import color.ColorTransforms
import app.analytics.Logger
import app.time.DelayTimer
import runtime.Clock
import util.Interpolation
import kotlin.math.PI
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip

class CloudAnimation(private val cloud: Cloud, val clipSet: MovieClip) : DisplayObjectContainer() {
    private var flipX = false
    private var flipY = false
    private val clipTransform = ColorTransforms.create()

    private val fadeStartTime = 30000f

    private val ticker = DelayTimer(66)
    private var elapsedTime: Long = -1
    private val tickListener = ObjectEventListener<Any>{ _: Any -> updateTransform() }
    private val clipWidth: Float
    private val clipHeight: Float
    private var swayAmplitude: Float
    private var startTime: Long = 0L

    init {
        ticker.tickEvent.addListenerNow(tickListener)
        addChild(clipSet)

        clipWidth = clipSet.width / clipSet.scaleX
        clipHeight = clipSet.height / clipSet.scaleY
        val speed = cloud.speed
        // The sway in degrees is the speed raised to at least 40, then divided by 20, so speed 10
        // gives 2 and speed 100 gives 5.
        swayAmplitude = when {
            speed < 40 -> 40f
            else -> speed
        } / 20

        ticker.start()

        startTime = Clock.now()
    }

    fun setFlipX(value: Boolean) {
        flipX = value
    }

    override fun doDispose() {
        ticker.stop()
        ticker.tickEvent.unsubscribe(tickListener)
        cloud.animation = null
    }

    private fun updateTransform() {
        // Ticks that reach an already disposed animation are ignored.
        if (isDisposed()) return

        elapsedTime = Clock.now() - startTime

        updateAlpha()
        val sx = 1 * (if (flipX) -1f else 1f)
        val sy = 1 * (if (!flipY) 1f else -1f)

        // Each tick sizes the clip to the cloud image height, overriding the scale CloudManager
        // set at spawn: image height 100 over clip height 50 gives 2, or -2 on X when flipped.
        val scale = cloud.image.height / clipHeight
        scaleX = sx * scale
        scaleY = sy * scale

        // set pivot to the center of the clip
        pivotX = clipWidth / 2
        pivotY = clipHeight / 2

        val x = clipWidth / 2
        val y = clipHeight / 2

        //set rotation based on swayAmplitude and time
        rotation =  (swayAmplitude * kotlin.math.sin(elapsedTime / 1000f) * PI / 180f).toFloat()
        val modifiedY = y + 2f * kotlin.math.sin(2f * elapsedTime / 1000f)

        this.x = x
        this.y = modifiedY
    }

    fun updateAlpha() {
        // Over elapsed 0..2000 the clip fades in as the image fades out, with both at 0.5 at 1000.
        // This branch also shows the clip, which CloudManager hides at creation.
        if (elapsedTime < 2000) {
            clipSet.visible = true
            val mix = Interpolation.map(elapsedTime.toFloat(), 0f, 2000f, 0f, 1f)
            clipSet.alpha = mix
            cloud.image.alpha = 1 - mix
        } else if (elapsedTime > fadeStartTime) {
            if (elapsedTime - fadeStartTime < 2000) {
                val mix = Interpolation.map(elapsedTime - fadeStartTime, 0f, 2000f, 0f, 1f)
                clipSet.alpha = 1 - mix
                cloud.image.alpha = mix
            } else {
                // After the 2000-long fade-out the image is fully restored and the animation
                // disposes itself, which stops further ticks.
                cloud.image.alpha = 1f
                Logger.log("disposed", "${isDisposed()}")
                if (!isDisposed()) {
                    dispose()
                }
            }
        } else {
            clipSet.colorTransform = clipTransform
            clipSet.alpha = 1f
            cloud.image.alpha = 0f
        }
    }
}
