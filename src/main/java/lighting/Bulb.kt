/*
 * Drives one bulb display object of a lamp. On creation it finds the optional bulb and glow
 * children, tints the glow by the owner's glowAmount and gives the target a random phase offset.
 * Each update call, made from LampController.refreshBulbs, recolors the target with an alpha taken
 * from a triangle wave over the owner's phase.
 */
package lighting

import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject
import color.ColorTransforms
import app.time2.NameHashes.NameHasher
import kotlin.math.abs

class Bulb(
    private val owner: LampController,
    private val target: DisplayObject,
    private val colorIndex: Int,
) {
    /**
     * NaN until the first update, so the first call always recolors. After that owner.speed is
     * added up each call, and a recolor runs once the sum reaches 1.
     */
    private var elapsed = Float.NaN
    private var bulbChild: DisplayObject? = null
    private var glow: DisplayObject? = null

    private var phaseOffset = 0f

    init {
        if (target is DisplayObjectContainer) {
            target.setInteractive(false)
            val bulbHash = NameHasher.hash("bulb")
            bulbChild = target.children.firstOrNull {
                it.nameHash == bulbHash
            }
            val glowHash = NameHasher.hash("glow")
            glow = target.children.firstOrNull {
                it.nameHash == glowHash
            }?.also {
                val transform = it.requestColorTransform()
                ColorTransforms.tint(transform, 0xffffff, owner.glowAmount)
                it.applyColorTransform()
            }
        }

        if (target is TextureDisplayObject) target.mode = 1

        // initial color
        val transform = target.requestColorTransform()
        ColorTransforms.tint(transform, colorIndex, 0f)
        target.applyColorTransform()

        phaseOffset = RandomSource.random.nextFloat()
    }

    fun setScale(scale: Float) {
        target.scaleX = scale
        target.scaleY = scale
    }

    fun update() {
        if (!elapsed.isNaN()) {
            elapsed += owner.speed
            if (elapsed < 1f) return // skip updates until enough speed has accumulated
        }
        elapsed = 0f
        // Triangle wave that goes from 1 down to 0 and back once per baseSpeed of phase. For
        // example, phase/baseSpeed 0.875 with offset 0 gives |1.75 - 1| = 0.75.
        var a = abs((owner.phase.toDouble() / owner.baseSpeed + phaseOffset) % 1.0 * 2.0 - 1.0).toFloat()
        if (owner.phase == 0L) a = 1f
        val minA = owner.minAlpha
        // Below minAlpha the bulb is dark, and above it the range is rescaled. With a = 0.75,
        // minAlpha 0.5 and maxAlpha 1 this gives 0.25 / 0.5 = 0.5.
        val alpha = if (a < minA) 0f else (owner.maxAlpha * (a - minA)) / (1 - minA)
        val transform = target.requestColorTransform()
        ColorTransforms.tint(transform, colorIndex, alpha)
        target.applyColorTransform()
    }
}
