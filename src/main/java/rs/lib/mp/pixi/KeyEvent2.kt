package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * Base class for key events: the platform subclass passes the native action and key code, and
 * reports the repeat count.
 */
abstract class KeyEvent2(private val action: Int, private val keyCode: Int, private val timestamp: Long) : Event("RsKeyEvent") {
    abstract fun getRepeatCount(): Int

    fun getAction(): Int = action

    fun getKeyCode(): Int = keyCode

    fun keyCode(): Int = keyCode
}
