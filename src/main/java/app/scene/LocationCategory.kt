package app.scene

/**
 * The body colours of the plain street cars (Kopeika, FordBunny, the non-police Fiat).
 */
object LocationCategory {
    @JvmField
    val carColors = intArrayOf(0xc0392b, 0x2c3e50, 0x27ae60, 0xf1c40f, 0x8e44ad, 0xecf0f1, 0x303030, 0x1f6fb2, 0x9fb8c8)

    @JvmStatic
    fun getColors(): IntArray = carColors
}
