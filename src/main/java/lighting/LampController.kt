/*
 * Animates a set of lamp bulbs under a parent container. The container is shown only while the
 * host has marked it highlighted and the winter model reports garlands visible. When it is first
 * shown, each child of the parent becomes a Bulb. While it is shown, active and in an animated
 * style, a ticker listener recomputes the phase from the clock and updates every bulb.
 */
package lighting

import app.time.TimelineController
import app.winter.WinterDecorations
import random.RandomSource
import runtime.Clock
import debug.DebugFlags
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.floor

class LampController(
    private val parent: DisplayObjectContainer,
    private val ticker: TimelineController,
) {
    private var model: WinterDecorations? = null

    private var active = false
    private var shown = false
    private var ticking = false
    private var highlighted = false

    private var bulbs: MutableList<Bulb>? = null

    var phase = 0L

    var baseSpeed = 3500f

    private val palette: IntArray = intArrayOf(
        0xffffff, 0xfff600, 0x0091ff,
        0x42ff61, 0xffa422, 0xff3434
    ) // rgb bulb colors

    var maxAlpha = 1f
    var speed = 1f

    private var intensity: Float = 1f

    var minAlpha = .5f

    var glowAmount = .6f

    private var style = 1

    private var startTime = 0L

    private val stageListener = ObjectEventListener<Any?> { refreshState() }

    private val tickListener = ObjectEventListener<Any?> {
        if (style == 3 || style == 2) return@ObjectEventListener // lights keep static
        computePhase()
        refreshBulbs()
    }

    init {
        parent.visible = false
        parent.isInteractive = false
    }

    private fun createBulb(
        target: DisplayObject
    ): Bulb {
        val colorIndex = pickBulbColor()
        val bulb = Bulb(
            owner = this,
            target = target,
            colorIndex = colorIndex,
        )
        bulb.setScale(intensity)
        target.visible = true
        return bulb
    }

    private fun pickBulbColor(): Int {
        // The index runs from 0 to palette.size - 1 while nextFloat stays below 1. For example,
        // 0.5 gives floor(3.0) = 3. A draw is made even for the white-only styles.
        val colorIndex = floor(palette.size * RandomSource.random.nextFloat()).toInt()
        return when (style) {
            1, 3 -> palette[colorIndex]
            4, 2 -> 0xffffff
            else -> {
                severe("unexpected style value, style=$style")
                0xffffff
            }
        }
    }

    private fun refreshBulbs() {
        if (style == 3 || style == 2) {
            // static styles show the bulbs at full brightness
            phase = 0
        }
        var bulbs = bulbs
        if (bulbs == null) {
            bulbs = ArrayList()
            // Bulbs are built once, on the first refresh, from the parent's children at that
            // moment. Each child must be a DisplayObjectContainer, or the cast throws.
            for (column in parent.children) {
                val sprite = column as DisplayObjectContainer
                sprite.setVisible(true)
                bulbs.add(createBulb(sprite))
            }
            this.bulbs = bulbs
        }
        var i = 0
        val n = bulbs.size
        while (i < n) {
            bulbs[i].update()
            i++
        }
    }

    private fun computePhase() {
        // Clock time scaled by the debug speed factor. startTime is never changed here, so 0 is
        // subtracted.
        phase = (Clock.now().toDouble() / DebugFlags.speed - startTime).toLong()
    }

    private fun updateTicking() {
        // Only the animated styles 1 and 4 subscribe to the ticker, and only while the lamp is
        // both shown and active.
        val expected = shown && active && (style == 1 || style == 4)
        if (ticking == expected) return
        ticking = expected
        if (expected) {
            ticker.changed.addListenerNow(tickListener)
        } else {
            ticker.changed.unsubscribe(tickListener)
        }
    }

    private fun refreshState() {
        // Throws if no model has been set yet.
        val model = checkNotNull(model)
        val expected = highlighted && model.garlandsVisible
        if (shown == expected) return
        shown = expected
        parent.visible = expected
        if (expected) {
            // Phase and bulbs are refreshed at once, so a newly shown lamp does not wait for the
            // next tick to get its colors.
            computePhase()
            refreshBulbs()
        }
        updateTicking()
    }

    fun dispose() {
        setModel(null)
        ticker.changed.unsubscribe(tickListener)
    }

    fun setIntensity(value: Float) {
        intensity = value
    }

    fun setModel(value: WinterDecorations?) {
        val existing = model
        if (existing != null) {
            existing.garlandsVisibleEvents.unsubscribe(stageListener)
            return
        }
        model = value
        if (value != null) {
            value.garlandsVisibleEvents?.addListenerNow(stageListener)
        }
        refreshState()
    }

    fun setActive(next: Boolean) {
        if (active == next) return
        active = next
        updateTicking()
    }

    fun setStyle(style: Int) {
        // Takes effect at the next updateTicking call and for bulbs created afterwards. Existing
        // bulb colors keep the style they were made with.
        this.style = style
    }

    fun setColorTransform(color: FloatArray, isSuitable: Boolean) {
        parent.colorTransform = color
        // The flag here is the light-on state passed in by LampComponent. refreshState then
        // combines it with the model's garland visibility.
        highlighted = isSuitable
        refreshState()
    }
}
