package rs.lib.mp.ui.layout

/**
 * Cells in rows of the container's width, hGap and vGap apart.
 */
class GridLayout : FlowLayout()
