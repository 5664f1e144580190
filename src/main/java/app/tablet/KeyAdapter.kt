package app.tablet

internal class KeyAdapter(private val screen: LandscapeHudScreen) : (rs.lib.mp.pixi.RsKeyEvent) -> Unit {
    /**
     * Forwards key events to the screen.
     */
    override fun invoke(event: rs.lib.mp.pixi.RsKeyEvent) {
        screen.onKey(event)
    }
}
