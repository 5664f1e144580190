package anim

/**
 * Names of grandma's home-in and home-out animations. The values are placeholders written after
 * the names, because the original table is not in the tree.
 */
object GrandmaAnimations {
    private val homeIn = arrayOf("home_in/default")

    private val homeOut = arrayOf("home_out/default", "home_out/carry")

    fun getHomeInAnimations(): Array<String> = homeIn

    fun getHomeOutAnimations(): Array<String> = homeOut
}
