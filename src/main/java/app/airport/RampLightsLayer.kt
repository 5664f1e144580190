/*
 * Animates small car light sprites that drive sideways along the ramp. On attach it inserts a
 * sibling container just above the ramp's display object, copies its position and scale, and fills
 * it with 20 lights, plus a police light at night. A DelayTimer fires carMoveListener, which
 * shifts each light by its speed and wraps it between 10 and 830 view units. The timer runs only
 * while the landscape is playing. Each tint update clears and rebuilds every light with new random
 * positions, speeds and colors.
 */
package app.airport

import app.layers.RandomUtils
import app.time.DelayTimer
import random.RandomSource
import landscape4.UpdateDelta
import debug.DebugFlags
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import color.ColorUtils2

class RampLightsLayer : LandscapePart(path = "ramp_mc") {
    private lateinit var carLightsSprite: DisplayObjectContainer
    private lateinit var carLights: ArrayList<CarLightSprite>

    /**
     * The tick period scales with DebugFlags.timeFactor, and each step multiplies speed by it, so
     * lights cover the same distance over time whatever the factor.
     */
    private val ticker = DelayTimer((40f * DebugFlags.timeFactor).toLong())

    // Moves the car lights sideways, wrapping them around at the ramp ends
    private val carMoveListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            val vs = viewScale
            val len = carLights.size
            for (i in 0 until len) {
                val light = carLights[i]
                light.x += light.speed * DebugFlags.timeFactor
                when {
                    // Wrapping sends a light past 830 * vs back to 10 * vs, and one below 10 * vs
                    // to 830 * vs, so lights loop in both directions.
                    light.x > 830f * vs -> light.x = 10f * vs
                    light.x < 10f * vs -> light.x = 830f * vs
                }
            }
        }
    }

    init {
        setScale5(1500f)
    }

    override fun onAttach() {
        val container = checkNotNull(dob)
        val parent = container.requireParent()
        val content = DisplayObjectContainer()
        with(content) {
            name = "carLights_${container.name}"
            // Index plus one puts the lights directly above the ramp in draw order. Copying
            // position and scale lines up their coordinates with the ramp's.
            parent.addChildAt(content, parent.children.indexOf(container) + 1)
            x = container.x
            y = container.y
            scaleX = container.scaleX
            scaleY = container.scaleY
        }
        carLightsSprite = content
        carLights = ArrayList()
        // The lights are built before the listener is added, so the first tick already finds a
        // filled list.
        refreshLayout()
        ticker.tickEvent.add(carMoveListener)
        updateTicker()
    }

    override fun onDetach() {
        // The timer is stopped before the lights and their container are removed.
        ticker.stop()
        clearCarLights()
        val parent = carLightsSprite.requireParent()
        parent.removeChild(carLightsSprite)
        ticker.tickEvent.remove(carMoveListener)
    }

    override fun onUpdate(delta: UpdateDelta) {
        when {
            delta.all -> refreshLayout()
            delta.light -> updateCarLights()
        }
    }

    override fun onVisibleChanged(v: Boolean) {
        updateTicker()
    }

    private fun refreshLayout() {
        updateCarLights()
    }

    private fun updateTicker() {
        ticker.running = isLandscapePlaying()
    }

    private fun updateCarLights() {
        applyColorTransform3(checkNotNull(dob), 1500f, null)
        val ct = carLightsSprite.requestColorTransform()
        // The ramp takes its tint at 1500 and the lights container takes the "light" scheme at
        // 500.
        context2.applyColorScheme(ct, 500f, "light")
        carLightsSprite.applyColorTransform()

        val night = context2.light.isDark()
        clearCarLights()
        rebuildCarLights(night)
    }

    private fun clearCarLights() {
        var i = 0
        val l = carLights.size
        while (i < l) {
            val light = carLights[i]
            // Each light is removed from its own parent, then the list is replaced with an empty
            // one.
            light.requireParent().removeChild(light)
            i++
        }
        carLights = ArrayList()
    }

    private fun rebuildCarLights(night: Boolean) {
        val vs = viewScale
        clearCarLights()
        repeat(20) {
            createCarLight("light_${it + 1}_mc", night).apply {
                x = RandomUtils.randomFloat(10f, 830f) * vs
                y = 0f
            }
        }
        if (night) {
            createCarLight("police_mc", night).apply {
                x = RandomUtils.randomFloat(10f, 830f) * vs
                y = 0f
            }
        }
    }

    private fun createCarLight(lightDefName: String, isNight: Boolean): CarLightSprite {
        val vs = viewScale
        val light = CarLightSprite(2f * vs, 2f * vs)
        carLightsSprite.addChild(light)

        light.isMovingRight = RandomSource.nextFloat() < 0.5f
        // The base speed is 0.2 to 0.6, and a 10% chance sets it to 1. For example, a draw of 0.5
        // gives 0.4, which becomes -0.8 at vs 2 for a light moving left.
        var r = (0.2f + 0.4f * RandomSource.nextFloat())
        if (RandomSource.nextFloat() < 0.1f) {
            r = 1f
        }
        r *= vs
        if (!light.isMovingRight) {
            r *= -1f
        }
        light.speed = r
        carLights.add(light)

        // By day a light takes a palette color scaled by 0.8 to 1.2, and repeated entries make
        // those colors likelier, for example one entry appears 3 times in 11. At night,
        // right-moving lights are white and left-moving ones are red.
        light.color = when {
            !isNight -> {
                ColorUtils2.scale(RandomUtils.randomIntElement(lightColors), RandomUtils.randomFloat(0.8f, 1.2f))
            }
            light.isMovingRight -> 0xffffff
            else -> 0xff0000
        }
        return light
    }

    companion object {
        private val lightColors = intArrayOf(0x10670e, 0x2b268b, 0x2b268b, 0x000000, 0x000000, 0x8762a3, 0xaa2610, 0xaa2610, 0xaa2610, 0xcb390c, 0x8d5e0d)
    }
}
