package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * Base class for key events. action is supplied by each platform subclass.
 */
abstract class KeyEvent2(val keyCode: Int, val modifiers: Int, private val timestamp: Long) : Event("RsKeyEvent") {
    abstract val action: Int
}
