package app.creature

import app.creature3.Creature
import app.creature3.WalkBehavior

/**
 * Walks a cat along its street in its heading until it passes [leftX] (heading 1) or [rightX]
 * (heading 2), then finishes.
 */
class CatWalkScript(cat: Creature) : WalkBehavior(cat) {
    var leftX = 0f
    var rightX = 0f

    override fun doStart() {
        targetX = if (creature.direction == 2) rightX else leftX
        super.doStart()
    }
}
