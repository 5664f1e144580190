package app.tablet

internal class SafeInsetsAdapter2(private val screen: LandscapeHudScreen) : kotlin.jvm.functions.Function0<Unit> {
    /**
     * Forwards safe inset changes to the screen.
     */
    override fun invoke() {
        screen.onSafeInsetsChange()
    }
}
