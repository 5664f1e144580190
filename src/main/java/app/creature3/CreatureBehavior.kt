package app.creature3

import rs.lib.mp.gl.actor.Actor2dScript

/**
 * Keeps a typed creature reference alongside the generic actor held by the base script.
 */
abstract class CreatureBehavior (creature: Creature): Actor2dScript(creature) {
    @JvmField
    var creature: Creature = creature

}
