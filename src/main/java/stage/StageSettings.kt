package stage

/** Whether the stage settings are offered (the Host turns them on once loaded). */
object StageSettings {
    @JvmField
    var isEnabled = false
}
