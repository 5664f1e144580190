package debug

/** Whether the debug settings are offered (the Host enables them in debug and test runs). */
object DebugSettings {
    private var enabled = false

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
