package app.town.train

import kotlin.random.Random

/**
 * What a goods van may carry and how it is coloured: the weighted choices of scene, subtype,
 * cargo and palette, and where each part of the van art is placed in the van (in landscape vector
 * units, counted from the van's origin, where the art is registered).
 */
object LandscapeLayout {

    /**
     * A weighted choice: each value is picked with a chance in proportion to its weight.
     */
    class Choice<T>(private vararg val options: Pair<Float, T>) {
        private val totalWeight = options.sumOf { it.first.toDouble() }.toFloat()

        fun pick(): T {
            var r = Random.nextFloat() * totalWeight
            for (option in options) {
                r -= option.first
                if (r <= 0f) return option.second
            }
            // Rounding may leave r a little above 0 after the last weight.
            return options[options.size - 1].second
        }
    }

    /**
     * A place in the van art.
     */
    class Placement(private val x: Float, private val y: Float) {
        fun coordinates(): FloatArray = floatArrayOf(x, y)
    }

    private val origin = Placement(0f, 0f)

    private val carriageTypes = Choice(
        3f to "container",
        2f to "tank",
        2f to "openContainer",
        1f to "wood",
        1f to "ntv",
        1f to "barrels"
    )

    private val containerTypes = Choice(
        2f to "plain",
        1f to "horizon",
        1f to "chinese",
        1f to "sunrise",
        1f to "colombos",
        1f to "wheat",
        1f to "bananas",
        1f to "green"
    )

    private val tankTypes = Choice(
        2f to "oil",
        1f to "milk",
        2f to "chem",
        1f to "sulfuric",
        1f to "propane",
        1f to "alcohol",
        1f to "oink",
        1f to "vegOil",
        1f to "water",
        1f to "well",
        1f to "empty"
    )

    private val chemTypes = Choice(
        1f to "flammable",
        1f to "toxic",
        1f to "corrosive"
    )

    private val chineseColors = Choice(1f to 0xb22d22, 1f to 0xc9a227)
    private val sunriseColors = Choice(1f to 0xe06a2b, 1f to 0xd94f3a)
    private val colombosColors = Choice(1f to 0x2f5fa8, 1f to 0x3d7f9e)
    private val wheatColors = Choice(1f to 0xd8b35a, 1f to 0xc49a45)
    private val bananasColors = Choice(1f to 0xf0d040, 1f to 0x3f8f3a)
    private val milkColors = Choice(3f to 0xf2f2f2, 1f to 0x9cc3e0)
    private val chemColors = Choice(1f to 0x8a8a8a, 1f to 0xe0e0e0, 1f to 0x3b3b3b, 1f to 0x6f7f3f)

    private val containerColors = arrayOf(0x8b2e24, 0x2e4f8b, 0x3f7a3a, 0xb5651d, 0x6a6a6a, 0x7a2f6e)
    private val ntvColors = arrayOf(0x4a5a3a, 0x5b4636, 0x3f4f5f)
    private val openContainerTypes = listOf("coal", "sand", "empty")

    fun carriageTypes(): Choice<String> = carriageTypes
    fun containerTypes(): Choice<String> = containerTypes
    fun tankTypes(): Choice<String> = tankTypes
    fun chemTypes(): Choice<String> = chemTypes

    fun chineseColors(): Choice<Int> = chineseColors
    fun sunriseColors(): Choice<Int> = sunriseColors
    fun colombosColors(): Choice<Int> = colombosColors
    fun wheatColors(): Choice<Int> = wheatColors
    fun bananasColors(): Choice<Int> = bananasColors
    fun milkColors(): Choice<Int> = milkColors
    fun chemColors(): Choice<Int> = chemColors

    fun containerColors(): Array<Int> = containerColors
    fun ntvColors(): Array<Int> = ntvColors
    fun openContainerTypes(): List<String> = openContainerTypes

    fun wood(): Placement = origin
    fun flatCarPoles(): Placement = origin
    fun flatCar(): Placement = origin
    fun coal(): Placement = origin
    fun sand(): Placement = origin
    fun vanContainer(): Placement = origin
    fun container(): Placement = origin
    fun tank(): Placement = origin
    fun oil(): Placement = origin
    fun ntv(): Placement = origin
    fun barrels(): Placement = origin
}
