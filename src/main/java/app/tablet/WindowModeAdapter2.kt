/*
 * A second callback that forwards each invocation to the screen's onWindowModeChange.
 */
package app.tablet

internal class WindowModeAdapter2(private val screen: LandscapeHudScreen) : () -> Unit {
    override fun invoke() {
        screen.onWindowModeChange()
    }
}
