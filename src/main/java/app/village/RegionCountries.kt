package app.village

import app.location2.LocationInfo

/*
 * The countries the village tells apart ([RegionTracker]), by the country's geonames id that
 * [LocationInfo.locationId] holds. No location yet counts as none of them.
 */

private const val RUSSIA = "2017370"
private const val BELARUS = "630336"

/** The other members of the Commonwealth of Independent States. */
private val CIS_COUNTRIES = setOf(
    "174982", // Armenia
    "587116", // Azerbaijan
    "1522867", // Kazakhstan
    "1527747", // Kyrgyzstan
    "617790", // Moldova
    "1220409", // Tajikistan
    "1512440", // Uzbekistan
)

fun LocationInfo?.isRussia(): Boolean = this?.locationId == RUSSIA

/** Belarus, Russia's partner in the Union State, is seen as Russia. */
fun LocationInfo?.isRussiaRelated(): Boolean = this?.locationId == BELARUS

fun LocationInfo?.isCis(): Boolean = this != null && locationId in CIS_COUNTRIES
