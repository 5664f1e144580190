package chart.temperature

import rs.lib.mp.pixi.KeyEvent2 as RsKeyEvent

/**
 * Lets a TimeBar act as a key-event callback by forwarding each event to onKey.
 */
class KeyHandlerAdapter(private val receiver: TimeBar) : (RsKeyEvent) -> Unit {
    fun handleKey(key: RsKeyEvent) {
        receiver.onKey(key)
    }

    override fun invoke(p1: RsKeyEvent)  {
        this.handleKey(p1)
    }

}
