package layout

import rs.lib.mp.ui.layout.VerticalLayout

/**
 * A column layout with separate horizontal and vertical paddings, as the landscape editor's bottom
 * bar uses it: the message label above the row of buttons.
 */
class LinearLayout : VerticalLayout() {
    var horizontalPadding: Float
        get() = paddingLeft
        set(value) {
            paddingLeft = value
            paddingRight = value
        }

    var verticalPadding: Float
        get() = paddingTop
        set(value) {
            paddingTop = value
            paddingBottom = value
        }

    fun setAlignment(value: Int) = setAlign(value)
}
