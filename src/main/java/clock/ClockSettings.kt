package clock

/** Whether the clock screens are offered (the Host turns them on at start). */
object ClockSettings {
    @JvmField
    var isEnabled = false
}
