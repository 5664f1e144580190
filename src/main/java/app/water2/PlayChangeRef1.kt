/*
 * A function object that passes any argument, unchanged and unchecked, to the WaterLayer's
 * onLandscapePlayChange.
 */
package app.water2

internal class PlayChangeRef1 internal constructor(private val `$receiver`: WaterLayer) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        onLandscapePlayChange(p1)
    }

    fun onLandscapePlayChange(e: Any?) {
        `$receiver`.onLandscapePlayChange(e)
    }
}
