/*
 * Extends Car with a lorry that carries one decoration, picked at random by weight, each with its
 * own sprite, offset and set of colour styles. initScale calls setupDecoration, which chooses the
 * key and a ColorStyle and attaches the decoration's display object to the container.
 * applyColorTransform2 then tints the color1 to color3 children from that style and tints either
 * the whole decoration or its visible parts. Taps on pizza, ice cream and milk lorries swap in a
 * scaled symbol, and direction changes mirror the pizza's neon logo.
 */
package app.scene

import app.assets.Assets
import color.ColorTransforms
import app.layers.RandomUtils
import random.RandomSource
import app.galvira.WelriVex
import app.time2.NameHashes
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class LorrySymbol(welriVex: WelriVex) : Car(welriVex, "LorrySymbol") {
    companion object {
        /**
         * Only the first two default styles set a highlight or shadow that differs from the base
         * colour; the rest use one colour for all three.
         */
        private val defaultStyles = arrayOf(
            ColorStyle(0xecd6af, 0xecd6af, 0x84b8d1),
            ColorStyle(0xf2e8cd, 0xecd6af, 0x84b8d1),
            ColorStyle(0xbf8055),
            ColorStyle(0xf2e8cd),
            ColorStyle(0xc7b390)
        )
        private val milkStyles = arrayOf(ColorStyle(0xdbe3ea))
        private val meatStyles = arrayOf(
            ColorStyle(0xb5595e),
            ColorStyle(0xecd6af),
            ColorStyle(0xc7b390)
        )
        private val pizzaStyles = arrayOf(
            ColorStyle(0xf2e8cd, 0x927d58, 0x927d58),
            ColorStyle(0xf2e8cd),
            ColorStyle(0xecd6af),
            ColorStyle(0xc7b390),
            ColorStyle(0xf2e8cd, 0x84b8d1, 0x84b8d1),
            ColorStyle(0xecd6af, 0xd96446, 0x388d38)
        )
        private val iceCreamStyles = arrayOf(
            ColorStyle(0xf2e8cd, 0xffb4bf, 0xffb4bf),
            ColorStyle(0xf2e8cd, 0xa4d2a8, 0xa4d2a8),
            ColorStyle(0xf2e8cd, 0x84b8d1, 0x84b8d1)
        )
        private val hotDogStyles = arrayOf(ColorStyle(0xc7b390))
        private val postStyles = arrayOf(ColorStyle(0x4e7eaf, 0x84b8d1, 0x84b8d1))

        /**
         * Keys are handed out in declaration order, so pizza is 0 and post is 6, and nextKey ends
         * at 7; the counter must stay above the keys, and the keys double as indices into weights.
         */
        private var nextKey: Int = 0
        val pizzaKey: Int = nextKey++
        val iceCreamKey: Int = nextKey++
        @JvmField
        val hotDogKey: Int = nextKey++
        @JvmField
        val breadKey: Int = nextKey++
        val milkKey: Int = nextKey++
        val meatKey: Int = nextKey++
        val postKey: Int = nextKey++
        private val decorations: HashMap<Int, Decoration> = HashMap<Int, Decoration>().apply {
            // Offsets are unscaled and are multiplied by the decoration scale in setupDecoration;
            // bread passes no styles and so uses defaultStyles.
            put(pizzaKey, Decoration("pizza", -65.75f, -128.05f, pizzaStyles))
            put(iceCreamKey, Decoration("iceCream", -70.3f, -113.65f, iceCreamStyles))
            put(hotDogKey, Decoration("hotDog", -109.6f, -138.05f, hotDogStyles))
            put(breadKey, Decoration("bread", -66.2f, -91.9f))
            put(milkKey, Decoration("milk", -69.45f, -96.6f, milkStyles))
            put(meatKey, Decoration("meat", -75.25f, -96.9f, meatStyles))
            put(postKey, Decoration("post", -31.8f, -79.0f, postStyles))
        }
    }

    /**
     * One weight per key, sized by nextKey, so a new key must be declared before this array is
     * built; the weights set here add up to 3.2.
     */
    @JvmField
    var weights: FloatArray = FloatArray(nextKey).apply {
        set(iceCreamKey, 0.8f)
        set(pizzaKey, 0.5f)
        set(postKey, 0.5f)
        set(pizzaKey, 0.5f)
        set(milkKey, 0.4f)
        set(meatKey, 0.4f)
        set(breadKey, 0.5f)
        set(hotDogKey, 0.1f)
    }

    /** The decoration [weights], under the name the vehicle factories use. */
    val typeWeights: FloatArray
        get() = weights
    /**
     * Stays -1 until a decoration is chosen, so onTapped falls through to the base behaviour
     * before then.
     */
    private var decorationKey = -1
    /**
     * Set only by setupDecoration; flipNeonLogo and applyDecorationColors read it and throw if
     * they run before it.
     */
    private lateinit var decorationMc: DisplayObject
    private lateinit var decoration: Decoration
    private lateinit var style: ColorStyle

    override fun setDirection(value: Int) {
        // The early return skips the neon flip when the direction is unchanged.
        if (direction == value) return
        super.setDirection(value)
        flipNeonLogo()
    }

    /**
     * setupDecoration runs first so the decoration, style and display object are set before the
     * inherited scaling continues.
     */
    override fun initScale() {
        setupDecoration()
        super.initScale()
    }

    init {
        setLength(160.55f)
        setOffset(72.0f, -27.0f)
        fallbackSymbolNames = arrayOf(Assets.symbolName(5))
        setSpeedScale(1.0f)
    }

    /**
     * Direction 2 keeps the neon logo's scaleX at 1, and any other direction mirrors it to -1;
     * decorations without a child hashed as neonLogo are left alone.
     */
    private fun flipNeonLogo() {
        var neonLogo: DisplayObject? = null

        if (decorationMc is DisplayObjectContainer) {
            val container = decorationMc as DisplayObjectContainer
            val hash = NameHashes.hashOf("neonLogo")
            neonLogo = container.children.find { it.nameHash == hash }
        }

        neonLogo?.apply { scaleX = if (direction == 2) 1f else -1f }
    }

    /**
     * Counts variant-1 pizza taps; the pre-increment makes the first tap show tarantella-02 and
     * the second tarantella-03, alternating after that.
     */
    private var tarantellaIndex = 0

    override fun onTapped() {
        when (decorationKey) {
            pizzaKey -> {
                val symbolName = if (variant == 1) {
                    val tarantella = if (++tarantellaIndex % 2 == 0) "03" else "02"
                    "tarantella-$tarantella"
                } else "tarantella-01"
                setSymbolScaled(symbolName, 1f)
            }
            iceCreamKey -> {
                // A draw below 0.2 shows entertainer-02 whatever the variant; otherwise variant 1
                // shows entertainer-03 and any other variant entertainer-01.
                val postfix = if (RandomSource.nextDouble() < 0.2) {
                    "entertainer-02"
                } else {
                    if (variant == 1) "entertainer-03" else "entertainer-01"
                }
                setSymbolScaled(postfix, 1f)
            }
            milkKey -> {
                // The random index becomes the suffix of the moo symbol name through
                // NameHashes.indexToString.
                val index = RandomUtils.randomInt(1, 4)
                val postfix = NameHashes.indexToString(index)
                setSymbolScaled("moo-$postfix", 1f)
            }
            else -> super.onTapped()
        }
    }

    override fun applyColorTransform2() {
        super.applyColorTransform2()

        // Children named color1, color2 and color3 take the style's base, highlight and shadow
        // colours in that order, and a missing child is skipped; each flat colour is combined with
        // bodyTransform before it is assigned.
        for (i in 1..3) {
            val hash = NameHashes.hashOf("color$i")
            val color = container.children.find { it.nameHash == hash } ?: continue
            val c = when (i) {
                1 -> style.color
                2 -> style.highlightColor
                else -> style.shadowColor
            }

            ColorTransforms.fill(tint, c)
            ColorTransforms.combine(tint, bodyTransform)
            color.colorTransform = tint
        }

        applyDecorationColors()
    }

    private fun applyDecorationColors() {
        // Visible neon logo, flag or pizza parts are tinted on their own instead of the whole decoration
        val reserved = if (decorationMc is DisplayObjectContainer) {
            val container = decorationMc as DisplayObjectContainer
            var hash = NameHashes.hashOf("neonLogo")

            // A neon logo counts only when visible, and then gets lightTransform rather than the
            // body tint.
            var reserved = container.children.find { it.nameHash == hash }?.isVisible == true
            if (reserved) {
                val neonLogo = container.children.find { it.nameHash == hash }!!
                neonLogo.colorTransform = lightTransform
            }

            hash = NameHashes.hashOf("flag")
            val flag = container.children.find { it.nameHash == hash }?.isVisible == true
            if (flag) {
                val flag = container.children.find { it.nameHash == hash }!!
                flag.colorTransform = bodyTransform
            }
            reserved = reserved || flag

            hash = NameHashes.hashOf("pizza")
            val pizza = container.children.find { it.nameHash == hash }?.isVisible == true
            if (pizza) {
                val pizza = container.children.find { it.nameHash == hash }!!
                pizza.colorTransform = bodyTransform
                // Returning here skips the whole-decoration tint below, after any visible neon
                // logo and flag have already been tinted.
                return
            }

            reserved
        } else false

        if (!reserved) {
            decorationMc.colorTransform = bodyTransform
        }
    }

    fun setupDecoration() {
        // At a landscape scale of 1 this is 0.85, which puts the pizza at about (-55.89, -108.84).
        val scale = 0.85f * landscapeVectorScale

        val spriteTree = welriVex.actorsSpriteTree
        // The returned index is used directly as the key, which holds because the keys run from 0
        // to 6 in the same order as weights; the cast throws if the index has no decoration.
        val index = RandomUtils.weightedIndex(weights)
        decorationKey = index
        decoration = decorations[index] as Decoration
        style = RandomUtils.randomElement(decoration.styles)!!

        val mc = spriteTree.getDisplayObject("Lorry" + NameHashes.formatName(decoration.name))
        decorationMc = mc
        decorationMc.x = decoration.x * scale
        decorationMc.y = decoration.y * scale
        container.addChild(decorationMc)

        // Pizza lorries show the neon logo and the flag on separate draws below 0.5; when the flag
        // is hidden, the logo's y grows by 8 times the scale, which is 6.8 at a landscape scale of
        // 1.
        if (decorationKey == pizzaKey) {
            val neonLogo = (decorationMc as DisplayObjectContainer).getChildByName("neonLogo")
            val randomSource = RandomSource
            neonLogo.isVisible = randomSource.nextDouble() < 0.5
            val flag = (decorationMc as DisplayObjectContainer).getChildByName("flag")
            flag.isVisible = randomSource.nextDouble() < 0.5
            if (!flag.isVisible) neonLogo.y += 8 * scale
        }
    }

    /**
     * Sets the key, decoration and style without creating or attaching a display object; a null
     * style picks one at random from the decoration's styles, and a key missing from decorations
     * makes the cast throw.
     */
    fun setDecoration(decorationKey: Int, style: ColorStyle?) {
        this.decorationKey = decorationKey
        decoration = decorations[decorationKey] as Decoration
        this.style = style ?: RandomUtils.randomElement(decoration.styles)!!
    }

    /**
     * Name part for the sprite, unscaled offset and allowed styles for one decoration; the styles
     * default to defaultStyles.
     */
    private class Decoration(val name: String, val x: Float, val y: Float, val styles: Array<ColorStyle> = defaultStyles)
}
