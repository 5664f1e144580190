package app.creature

/**
 * Placeholder data: how fast a person of a given age walks, as a factor on the grown-up speed.
 * The original table is not in the tree; these are plain steps (small children slowest, from 14
 * on a grown-up's pace). An unknown age (NaN) walks at the grown-up pace.
 */
object CreatureScale {
    /** For callers that reach the table through an instance. */
    val instance: CreatureScale
        get() = this

    private val AGES = floatArrayOf(6f, 10f, 14f)
    private val FACTORS = floatArrayOf(0.6f, 0.75f, 0.9f, 1f)

    /** The speed factor for [age] in years. */
    fun scaleFor(age: Float): Float {
        if (age.isNaN()) return FACTORS[FACTORS.size - 1]
        for (i in AGES.indices) {
            if (age < AGES[i]) return FACTORS[i]
        }
        return FACTORS[FACTORS.size - 1]
    }

    fun speedFactor(age: Float): Float = scaleFor(age)
}
