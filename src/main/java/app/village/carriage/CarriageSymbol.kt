/*
 * Drives a street-car actor whose two wheels get random rotations when it is put on stage. It
 * sizes itself and a hit area from the extent of its content. Each frame it moves only while its
 * state is 0, and a tap spawns an effect.
 */
package app.village.carriage

import app.assets.Assets
import car.StreetCar
import device.DeviceInfo
import graphics.math.Vec2
import app.time2.NameHashes
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.InputEvent
import app.scene.Layers
import app.galvira.WelriVex
import app.layers.RandomUtils
import kotlin.random.Random

/**
 * A village carriage actor with a random colour from Layers.colors, a length of 85 and a wheel size of
 * 11.975.
 */
class CarriageSymbol(welriVex: WelriVex) : StreetCar(welriVex, "CarriageSymbol", .35f) {
    private var tapCount:Int = 0

    init {
        setLength(85f)
        setSize(11.975f)
        colorIndex = RandomUtils.randomIntElement(Layers.colors)
        fallbackSymbolNames = Assets.symbolNames()
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stroller = checkNotNull(wheel1)
        val random = Random
        // Picks 0 to 360 degrees and converts the angle to radians; e.g. 0.5 gives 180 degrees,
        // about 3.1416.
        stroller.rotation = ((random.nextFloat() * 360) * Math.PI / 180.0).toFloat() // random inclination
        val stroller2 = checkNotNull(wheel2)
        stroller2.rotation = ((random.nextFloat() * 360) * Math.PI / 180.0).toFloat()

        // d and minPadding hold the same value, 30 density-scaled pixels, which is the smallest
        // hit width and height.
        val d = (DeviceInfo.density() * 30f).toInt()
        val minPadding = (30f * DeviceInfo.density()).toInt()
        val v = Vec2()
        DisplayUtil.computeExtent(content, v)
        setWidth(v.values[0] * baseScale)
        setHeight(v.values[1] * baseScale)

        // The limits are divided by baseScale because v is in unscaled content units; e.g. density
        // 2 and baseScale 0.5 give a minimum of 120 units.
        v.values[0] = Math.max(v.values[0], d / baseScale)
        v.values[1] = Math.max(v.values[1], minPadding / baseScale)
        // The rectangle is centred horizontally and spans from -height to 0, so the hit area sits
        // above the origin.
        setHitRect(Rect2(-v.values[0] / 2f, -v.values[1], v.values[0], v.values[1]))
    }

    override fun doStageRemoved() {
    }

    override fun onTapped() {
        spawnEffect("baby-" + NameHashes.nameFor(RandomUtils.randomInt(1, 10)), .7f)
    }

    override fun tick(frameTicks: Long) {
        super.tick(frameTicks)
        if (state == 0) move(frameTicks.toFloat())
    }

    override fun doTap(e: InputEvent) {
        super.doTap(e)
        tapCount++
    }
}
