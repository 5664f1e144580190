/*
 * One flying gift, holding position, velocity and rotation in the emitter's coordinates and
 * copying them to its view on each advance. activate records its scale and joins the emitter's
 * list. advance applies gravity, ground friction and bounces until the gift comes to rest and
 * calls deactivate, which takes it off the list.
 */
package app.creature2

import kotlin.math.PI
import kotlin.math.abs
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class Particle(private val host: GiftEmitter, mc: DisplayObjectContainer) {
    val view: DisplayObject = mc
    var posX = 0f
    var posY = 0f
    var velX = 0f
    var velY = 0f
    var rotation = 0f
    var bounce = 0.4f
    var friction = 0.6f

    var groundY = 0f
    var spins = false
    var hasStripe = false
    var active = false

    private var baseScaleX = 0f
    private var baseScaleY = 0f
    /**
     * The shared counter gives every view a distinct name.
     */
    private val serial = nextSerial++

    init {
        mc.name = "particle-" + this.serial
        mc.isInteractive = false
    }

    fun activate() {
        active = true
        baseScaleX = view.scaleX
        baseScaleY = view.scaleY
        host.addParticle(this)
    }

    fun deactivate() {
        host.removeParticle(this)
        active = false
    }

    fun advance(elapsed: Long) {
        var e = elapsed
        // Caps the step at 50 ms so one long frame cannot carry a gift far past the ground.
        if (e > 50L) {
            e = 50L
        }
        var accel = 0f
        // y grows downward, and gravity acts only while the gift is above groundY.
        if (posY < groundY) {
            accel = host.gravity * host.scale
        }
        // ground friction slows horizontal movement
        var decel = 0f
        if (posY == groundY && velX != 0f) {
            // Friction removes 1.5/1000 of velX per ms; a step that would reverse direction stops
            // the gift instead.
            decel = -1.5f * velX / 1000f
            if ((velX + e * decel) * velX < 0f) {
                velX = 0f
                decel = 0f
            }
        }
        velX += e * decel
        if ((velY + e * accel) * velY == -1f) {
            accel = 0f
        }
        // Drops gravity for any step that would carry the gift below groundY.
        if ((velY + e * accel) * e + posY > groundY) {
            accel = 0f
        }
        velY += e * accel
        posX += velX * e
        posY = posY + velY * e
        // On landing the gift snaps to the ground, keeps 75% of velX and rebounds at bounce times
        // its speed, e.g. 0.2 at bounce 0.4 gives -0.08.
        if (velY > 0f && posY > groundY) {
            posY = groundY
            velX *= 0.75f
            velY = -(velY * bounce)
            if (abs(velY) < 0.01f * host.scale) {
                velY = 0f
                if (velX == 0f) {
                    deactivate()
                    return
                }
            }
        }
        // Below 0.005 times scale horizontal motion stops, and if there is no vertical motion
        // either the particle retires.
        if (abs(velX) < 0.005f * host.scale) {
            velX = 0f
            if (velY == 0f) {
                deactivate()
                return
            }
        }
        // Every particle turns with velX, at 0.15 rad per unit of speed. Spinning ones that would
        // turn slower than 0.0055 rad per ms keep that rate until they pass a full turn, then rest
        // at 0.
        var angularVelocity = velX * 0.15f / host.scale
        if (spins && velX != 0f) {
            if (abs(angularVelocity) < 0.0055f) {
                angularVelocity = 0f
                if (rotation != 0f) {
                    var limitVel = if (velX > 0f) 0.0055f else -0.0055f
                    var newRot = rotation + limitVel * e
                    if (limitVel > 0f && newRot > FULL_CIRCLE || limitVel < 0f && newRot < 0f) {
                        rotation = 0f
                    } else {
                        angularVelocity = limitVel
                    }
                }
            }
        }
        // Adding a full circle before the modulo keeps a small negative result inside 0 to 2π.
        rotation = ((rotation + angularVelocity * e + FULL_CIRCLE) % FULL_CIRCLE).toFloat()
        view.x = posX
        view.y = posY
        view.rotation = rotation
    }

    companion object {
        private const val FULL_CIRCLE = PI * 2
        private var nextSerial = 0L
    }
}
