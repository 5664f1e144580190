package app.forecast

import rs.lib.mp.pixi.KeyEvent2 as RsKeyEvent

/**
 * Forwards key events to the receiver, which must be a ForecastPanel or the cast fails.
 */
internal class PanelKeyDispatcher(
    private val receiver: Any?,
) : (RsKeyEvent) -> Unit {
    override fun invoke(event: RsKeyEvent) {
        (receiver as ForecastPanel).onKey(event)
    }
}
