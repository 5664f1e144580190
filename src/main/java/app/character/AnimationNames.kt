package app.character

/**
 * Names of the villagers' spine animations, tracks and skin slots, read by the village scripts
 * and the humans' spine controller.
 *
 * The values are placeholders because the original table is not in the tree: they follow the
 * names the callers use ("home_in/...", "home_out/...", "sit/...", the head tracks) and the order
 * the callers index them in.
 */
object AnimationNames {
    /**
     * Ways into the house: 0 scene, 1 direct, 2 default (the fallback when 1 is missing),
     * 3 and 4 the pig scenes, 5 the second pig scene.
     */
    private val HOME_IN = listOf(
        "home_in/scene",
        "home_in/direct",
        "home_in/default",
        "home_in/scene_pig",
        "home_in/scene_pig_run",
        "home_in/scene_pig2",
    )

    /** Ways out of the house: 0 happy, 1 sad, 2 default. */
    private val HOME_OUT = listOf(
        "home_out/happy",
        "home_out/sad",
        "home_out/default",
    )

    /** Head poses played on the head track: 0 forward, 1 the rest pose, 2 and 3 turned further. */
    private val HAND = listOf(
        "tracks/head/0",
        "tracks/head/1",
        "tracks/head/2",
        "tracks/head/3",
    )

    /** Sitting: start, idle, end. */
    private val SIT = listOf(
        "sit/start",
        "sit/idle",
        "sit/end",
    )

    /** Head animations; 1 is the one that looks around. */
    val names: List<String> = listOf("head", "head_look", "head_down")

    /** Skin slots that a skin can show or hide (clothes worn over the body). */
    val slotNames: List<String> = listOf("hat", "scarf", "mitten_left", "mitten_right", "coat")

    val slots: List<String>
        get() = slotNames

    fun homeInNames(): List<String> = HOME_IN

    fun homeInAnimations(): List<String> = HOME_IN

    fun homeOutAnimations(): List<String> = HOME_OUT

    fun handNames(): List<String> = HAND

    fun sitNames(): List<String> = SIT
}
