/*
 * Maps each Character to the storage key of that character's bench.
 */
package app.events

import app.village.Character

object BenchNames {
    fun getBenchKey(human: Character): String = when (human) {
        Character.GRANDPA -> "grandpa_bench"
        Character.GRANDMA -> "grandma_bench"
    }
}
