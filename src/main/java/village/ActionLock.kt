package village

/**
 * A lock the village's actors share so that only one of them plays a special action at a time:
 * the actor that takes it sets it, and the others see it locked until it is released.
 */
class ActionLock {
    private var locked = false

    fun isLocked(): Boolean = locked

    fun setLocked(value: Boolean) {
        locked = value
    }
}
