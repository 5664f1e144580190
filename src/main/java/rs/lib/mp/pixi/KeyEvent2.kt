package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * Base class for key events. The platform subclass passes the native action as keyCode and the
 * native key code as modifiers, and reports the repeat count; getAction and getKeyCode read them
 * as the platform names them.
 */
abstract class KeyEvent2(@get:JvmName("keyCodeValue") val keyCode: Int, val modifiers: Int, private val timestamp: Long) : Event("RsKeyEvent") {
    abstract fun getRepeatCount(): Int

    fun getAction(): Int = keyCode

    fun getKeyCode(): Int = modifiers

    fun keyCode(): Int = modifiers
}
