/*
 * Immutable animation request that by default loops, is unqueued, unforced and undelayed, with mix
 * and timeScale left NaN.
 */
package spine.actor

data class AnimationData(
    val name: String,
    val isLoop: Boolean = true,
    val queue: Boolean = false,
    val reverse: Boolean = false,
    val delay: Float = 0f,
    val mix: Float = Float.NaN,
    val timeScale: Float = Float.NaN,
    val forced: Boolean = false
)
