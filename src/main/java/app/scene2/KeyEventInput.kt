/*
 * Wraps an Android KeyEvent as a stage key event; the repeat count is read from the wrapped event.
 */
package app.scene2

import android.view.KeyEvent
import rs.lib.mp.pixi.KeyEvent2

class KeyEventInput(nativeEvent: KeyEvent, timestamp: Long) : KeyEvent2(nativeEvent.action, nativeEvent.keyCode, timestamp) {
    private val event = nativeEvent
    override fun getRepeatCount(): Int {
        return event.repeatCount
    }
}
