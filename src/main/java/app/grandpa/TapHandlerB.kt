package app.grandpa

import rs.lib.mp.pixi.InputEvent as RsMotionEvent

/**
 * Forwards taps to the receiver, which must be a GrandpaActor or the cast throws.
 */
class TapHandlerB(private val receiver: Any) : (RsMotionEvent) -> Unit  {
    override fun invoke(p0: RsMotionEvent) {
        (receiver as GrandpaActor).onTap(p0)
    }
}
