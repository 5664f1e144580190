package landscape4

import app.moment.MomentDelta
/**
 * Change flags gathered for one dispatch. validate sets landscape just before dispatch, and
 * reading it earlier throws.
 */
class UpdateDelta {
    private var lightOverride = false
    lateinit var landscape: LandscapeContext
    @JvmField
    var momentDelta: MomentDelta? = null
    @JvmField
    var allChanged = false

    @JvmField
    var lightChanged = false
    @JvmField
    var weatherChanged = false
    @JvmField
    var airChanged = false
    @JvmField
    var dayChanged = false
    @get:JvmName("timeChangedValue")
    var timeChanged = false

    private var id = 0f

    // The parts read the flags under these names as well.

    val all: Boolean
        get() = allChanged

    val light: Boolean
        get() = lightChanged

    val weather: Boolean
        get() = weatherChanged

    // A full update is the one that follows a new stage or a new layout.
    val stageChanged: Boolean
        get() = allChanged

    val layoutChanged: Boolean
        get() = allChanged

    val sizeChanged: Boolean
        get() = allChanged

    fun isLightOverride(): Boolean {
        return lightOverride
    }

    fun isTimeChanged(): Boolean {
        return timeChanged
    }

    fun setLightOverride(value: Boolean) {
        lightOverride = value
    }

    /**
     * Lists only the set flags, one per line, and returns an empty string when none are set.
     * lightOverride and timeChanged are not listed.
     */
    override fun toString(): String {
        var result = ""
        if (allChanged) result += "\nall"
        val modelDelta = momentDelta
        if (modelDelta != null) result += ("\nmomentModelDelta...\n" + modelDelta)
        if (weatherChanged) result += "\nweather"
        if (airChanged) result += "\nair"
        if (dayChanged) result += "\nday"
        if (lightChanged) result += "\nlight"
        return result
    }

    companion object {
        private var idCounter = 0f
    }

    init {
        id = ++idCounter
    }

    /** A full update, [allChanged], as some parts name it. */
    val fullUpdate: Boolean
        get() = allChanged

    // The view is rebuilt only on a full update, like the stage and the layout.
    val viewChanged: Boolean
        get() = allChanged

    /** Any flag of the dispatch is set. */
    val changed: Boolean
        get() = allChanged || lightChanged || weatherChanged || airChanged || dayChanged || timeChanged ||
            momentDelta != null
}
