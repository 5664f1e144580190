/*
 * Hands each key event to ForecastPanel.onKey. A receiver of any other type makes the cast throw.
 */
package app.forecast

import rs.lib.mp.pixi.KeyEvent2
internal class PanelKeyHandler(
    private val receiver: Any?,
) : (KeyEvent2) -> Unit {
    override fun invoke(event: KeyEvent2) {
        (receiver as ForecastPanel).onKey(event)
    }
}
