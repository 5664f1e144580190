package sky

import landscape4.UpdateDelta

/**
 * What changed in the sky model since its last dispatch.
 */
class SkyChanges {
    /** The landscape change that caused this one, if any. */
    @JvmField
    var landscapeDelta: UpdateDelta? = null
    @JvmField
    var colorsChanged = false
    @JvmField
    var visibilityChanged = false
    @JvmField
    var sizeChanged = false
    private var offsetChanged = false

    /** The landscape change behind this one, as the sky parts name it. */
    val contextDelta: UpdateDelta?
        get() = landscapeDelta

    /** Everything changed: the landscape change behind this one was a full one. */
    val all: Boolean
        get() = landscapeDelta?.allChanged == true

    /** The sun moved: a full landscape change or a new astronomical moment behind this one. */
    val sunChanged: Boolean
        get() = all || landscapeDelta?.momentDelta?.astroChanged == true

    fun isOffsetChanged(): Boolean = offsetChanged

    fun setOffsetChanged(value: Boolean) {
        offsetChanged = value
    }

    override fun toString(): String {
        var result = ""
        if (landscapeDelta != null) result += "\nlandscapeDelta...\n$landscapeDelta"
        if (colorsChanged) result += "\ncolors"
        if (visibilityChanged) result += "\nvisibility"
        if (sizeChanged) result += "\nsize"
        if (offsetChanged) result += "\noffset"
        return result
    }
}
