package app.dob

/**
 * The atlas rectangle a display object node draws from, its fields as the node file holds them.
 */
interface Slot {
    val x: String
    val y: String
    val width: String
    val height: String
}
