package app.creature

import app.creature3.Creature
import app.creature3.CreatureContext

/**
 * Builds one kind of creature for [CreatureFactory], in the given context.
 */
interface CreatureBuilder {
    fun build(creatureContext: CreatureContext): Creature
}
