/*
 * Builds a woman figure from the woman armature set, dressed by WomanOutfit, with eleven hashed
 * reaction sound names; each layout jitters her speed.
 */
package app.creature

import app.time2.NameHashes
import random.RandomSource
import brivefen.BriveFenContext

class WomanCreature(context: BriveFenContext) : Man(context) {
    init {
        val factory = context.armatureFactories.getArmatureFactory("woman")
        factory.setCachingEnabled(true)
        attachBody(WomanOutfit(this, factory))
        reactionSounds = Array(11) { idx -> "woman_react-${NameHashes.hashOf(idx + 1)}" }
        isBlocked = true
    }

    override fun updateLayout() {
        if (canMove) {
            // Speed changes only while she can move: base speed times 1 plus a tenth of a random
            // draw.
            setSpeed(baseSpeed() * (1 + RandomSource.shared.next() * 0.1f).toFloat())
        }
        super.updateLayout()
    }
}
