package weather.notification

/**
 * Colors the forecast views share.
 */
object WidgetColors {
    /**
     * The accent of a selected forecast day, the blue the time row gives its selected cell.
     */
    @JvmField
    val forecastAccent = 0x117EB1
}
