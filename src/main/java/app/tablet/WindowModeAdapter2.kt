package app.tablet

internal class WindowModeAdapter2(private val screen: LandscapeHudScreen) : kotlin.jvm.functions.Function0<Unit> {
    /**
     * Forwards window mode changes to the screen.
     */
    override fun invoke() {
        screen.onWindowModeChange()
    }
}
