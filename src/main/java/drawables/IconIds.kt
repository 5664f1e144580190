package drawables

import yo.app.R

/**
 * The drawable ids IconResources works with. The weather icons stand in one run of drawables,
 * mainui_weather_00 .. mainui_weather_25, one for each WeatherIconCodes code, so that the first id
 * plus a code names the code's icon.
 */
object IconIds {
    val defaultTint: Int = R.drawable.mainui_weather_00

    /** The "shape" set draws shapeSourceIcon as shapeIcon. */
    val shapeSourceIcon: Int = R.drawable.mainui_icon_shape_source
    val shapeIcon: Int = R.drawable.mainui_icon_shape

    /** The "colorBright" set draws each brightSourceN as brightIconN. */
    val brightSource1: Int = R.drawable.mainui_icon_bright_source1
    val brightIcon1: Int = R.drawable.mainui_icon_bright1
    val brightSource2: Int = R.drawable.mainui_icon_bright_source2
    val brightIcon2: Int = R.drawable.mainui_icon_bright2
    val brightSource3: Int = R.drawable.mainui_icon_bright_source3
    val brightIcon3: Int = R.drawable.mainui_icon_bright3
    val brightSource4: Int = R.drawable.mainui_icon_bright_source4
    val brightIcon4: Int = R.drawable.mainui_icon_bright4
    val brightSource5: Int = R.drawable.mainui_icon_bright_source5
    val brightIcon5: Int = R.drawable.mainui_icon_bright5
    val brightSource6: Int = R.drawable.mainui_icon_bright_source6
    val brightIcon6: Int = R.drawable.mainui_icon_bright6
    val brightSource7: Int = R.drawable.mainui_icon_bright_source7
    val brightIcon7: Int = R.drawable.mainui_icon_bright7
    val brightSource8: Int = R.drawable.mainui_icon_bright_source8
    val brightIcon8: Int = R.drawable.mainui_icon_bright8

    /** The "colorBright" set draws every id from brightRangeFirst to brightRangeLast as brightRangeIcon. */
    val brightRangeFirst: Int = R.drawable.mainui_icon_bright_range_a
    val brightRangeLast: Int = R.drawable.mainui_icon_bright_range_b
    val brightRangeIcon: Int = R.drawable.mainui_icon_bright_range
}
