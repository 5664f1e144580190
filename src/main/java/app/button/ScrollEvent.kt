package app.button

/**
 * What ScrollController's scrollEvent sends when scrolling starts: whether the user started it.
 */
class ScrollEvent {
    private var userTriggered = false

    fun setUserTriggered(value: Boolean) {
        userTriggered = value
    }

    fun isUserTriggered(): Boolean = userTriggered
}
