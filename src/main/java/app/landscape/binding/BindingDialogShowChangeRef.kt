/*
 * Callback passing a nullable Boolean to onDialogShowChanged on a receiver cast to
 * LandscapeCardFragment.
 */
package app.landscape.binding

internal class BindingDialogShowChangeRef(private val receiver: Any?) : (Boolean?) -> Unit {
    override fun invoke(value: Boolean?) {
        (receiver as LandscapeCardFragment).onDialogShowChanged(value)
    }
}
