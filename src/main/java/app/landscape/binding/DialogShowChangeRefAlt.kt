/*
 * Callback relaying a Boolean? to onDialogShowChanged after casting its receiver to
 * LandscapeCardFragment.
 */
package app.landscape.binding

internal class DialogShowChangeRefAlt(private val receiver: Any?) : (Boolean?) -> Unit {
    override fun invoke(value: Boolean?) {
        (receiver as LandscapeCardFragment).onDialogShowChanged(value)
    }
}
