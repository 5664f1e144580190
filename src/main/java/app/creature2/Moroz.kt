/*
 * Moroz is a stationary, tappable creature whose GiftEmitter throws a burst of gifts when it is
 * tapped while idle. tick advances the gifts every frame. Disposal removes their container from
 * the display tree, while exiting only drops the emitter's reference, so a later burst builds a
 * new container.
 */
package app.creature2

import app.creature.GentlemanCreature
import app.creature3.CreatureContext
import brivefen.BriveFenContext
import rs.lib.mp.pixi.InputEvent

/**
 * The cast throws unless the context is a BriveFenContext.
 */
class Moroz(creatureContext: CreatureContext) : GentlemanCreature(creatureContext as BriveFenContext) {
    val emitter = GiftEmitter(this)

    init {
        isInteractive = true
        moving = false
    }

    override fun doDispose() {
        emitter.clearContainer()
        super.doDispose()
    }

    override fun doExited() {
        super.doExited()
        emitter.detach()
    }

    override fun doTap(e: InputEvent) {
        super.doTap(e)
        emit()
    }

    override fun isTapEnabled(): Boolean {
        return state == STATE_IDLE
    }

    override fun tick(elapsed: Long) {
        super.tick(elapsed)

        // moves the emitted gifts
        emitter.updateParticles(elapsed)
    }

    fun emit() {
        emitter.burst()
    }
}
