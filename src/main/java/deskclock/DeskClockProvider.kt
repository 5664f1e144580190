package deskclock

/** The content authority of the desk clock provider, set by the Host at start. */
object DeskClockProvider {
    var authority: String? = null
        private set

    @JvmStatic
    fun setAuthority(value: String) {
        authority = value
    }
}
