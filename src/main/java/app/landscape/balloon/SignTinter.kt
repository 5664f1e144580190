/*
 * Randomizes a balloon's look. The sign is shown about one time in five, and then the 5×9 grid of
 * pixel children named p<row>_<column> inside body_mc is colored, with each pixel looked up by
 * name hash and skipped if absent. Most draws paint stripes from a two-color pair or fill the
 * whole grid with one palette color. The rest paint each pixel at random from a fixed six-color
 * palette.
 */
package app.landscape.balloon

import color.ColorUtils2
import app.time2.NameHashes
import kotlin.math.floor
import landscape4.LandscapeContext
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer
import app.layers.RandomUtils

/**
 * Randomly colors the pixel grid of a balloon body and shows or hides its sign.
 */
class SignTinter(@Suppress("unused") private val landscapeContext: LandscapeContext) {
    fun applyTint(container: DisplayObjectContainer) {
        // 20% chance for a sign
        val signProbability = RandomSource.nextFloat()
        val hasSign = signProbability < 0.2
        val sign = container.getChildByName("sign_mc")
        sign.isVisible = hasSign

        val variant = RandomSource.nextFloat().toDouble()
        // A draw under 0.2 paints the grid from the fixed six-color palette and returns before the
        // grid choice is made.
        if (variant < 0.2) {
            if (variant < 0.5) {
                applyFixedPalette(container)
            } else {
                applyShiftedPalette(container)
            }
            return
        }

        // With a sign, index 0 or 1 is drawn with equal odds. Without one, a draw below 1 times 1
        // floors to 0, so only the pair stripes are used.
        val gridVariants = if (hasSign) 2f else 1f // 50% chance if the sign is present
        val gridIndex = floor(RandomSource.nextFloat() * gridVariants).toInt()
        when (gridIndex) {
            0 -> applyArrayPalette(container)
            1 -> applyRandomPalette(container)
        }
    }


    companion object {
        /**
         * Single colors for the one-color fill.
         */
        private val PALETTE = intArrayOf(
            0x1D89D5, 0xDC6569, 0x69B24C, 0xFFFFFF, 0x8B75A5, 0xFEAA42)

        /* make pairs */
        private val PALETTE_PAIRS = arrayOf<Any>(
            intArrayOf(0xfeaa42, 0xffffff),
            intArrayOf(0x69b24c, ColorUtils2.mix(0x69b24c, 0.2f)),
            intArrayOf(0x1d89d5, ColorUtils2.mix(0x1d89d5, 0.2f)),
            intArrayOf(0xdc6569, ColorUtils2.mix(0xdc6569, 0.2f)),
            intArrayOf(0x1d89d5, 0xdc6569),
            intArrayOf(0xdc6569, 0xffffff)
        )

        /* cross-shaped mask */
        private val MASK_GRID = arrayOf(
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0)
        )

        /**
         * Paints every pixel of the body grid with a random color of the palette.
         */
        private fun paintBodyGrid(container: DisplayObjectContainer, palette: IntArray) {
            val bodyHash = NameHashes.NameHasher.hash("body_mc")
            val bodyContainer = container.getChildByNameHash(bodyHash) as DisplayObjectContainer
            for (i in 0..4) { /* rows */
                for (j in 0..8) {/* columns */
                    val pixelName = "p" + (i + 1) + "_" + (j + 1)
                    val hash = NameHashes.NameHasher.hash(pixelName)
                    val p = bodyContainer.getChildByNameHash(hash)
                    if (p != null) {
                        p.color = palette[floor(RandomSource.nextFloat() * palette.size).toInt()]
                    }
                }
            }
        }


        private fun paintGrid(
            container: DisplayObjectContainer,
            palette: IntArray,
            isVariantFlipped: Boolean,
            isVariantRandom: Boolean = false
        ) {
            // total shift
            val variantId = if (isVariantRandom)
                floor(RandomSource.nextFloat() * palette.size).toInt()
            else
                0

            val bodyHash = NameHashes.NameHasher.hash("body_mc")
            val bodyContainer = container.getChildByNameHash(bodyHash) as DisplayObjectContainer
            for (i in 0..4) { /* rows */
                for (j in 0..8) {/* columns */
                    val pixelName = "p" + (i + 1) + "_" + (j + 1)
                    val hash = NameHashes.NameHasher.hash(pixelName)
                    val p = bodyContainer.getChildByNameHash(hash)
                    if (p != null) {
                        // Color follows the row when flipped and the column otherwise, wrapping
                        // around the palette. With a pair and offset 1, columns 0, 1 and 2 get
                        // entries 1, 0 and 1.
                        val position = if (isVariantFlipped) i else j
                        val colorId = (position + variantId) % palette.size
                        val color = palette[colorId]
                        p.color = color
                    }
                }
            }
        }

        private fun applyFixedPalette(container: DisplayObjectContainer) {
            val desiredPalette = intArrayOf(0xDC6569, 0xFEAA42, 0xF6EA38, 0x69B24C, 0x1D89D5, 0x8B75A5)
            paintBodyGrid(container, desiredPalette)
        }

        private fun applyShiftedPalette(container: DisplayObjectContainer) {
            // Stripes run along rows or columns, with a random start in the six-color palette.
            val isVerticalVariance = RandomSource.nextFloat() < 0.5
            val desiredPalette = intArrayOf(0xDC6569, 0xFEAA42, 0xF6EA38, 0x69B24C, 0x1D89D5, 0x8B75A5)
            paintGrid(container, desiredPalette, isVerticalVariance, isVariantRandom = true)
        }

        private fun applyRandomPalette(container: DisplayObjectContainer) {
            // A one-entry palette makes every colorId 0, so the whole grid becomes one randomly
            // chosen color.
            paintGrid(container, intArrayOf(RandomUtils.randomIntElement(PALETTE)), isVariantFlipped = false)
        }

        private fun applyArrayPalette(container: DisplayObjectContainer) {
            // A coin flip decides whether rows or columns carry the alternating pair.
            val isVerticalVariance = RandomSource.nextFloat() < 0.5
            val desiredPalette = RandomUtils.randomElement(PALETTE_PAIRS) as IntArray
            paintGrid(container, desiredPalette, isVerticalVariance, isVariantRandom = true)
        }
    }
}
