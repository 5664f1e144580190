package app.ui

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import app.location2.WeatherStation
import app.locale.LocaleManager

fun buildStationTitle(stationInfo: WeatherStation): CharSequence {
    val sb = SpannableStringBuilder()
    sb.append(stationInfo.name)

    // Put the lookup id in bold in front of the name when it differs from it
    val id = stationInfo.lookupId
    // A null id, or one equal to the name, leaves the name alone.
    if (id != null && stationInfo.name != id) {
        sb.insert(0, id + " ")
        // The bold span covers only the id, from 0 to id.length, and leaves out the space after
        // it.
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, id.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // Inserting the prefix at 0 moves the bold span along with the id.
    sb.insert(0, LocaleManager.getString("Weather station") + ": ")
    return sb
}

/**
 * The callers' name for [buildStationTitle].
 */
object StationTitleFormatter {
    fun buildStationTitle(stationInfo: WeatherStation): CharSequence = app.ui.buildStationTitle(stationInfo)
}
