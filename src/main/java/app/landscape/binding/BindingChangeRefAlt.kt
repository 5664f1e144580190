package app.landscape.binding

/**
 * Forwards binding changes; a receiver that is not a LandscapeCardFragment throws
 * ClassCastException.
 */
internal class BindingChangeRefAlt(private val receiver: Any?) : (String?) -> Unit {
    override fun invoke(value: String?) {
        (receiver as LandscapeCardFragment).updateBindingSummary(value)
    }
}
