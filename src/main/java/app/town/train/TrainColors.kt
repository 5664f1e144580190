package app.town.train

/**
 * The body colours of the passenger trains (the ones their palette picks from).
 */
object TrainColors {
    private val colors = intArrayOf(8139057, 3692149, 5339200)

    @JvmStatic
    fun getColors(): IntArray = colors
}
