/*
 * Holds locale bundles and applies a chosen one. setupLocale posts the unit-system and time-format
 * setup to the clock, then runs a LocaleStep for the bundle's name. When that step finishes, it
 * sets the display locale and the locale, then invokes the caller's callback. findLocale matches a
 * locale string against the lazily built bundle list, and each bundle resolves shot ids to city
 * names, checking its own names first.
 */
package app.location

import app.core.UnitSystemManager
import app.locale.LocaleManager
import app.locale.LocaleStep
import app.time.TimeFormatter
import app.time.TimeService
import runtime.Clock
import java.util.Locale

object Localization {
    class LocaleBundle {
        companion object {
            /**
             * Shared fallback for every bundle; an id missing both here and in a bundle's names
             * makes getCityName throw.
             */
            private val cityNames =
                mapOf("1" to "Oxford",
                    "2" to "Oxford",
                    "airport" to "New York",
                    "seaside" to "Bali",
                    "5" to "Tokyo",
                    "6" to "Prague",
                    "americana" to "Mansfield",
                    "8" to "Innsbruck",
                    "9" to "New York",
                    "10" to "Budapest",
                    "11" to "Oxford",
                    "12" to "Oxford",
                    "13" to "Prague",
                    "ocean_sunrise" to "Atlantic Ocean",
                    "village_summer" to "Cambridge"
                )
        }

        @JvmField
        var localeTag: String? = null

        @JvmField
        var displayName: String? = null

        @JvmField
        var units: String? = null

        val names: MutableMap<String, String> = LinkedHashMap()

        val postcodes: MutableMap<String, String> = LinkedHashMap()

        /**
         * Looks in the bundle's names first, then cityNames: for the "ru" bundle "9" gives
         * "Москва", while "ocean_sunrise" falls back to "Atlantic Ocean".
         */
        fun getCityName(shotId: String): String {
            return checkNotNull(names[shotId] ?: cityNames[shotId])
        }
    }

    /**
     * Built on first access and then shared, so getCities returns the same mutable list each time.
     */
    @get:JvmName("citiesValue")
    private val cities by lazy { defaultCities() }

    private fun applyTimeFormat(units: String, locale: LocaleBundle) {
        UnitSystemManager.selectSystem(units)
        var formatter = TimeFormatter.create("H:mm:ss")
        // Only "en_us" switches to the "h:mm:ss" pattern; every other tag, null included, keeps
        // "H:mm:ss".
        when (locale.localeTag) {
            "en_us" -> formatter = TimeFormatter.create("h:mm:ss")
        }
        TimeService.setFormatter(checkNotNull(formatter))
    }

    @JvmStatic
    fun setupLocale(localeInfo: LocaleBundle, callback: () -> Unit) {
        // Throws if the bundle has neither displayName nor localeTag.
        val cityName = checkNotNull(localeInfo.displayName ?: localeInfo.localeTag)
        val units = localeInfo.units ?: "metric"
        // Unit system and time format are applied through the clock's post, not within this call.
        Clock.instance().post { applyTimeFormat(units, localeInfo) }
        val task = LocaleStep(cityName)
        // Set before start() so the step already holds the callback when it finishes.
        task.onFinishCallbackFun = { onLocaleReady(cityName, callback) }
        task.start()
    }

    private fun onLocaleReady(cityName: String, callback: () -> Unit) {
        LocaleManager.setDisplayLocale(cityName)
        LocaleManager.setLocale(cityName)
        callback.invoke()
    }

    private fun createCities(): ArrayList<LocaleBundle> {
        val result = ArrayList<LocaleBundle>()
        val country = LocaleBundle()
        country.localeTag = "ru"
        country.names.put("1", "Екатеринбург")
        country.names.put("airport", "Нью-Йорк")
        country.names.put("seaside", "Бали")
        country.names.put("5", "Токио")
        country.names.put("6", "Прага")
        country.names.put("americana", "Мансфилд")
        country.names.put("8", "Инсбрук")
        country.names.put("9", "Москва")
        country.postcodes.put("9", "2532")
        country.names.put("10", "Будапешт")
        country.names.put("11", "Екатеринбург")
        country.names.put("12", "Екатеринбург")
        country.names.put("classic_summer", "Рязань")
        country.names.put("classic_disaster", "Рязань")
        country.names.put("village_summer", "Подмосковье")
        country.names.put("village_new_year", "Подмосковье")
        country.units = "russia"
        result.add(country)
        return result
    }

    private fun defaultCities(): ArrayList<LocaleBundle> {
        return createCities()
    }

    fun getCities(): ArrayList<LocaleBundle> {
        return cities
    }

    /**
     * An exact tag match ends the search, after "-" becomes "_" and the case is lowered (e.g. "RU"
     * to "ru"). Otherwise the last bundle whose displayName or tag equals the language code wins,
     * and with no match at all the first bundle is used.
     */
    fun findLocale(locale: String): LocaleBundle {
        val stringCode = locale.replace("-", "_").lowercase(Locale.ROOT)
        val langCode = LocaleManager.toLanguageCode(locale)
        val cities = getCities()
        var name: String?
        var result: LocaleBundle? = null
        for (city in cities) {
            if (city.localeTag == stringCode) {
                result = city
                break
            }

            name = city.displayName ?: city.localeTag
            if (name == langCode) {
                result = city
            }
        }

        if (result == null) {
            result = cities[0]
        }
        return result
    }
}
