/*
 * Wraps TimeBar.onKey as a (KeyEvent2) -> Unit function so it can serve as a key callback.
 */
package chart.temperature

import rs.lib.mp.pixi.KeyEvent2
class KeyHandlerAdapter(private val receiver: TimeBar) : (KeyEvent2) -> Unit {
    fun handleKey(key: KeyEvent2) {
        receiver.onKey(key)
    }

    override fun invoke(p1: KeyEvent2)  {
        this.handleKey(p1)
    }

}
