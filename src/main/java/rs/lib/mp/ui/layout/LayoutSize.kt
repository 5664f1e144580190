package rs.lib.mp.ui.layout

/**
 * The size a layout measured for its children.
 */
class LayoutSize {
    var width: Float = 0f
    var height: Float = 0f
}
