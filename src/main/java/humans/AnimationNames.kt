package humans

/**
 * Names of the village people's spine animations and slots. The values are placeholders written
 * after the names of the constants, because the original table is not in the tree.
 */
object AnimationNames {
    private val homeIn = arrayOf(
        "home_in/scene",
        "home_in/direct",
        "home_in/direct_2",
        "home_in/happy",
        "home_in/sad",
        "home_in/pig"
    )

    private val homeOut = arrayOf(
        "home_out/happy",
        "home_out/sad",
        "home_out/default"
    )

    private val hand = arrayOf(
        "hand/0",
        "hand/1",
        "hand/2",
        "hand/3"
    )

    private val sit = arrayOf(
        "sit/0",
        "sit/1",
        "sit/2"
    )

    /** Head animations. */
    val names = arrayOf(
        "head/0",
        "head/1"
    )

    /** Slots of the seasonal skins, shown or hidden through their alpha. */
    val slots = arrayOf(
        "hat",
        "scarf",
        "gloves"
    )

    val slotNames: Array<String>
        get() = slots

    fun homeInAnimations(): Array<String> = homeIn

    fun homeInNames(): Array<String> = homeIn

    fun homeOutAnimations(): Array<String> = homeOut

    fun handNames(): Array<String> = hand

    fun sitNames(): Array<String> = sit
}
