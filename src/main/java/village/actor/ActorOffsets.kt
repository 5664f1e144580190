package village.actor

import app.village.Character

/**
 * How far from its seat each villager's reach ends on the bench, in world units; a dog that
 * comes to be petted stops just beyond it. Placeholder data: the original table is not in the
 * tree.
 */
object ActorOffsets {
    val offsets: Map<Character, Float> = mapOf(
        Character.GRANDPA to 30f,
        Character.GRANDMA to 26f,
    )
}
