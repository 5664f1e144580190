/*
 * Derives the emitter's tuning from |windSpeed| and opacity each time Smoke calls refresh().
 * Stronger wind gives shorter phases, faster fades, larger spread and quicker spawning.
 */
package app.smoke

import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.DisplayObjectContainer
import app.util.DelayRange
import util.Interpolation
import kotlin.math.abs

class SmokeSprite(subTextures: Array<AtlasUvMapper>, smokeTarget: DisplayObjectContainer? = null) : Smoke(subTextures, smokeTarget) {

    override fun configureShape() {
        val windAbs = abs(windSpeed)
        // For example, opacity 5 gives 0.4. At windAbs 10 that yields timeScale ≈ 0.526·0.4 ≈
        // 0.21, and puffIntervalMs 1600.
        val opacityFactor = (Interpolation.mapRange(opacity, -20f, 30f, 0.7f, 0.1f))
        timeScale = (Interpolation.mapRange(windAbs, 1f, 20f, 1f, 0f)) * opacityFactor
        puffIntervalMs = Interpolation.mapRange(windAbs, 5f, 15f, 3000f, 200f).toLong()
        lifetimeMs = Interpolation.mapRange(windAbs, 5f, 15f, 3000f, 200f).toLong()
        tickRate = Interpolation.mapRange(windAbs, 5f, 15f, 0.05f, 0.4f)
        val rate = Interpolation.mapRange(windAbs, 1f, 15f, 0.1f, 0.15f)
        speedRange = DelayRange(rate - rate / 100 * 25, rate + rate / 100 * 25)
        accel = Interpolation.mapRange(windAbs, 0f, 15f, 0.04f, 0.1f)
        baseWind = Interpolation.mapRange(windAbs, 1f, 15f, 0.9f, 4f)
        val s = Interpolation.mapRange(windAbs, 1f, 12f, 800f, 1f)
        // Equal bounds make the spawn delay fixed, for example 800 ms at windAbs 1.
        scaleRange = DelayRange(s, s)
    }
}
