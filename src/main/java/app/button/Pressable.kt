package app.button

/**
 * A skin or control that shows a pressed look while [isPressed] is true.
 */
interface Pressable {
    var isPressed: Boolean
}
