/*
 * Builds localized text lines for the moment's day length, sunrise and sunset from the twilight
 * range of its season model. Each function requires that range to be present (checkNotNull throws
 * otherwise). When a needed time is missing, it appends the localized "Absent" word in lowercase
 * instead of a time.
 */
package app.moment

import app.locale.LocaleManager
import app.time.TimeFormat
import app.time.TimeFormatter
import app.time.TimeService
import app.time.TimeUtils

object MomentSunTexts {
    @JvmStatic
    fun dayLengthText(momentModel: MomentModel): String {
        var tmp = LocaleManager.getString("Day Length") + " "
        val range = checkNotNull(momentModel.seasonModel.getTwilightRange())
        val sunrise = range.getSunrise()
        val sunset = range.getSunset()
        if (TimeUtils.isUndefined(sunrise) || TimeUtils.isUndefined(sunset)) {
            tmp += LocaleManager.getString("Absent").lowercase()
            return tmp
        }

        // Converts the clock time to minutes since midnight, e.g. 06:30 becomes 390.
        val minutesSunrise = TimeUtils.getHour(sunrise) * 60 + TimeUtils.getMinute(sunrise).toFloat()
        val minutesSunset = TimeUtils.getHour(sunset) * 60 + TimeUtils.getMinute(sunset).toFloat()

        // 1440 minutes in a day, wraps sunsets that fall past midnight
        val diff = (minutesSunset + 1440f - minutesSunrise) % 1440f
        // Dividing by 60 passes fractional hours, so 240 minutes becomes 4.0.
        tmp += TimeFormat.formatHoursMinutesText(diff / 60)

        return tmp
    }

    @JvmStatic
    fun sunriseText(momentModel: MomentModel): String {
        val sx = LocaleManager.getString("Sunrise") + " "

        val range = checkNotNull(momentModel.seasonModel.getTwilightRange())
        val mt = range.getSunrise()
        val tmp = when {
            // Here a sunrise of 0 counts as missing, rather than the TimeUtils.isUndefined check
            // that dayLengthText uses.
            mt != 0L -> {
                val timeZone = TimeService.getTimeZone()
                TimeFormatter.formatTime(timeZone, mt, false, true)
            }
            else -> {
                LocaleManager.getString("Absent").lowercase()
            }
        }

        return sx + tmp;
    }

    @JvmStatic
    fun sunsetText(momentModel: MomentModel): String {
        val sx = LocaleManager.getString("Sunset") + " "

        val range = checkNotNull(momentModel.seasonModel.getTwilightRange())
        val mt = range.getSunset()

        val tmp = when {
            // Same zero-means-missing rule as sunriseText, applied to the sunset time.
            mt != 0L -> {
                val timeZone = TimeService.getTimeZone()
                TimeFormatter.formatTime(timeZone, mt, false, true)
            }
            else -> {
                LocaleManager.getString("Absent").lowercase()
            }
        }

        return sx + tmp;
    }
}
