package rs.lib.mp.pixi

/**
 * The screen density classes the display assets are made for, by index (DeviceInfo.type()): the
 * folder a class's assets stand in and its scale against the 160 dpi base.
 */
object DobContext {
    val folders = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")
    private val scales = floatArrayOf(0.75f, 1f, 1.5f, 2f, 3f, 4f)
    private val dpis = intArrayOf(120, 160, 240, 320, 480, 640)

    fun scaleFor(type: Int): Float = scales[type]

    /** The density class of a screen: the nearest class at or above its dpi, the largest past it. */
    fun typeForDpi(dpi: Int): Int {
        for (i in dpis.indices) {
            if (dpi <= dpis[i]) return i
        }
        return dpis.size - 1
    }

    fun describe(type: Int): String = folders[type] + " (" + dpis[type] + " dpi, scale " + scales[type] + ")"
}
