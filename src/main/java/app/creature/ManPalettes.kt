package app.creature

/**
 * Placeholder colours: the colour tables of the street people's clothes, hair and accessories
 * (0xRRGGBB, each entry equally likely). The real tables are not in the tree; these are a few
 * plain, distinct colours per table, enough that the people are told apart.
 */
object ManPalettes {
    /** For callers that reach the tables through an instance. */
    val instance: ManPalettes
        get() = this

    private val HAIR = intArrayOf(0x2b1d14, 0x4a3020, 0x7a5230, 0xc8a060, 0x909090, 0x8c3a1c)
    private val CLOTHES = intArrayOf(0x3050a0, 0xa03030, 0x307040, 0x606060, 0xc0a030, 0x283048, 0x805030)
    private val SUMMER = intArrayOf(0xe0d0b0, 0x80b0e0, 0xe0a0a0, 0xa0d0a0, 0xf0f0f0)
    private val PANTS = intArrayOf(0x283048, 0x404040, 0x5a4a3a, 0x3a5a80, 0x202020)
    private val SOCKS = intArrayOf(0xf0f0f0, 0x404040, 0xa03030, 0x3050a0)
    private val ACCENTS = intArrayOf(0xd04040, 0x40a0d0, 0xe0c040, 0x60b060, 0xa060c0)
    private val FUR_HATS = intArrayOf(0x5a4030, 0x303030, 0x808080, 0x8a6a4a)
    private val TINTS = intArrayOf(0xffffff, 0xf0e8e0, 0xe0e8f0)
    private val COLLARS = intArrayOf(0x3050a0, 0xa03030, 0x307040, 0x808080, 0xc0a030, 0x803060)
    private val SKIRTS = intArrayOf(0x283048, 0x803030, 0x404040, 0x506080, 0x6a4a6a)
    private val LEGS = intArrayOf(0x202020, 0x5a4a3a, 0x404040, 0x7a3020)
    private val BAGS = intArrayOf(0x5a3a20, 0x202020, 0xa03030, 0xc0a080)

    fun hairColors(): IntArray = HAIR

    fun clothingColors(): IntArray = CLOTHES

    fun clothesColors(): IntArray = CLOTHES

    fun summerColors(): IntArray = SUMMER

    fun pantsColors(): IntArray = PANTS

    fun sockColors(): IntArray = SOCKS

    fun accentColors(): IntArray = ACCENTS

    fun furHatColors(): IntArray = FUR_HATS

    fun tintColors(): IntArray = TINTS

    fun collarColors(): IntArray = COLLARS

    fun skirtColors(): IntArray = SKIRTS

    fun legColors(): IntArray = LEGS

    fun bagColors(): IntArray = BAGS
}

/** Placeholder colours: the girls' accent colour (hair ties, trims), one plain colour each. */
object AccentColors {
    private val COLORS = intArrayOf(0xe04060, 0x40a0e0, 0xf0c020, 0x60c060, 0xa060d0, 0xf08030)

    fun palette(): IntArray = COLORS
}
