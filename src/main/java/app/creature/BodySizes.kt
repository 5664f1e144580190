package app.creature

import landscape2.Landscape

/**
 * Placeholder data: the head and body sizes of the street people by age (a child's head is large
 * against its body), as factors on a grown-up's. The original table is not in the tree; these are
 * plain steps, the grown-up's from 16 on. An unknown age (NaN) is a grown-up's.
 */
object BodySizes {
    private val AGES = floatArrayOf(6f, 10f, 13f, 16f)
    private val HEAD = floatArrayOf(0.85f, 0.9f, 0.95f, 0.98f, 1f)
    private val BODY = floatArrayOf(0.6f, 0.7f, 0.8f, 0.9f, 1f)

    private fun step(age: Float): Int {
        if (age.isNaN()) return AGES.size
        for (i in AGES.indices) {
            if (age < AGES[i]) return i
        }
        return AGES.size
    }

    fun headSize(age: Float): Float = HEAD[step(age)]

    fun bodySize(age: Float): Float = BODY[step(age)]
}

/**
 * Placeholder data: the head and body sizes of a landscape's grown-up people. The original
 * per-landscape values are not in the tree; every landscape has the grown-up sizes of BodySizes.
 */
object LandscapePartConst {
    fun headSize(landscape: Landscape): Float = BodySizes.headSize(Float.NaN)

    fun bodySize(landscape: Landscape): Float = BodySizes.bodySize(Float.NaN)
}
