package rs.lib.mp.ui.layout

/**
 * A column of children, [gap] apart, from the top.
 */
class ColumnLayout : VerticalLayout()
