package rs.lib.mp.pixi

/**
 * Turns a density in dots per inch into the pixel size of one dp (160 dpi is 1).
 */
class DpiScale {
    fun scale(dpi: Int): Float = dpi / 160f

    companion object {
        @JvmStatic
        val instance = DpiScale()
    }
}
