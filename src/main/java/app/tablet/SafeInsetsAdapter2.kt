/*
 * A second callback that forwards each invocation to the screen's onSafeInsetsChange.
 */
package app.tablet

internal class SafeInsetsAdapter2(private val screen: LandscapeHudScreen) : () -> Unit {
    override fun invoke() {
        screen.onSafeInsetsChange()
    }
}
