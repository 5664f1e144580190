package landscape2

import rs.lib.mp.pixi.DisplayObject

/** Told of each particle (a gift, a star) a holiday visitor throws into the scene. */
interface GiftListener {
    fun onParticleAdded(view: DisplayObject)
}
