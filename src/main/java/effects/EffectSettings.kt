package effects

/** Whether the landscape effects are shown (the Host turns them on at start). */
object EffectSettings {
    @JvmField
    var isEnabled = false
}
