package app.button

/**
 * What ScrollController's scrollEvent sends when scrolling starts: whether the user started it and
 * whether the cells run reversed (right-to-left).
 */
class ScrollEvent {
    private var userTriggered = false
    private var reversed = false

    fun setReversed(value: Boolean) {
        reversed = value
    }

    fun isReversed(): Boolean = reversed

    fun setUserTriggered(value: Boolean) {
        userTriggered = value
    }

    fun isUserTriggered(): Boolean = userTriggered
}
