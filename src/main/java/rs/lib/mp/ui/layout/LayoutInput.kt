package rs.lib.mp.ui.layout

/**
 * The box a layout is asked to fit: NaN where the container has no explicit size.
 */
class LayoutInput {
    var width: Float = Float.NaN
    var height: Float = Float.NaN
}
