/*
 * Callback handing a value, cast to String?, to the receiver's updateBindingSummary; a value of
 * another type makes the cast throw.
 */
package app.landscape.binding

internal class BindingChangeRefAlt(private val receiver: Any?) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        (receiver as LandscapeCardFragment).updateBindingSummary(value as String?)
    }
}
