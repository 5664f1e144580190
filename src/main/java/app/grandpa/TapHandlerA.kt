/*
 * Forwards each tap to the receiver, cast to GrandpaActor, as an InputEvent.
 */
package app.grandpa

import rs.lib.mp.pixi.InputEvent
class TapHandlerA(private val receiver: Any) : (Any?) -> Unit  {
    override fun invoke(p0: Any?) {
        (receiver as GrandpaActor).onTap(p0 as InputEvent)
    }
}
