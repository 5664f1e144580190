/*
 * Animates one balloon across the landscape. Wind sets its horizontal speed and tilt, a lift model
 * drives its vertical speed, and it can optionally ease its depth toward the altitude its
 * controller reports. Each tick moves it, and it disposes itself once it passes the controller's
 * area in its direction of travel or, when pinned, rises above the area. Pointer input drags it,
 * and while it is on stage a listener refreshes velocity and colors on each landscape context
 * change.
 */
package app.landscape.balloon

import color.ColorTransforms
import runtime.Clock
import util.Interpolation
import device.DeviceInfo
import graphics.math.Vec2
import app.time2.NameHashes
import kotlin.math.abs
import kotlin.math.max
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class BalloonActor(private val host: BalloonController, body: DisplayObject) : LandscapeActor(host.view, body) {
    var followsAltitude = false
    var isHeld = false
    var isPinned = false
    private var dragOffset: Vec2? = null
    private var verticalAccel = 0f
    private var targetZ = 0f
    private var lastWorldZ = 0f
    private var lift = 0f
    private var flashTime = 0f
    private var lastTickTime: Long = 0
    private val lightTint = ColorTransforms.create()
    /**
     * Added in doStageAdded and removed in doStageRemoved, so wind and color updates only run
     * while the balloon is on stage.
     */
    private val touchListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(value: Any) {
            onDelta((value as DeltaEvent))
        }

        fun onDelta(value: DeltaEvent) {
            updateVelocity()
            updateColors()
        }
    }

    init {
        // NaN means no altitude target yet; the first tick with followsAltitude set fetches it
        // from the controller.
        targetZ = Float.NaN
        name = "balloon_" + ++balloonCount
        val flash = container.getChildByName("fireFlash_mc")
        flash.isVisible = false
        zOrderUpdateEnabled = true
        scale = host.viewScale
        val extentPoint = Vec2()
        DisplayUtil.computeExtent(body, extentPoint)
        width = extentPoint.values[0]
        height = extentPoint.values[1]
        lastTickTime = Clock.now()
        updateVelocity()
        isInteractive = true
    }

    private fun removeOutOfBounds() {
        disposeBalloon()
    }

    private fun beginDrag(e: InputEvent) {
        // Stores the offset from the pointer (in parent coordinates) to the balloon's position, so
        // dragging keeps that offset instead of snapping the balloon to the pointer.
        val p = Vec2(e.getLocalX(), e.getLocalY())
        checkNotNull(this.parent).globalToLocal(p, p)
        dragOffset =
            Vec2(this.screenX - p.values[0], this.screenY - p.values[1])
    }

    private fun endDrag() {
        dragOffset = null
    }

    private fun dragBalloon(e: InputEvent) {
        val offset = dragOffset ?: return
        val p = Vec2(e.getLocalX(), e.getLocalY())
        checkNotNull(parent).globalToLocal(p, p)
        screenX = p.values[0] + offset.values[0]
        val futureY = p.values[1] + offset.values[1]
        val h: Float = this.height * dobScale
        // screenY is clamped to at most the area's bottom plus the scaled height.
        val minY = (host.areaRect.getY() + host.areaRect.getHeight()) + h
        screenY = if (futureY > minY) minY else futureY
    }

    private fun removeOrphaned() {
        if (parent == null) {
            severe("parent is missing")
        }
        disposeBalloon()
    }

    private fun updateVelocity() {
        val ctx = this.context
        var windSpeed = ctx.windSpeed()
        // Wind below 2 in magnitude is raised to 2 with its sign kept, and zero becomes -2.
        if (abs(windSpeed) < 2) {
            if (windSpeed > 0) {
                windSpeed = 2f
            } else {
                windSpeed = -2f
            }
        }
        // Speed grows with the square of the wind: wind 5 gives 5 + 25 = 30. It is capped at 130
        // times the view scale and then given the wind's sign.
        vx = abs(windSpeed) + windSpeed * windSpeed * 1f
        val maxVx = 130 * this.landscapeView.viewScale
        if (vx > maxVx) {
            vx = maxVx
        }
        if (windSpeed < 0) {
            vx = -vx
        }
        // make it swing in the wind
        var rotation = windSpeed * windSpeed / 100
        // Tilt is the wind squared over 100 degrees, at most 10, converted to radians; wind 20
        // gives 4 degrees.
        if (rotation > 10) {
            rotation = 10f
        }
        if (windSpeed < 0) {
            rotation = -rotation
        }
        this.rotation = (rotation * Math.PI / 180).toFloat()
    }

    private fun updateColors() {
        lastWorldZ = this.worldZ
        val ctx = this.context
        val container = this.container
        val body = container.getChildByName("body_mc")
        val sign = container.getChildByNameHash(NameHashes.NameHasher.hash("sign_mc"))
        val fire = container.getChildByName("fire_mc")
        val fireGlow = container.getChildByNameHash(NameHashes.NameHasher.hash("fireGlow_mc"))
        val fireFlash = container.getChildByName("fireFlash_mc")
        fireFlash.isVisible = flashTime != 0f
        val bodyColor = body.requestColorTransform()
        landscapeView.landscapeContext.computeColorTransform(bodyColor, lastWorldZ)
        var flashAlpha = 0f
        if (flashTime != 0f) {
            // Flash alpha ramps from 0 to 1 over t in 0..0.2 (t = 0.1 gives 0.5), holds at 0.8 up
            // to 0.4, and past that is remapped from 0.8..1 onto 1..0. The body then gets a warm
            // tint at a tenth of that alpha.
            val t = 1000 - flashTime
            if (t <= 0.2) {
                flashAlpha = Interpolation.remap(t, 0f, 0.2f, 0f, 1f)
            } else if (t <= 0.4) {
                flashAlpha = 0.8f
            } else {
                flashAlpha = Interpolation.remap(t, 0.8f, 1f, 1f, 0f)
            }
            ColorTransforms.tint(lightTint, 0xf5be4b, 0.1f * flashAlpha)
            ColorTransforms.multiply(bodyColor, lightTint)
        }
        val lightColor = lightTint
        ctx.computeColorTransform(lightColor, lastWorldZ, "light")
        val fireColor = fireFlash.requestColorTransform()
        ColorTransforms.copyInto(lightColor, fireColor)
        fireColor[3] = flashAlpha
        fireFlash.applyColorTransform()
        fire.setColorTransform(lightColor)
        // fireGlow and sign come from hash lookups that may return null, so both are optional.
        fireGlow?.setColorTransform(lightColor)
        body.applyColorTransform()
        sign?.setColorTransform(bodyColor)
    }

    override fun doMotion(e: InputEvent) {
        // type2 0 starts a drag, 1 ends it and 2 moves the balloon.
        e.cancelable = false
        when (e.type2) {
            0 -> {
                beginDrag(e)
            }

            1 -> {
                endDrag()
            }

            2 -> {
                dragBalloon(e)
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        landscapeView.landscapeContext.onChange.addListener(touchListener)
        updateColors()
    }

    override fun doStageRemoved() {
        landscapeView.landscapeContext.onChange.removeListener(touchListener)
        super.doStageRemoved()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        var rect = this.hitRect
        if (rect == null) {
            rect = Rect2()
            this.hitRect = rect
        }
        rect.setX(this.screenX)
        rect.setY(this.screenY)
        val p = Vec2(this.width, this.height)
        localToGlobal(p)
        // The hit box runs from the balloon's screen position to its far corner in global
        // coordinates, each corner coordinate at least half the minimum touch size. A miss falls
        // back to the base hit test.
        val slop = DeviceInfo.minTouchSize() * 0.5f
        p.values[0] = max(slop, p.values[0])
        p.values[1] = max(slop, p.values[1])
        rect.setWidth(p.values[0] - rect.getX())
        rect.setHeight(p.values[1] - rect.getY())
        return if (!rect.contains(x, y)) {
            super.hitTest(x, y)
        } else true
    }

    fun disposeBalloon() {
        this.dispose()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // dt arrives in milliseconds and is used in seconds from here on.
        val t = dt / 1000f
        val scale = landscapeView.viewScale
        val dt = t
        lastTickTime = Clock.now()
        var speed: Float
        if (followsAltitude) {
            if (targetZ.isNaN()) {
                targetZ = (host.getWorldZ())
            } else {
                speed = abs(vx)
                // vz steps by 5 per tick toward the horizontal speed, and worldZ moves toward
                // targetZ. When worldZ overshoots, a fresh target is read from the controller.
                if (vz < speed) {
                    vz += 5f
                } else if (vz > speed) {
                    vz -= 5f
                }
                if (worldZ < targetZ) {
                    worldZ += vz * dt
                    if (worldZ > targetZ) {
                        targetZ = (host.getWorldZ())
                    }
                } else if (worldZ > targetZ) {
                    worldZ -= vz * dt
                    if (worldZ < targetZ) {
                        targetZ = (host.getWorldZ())
                    }
                }
                // Colors depend on depth, so they are recomputed once worldZ drifts more than 100
                // from the depth they were last computed at.
                if (abs(worldZ - lastWorldZ) > 100) {
                    lastWorldZ = worldZ
                    updateColors()
                }
            }
        }
        val dx = vx * dt * zScale
        val newWorldX = worldX + dx
        worldX = newWorldX
        val rect = host.areaRect
        if (isPinned) {
            verticalAccel = 0f
        } else {
            // Acceleration is 4.9 × scale minus lift, so a lift of exactly 4.9 × scale holds vy
            // steady; at scale 1, a lift of 5 gives -0.1. The branches nudge lift by 0.1 × scale ×
            // dt or reset it, depending on vy and on how close screenY is to 200 × scale and to
            // the area's bottom edge.
            if (screenY < 200 * scale && vy < scale * -0.1) {
                lift = 4.9f * scale + vy / 3.125f
            } else if (vy > 0.1 * scale) {
                lift += (0.1 * scale * dt).toFloat()
            } else if (vy < -1 * scale) {
                lift -= (0.1 * scale * dt).toFloat()
            } else {
                if (lift > 4) {
                    lift -= (0.1 * scale * dt).toFloat()
                }
            }
            if (vy < -40 * scale) {
                lift = 4.9f * scale
            }
            if (vy > 0 && lift < 4 * scale) {
                lift = 4 * scale
            }
            if (rect.getY() + rect.getHeight() - screenY < 150 * scale && vy > -1 * scale && lift < 5 * scale) {
                lift = 5 * scale
            }
            verticalAccel = -lift + 4.9f * scale
        }
        vy += verticalAccel * dt * this.zScale
        val newWorldY = worldY + vy * dt
        worldY = newWorldY
        // speed is reused as the scaled width, so the balloon is removed only once it is half a
        // width past the area edge it is moving toward.
        speed = width * dobScale

        if (dx < 0 && screenX + speed / 2 < rect.getX() || dx > 0 && screenX - speed / 2 > rect.getX() + rect.getWidth()) {
            removeOutOfBounds()
            return
        }
        if (isPinned && screenY < rect.getY()) {
            removeOrphaned()
            return
        }
        if (flashTime != 0f) {
            // flashTime counts down in seconds to zero, and colors are refreshed each tick while
            // it runs.
            flashTime -= t
            if (flashTime < 0) {
                flashTime = 0f
            }
            updateColors()
        }
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    companion object {
        private var balloonCount: Long = 0
    }

}
