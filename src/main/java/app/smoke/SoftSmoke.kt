/*
 * Sets fixed tuning for a fast, short-lived emitter in its initializer. configureShape does
 * nothing, so later refresh() calls keep these values.
 */
package app.smoke

import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.DisplayObjectContainer
import debug.DebugFlags
import app.util.DelayRange

class SoftSmoke(puffSubTextures: Array<AtlasUvMapper>, smokeTarget: DisplayObjectContainer?) : Smoke(puffSubTextures, smokeTarget) {
    init {
        timeScale = 0.8f
        scaleRange = DelayRange(30f, 54f)
        puffIntervalMs = 200
        lifetimeMs = 200
        tickRate = 0.65f
        val baseSpeed = 0.45f
        val speedSpread = baseSpeed / 100 * 60
        // 0.45 ± 60% gives a scale range of 0.18 to 0.72.
        speedRange = DelayRange(baseSpeed - speedSpread, baseSpeed + speedSpread)
        accel = 0.9f
        // Each puff gets an extra -120/fps per frame in vy.
        offsetY = -120f
        baseWind = 12f
        windScale = 2f
        rotates = false
        // A 40 ms tick, or 25 fps when frameScale is 1.
        motion.delay = (DebugFlags.frameScale * 40).toLong()
    }

    override fun configureShape() {
        // do nothing
    }
}
