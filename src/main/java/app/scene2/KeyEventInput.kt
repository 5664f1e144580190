package app.scene2

import android.view.KeyEvent
import rs.lib.mp.pixi.KeyEvent2

class KeyEventInput(nativeEvent: KeyEvent, timestamp: Long) : KeyEvent2(nativeEvent.action, nativeEvent.keyCode, timestamp) {
    private val event = nativeEvent
    /**
     * The overridden action reports the native event's repeat count, not the action passed to the
     * base constructor.
     */
    override val action: Int
        get() {
            return event.repeatCount
        }
}
