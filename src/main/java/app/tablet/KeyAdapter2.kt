/*
 * A second function object sending each KeyEvent2 to the screen's onKey.
 */
package app.tablet

internal class KeyAdapter2(private val screen: LandscapeHudScreen) : (rs.lib.mp.pixi.KeyEvent2) -> Unit {
    override fun invoke(event: rs.lib.mp.pixi.KeyEvent2) {
        screen.onKey(event)
    }
}
