/*
 * Translates free-text weather condition phrases into the current locale and caches the results by
 * input string. translate checks the cache and, on a miss, splits the input on commas through
 * translateList, passing each part to translatePhrase. translatePhrase peels off a leading
 * intensity word, a leading descriptor, a trailing vicinity marker and a trailing showers/drizzle
 * ending, then looks up the core condition. It reassembles the translated pieces in a fixed order.
 * The first translate call subscribes to LocaleManager.localeChanged so the cache is emptied
 * whenever the locale changes.
 */
package app.weather2

import app.locale.LocaleManager

object ConditionTranslator {
    /**
     * Keyed by the raw input string, including null, so the same text in a different spacing is
     * cached separately.
     */
    private val cache: HashMap<kotlin.String?, kotlin.String?> = HashMap()

    /**
     * Non-null once the locale listener has been registered, which keeps translate from
     * subscribing more than once.
     */
    private var clearListener: (() -> Unit)? = null
        get() = field
        set(value) {field = value}

    /**
     * Values are locale tokens handed to LocaleManager.getString; the key is the text matched at
     * the start of a phrase.
     */
    private val intensities: MutableMap<kotlin.String, kotlin.String> by lazy {
        java.util.HashMap<kotlin.String, kotlin.String>().apply {
            put("Light", "Light")
            put("Heavy", "Heavy")
        }
    }

    private val descriptors: MutableMap<kotlin.String, kotlin.String> by lazy {
        java.util.HashMap<kotlin.String, kotlin.String>().apply {
            put("Shallow", "Shallow")
            put("Partial", "Partial")
            put("Patches", "Patches")
            put("Freezing", "Freezing")
            put("Blowing", "Blowing")
            put("Low Drifting", "Low Drifting")
        }
    }

    /**
     * Endings split off the core condition; for example "Showers" is translated through the token
     * "Shower".
     */
    private val suffixes: MutableMap<kotlin.String, kotlin.String> by lazy {
        java.util.HashMap<kotlin.String, kotlin.String>().apply {
            put("Showers", "Shower")
            put("Drizzle", "Drizzle")
        }
    }

    /**
     * vicinitySuffix is the text matched at the end of a phrase, while vicinityLabel is the token
     * passed to LocaleManager.getString.
     */
    private var vicinitySuffix: kotlin.String = "In Vicinity"
    private var vicinityLabel: kotlin.String = "In Vicinity"
    /**
     * Final lookup for what is left of a phrase after all prefixes and suffixes are removed;
     * several keys share a token, such as "Overcast" giving "Cloudy".
     */
    private val conditions: MutableMap<kotlin.String, kotlin.String> by lazy {
        java.util.HashMap<kotlin.String, kotlin.String>().apply {
            put("Clear", "Clear")
            put("Fair", "Fair")
            put("Cloudy", "Cloudy")
            put("Overcast", "Cloudy")

            put("Rain", "Rain")
            put("Sleet", "Sleet")
            put("Snow", "Snow")
            put("Showers", "Shower")

            put("Hail", "Hail")
            put("Thunderstorm", "Thunderstorm")

            put("Fog", "Fog")
            put("Mist", "Mist")
            put("Smoke", "Smoke")
            put("Sand", "Sand")
            put("Haze", "Haze")
            put("Spray", "Spray")

            put("Drizzle", "Drizzle")
            put("Snow And Thunder", "Snow And Thunder")
            put("Thunderstorm Rain", "Rain And Thunder")
            put("Thunderstorms and Rain", "Rain And Thunder")

            put("Sleet Showers", "Sleet Showers")
            put("Snow Showers", "Snow Showers")
            put("Partly Cloudy", "Partly Cloudy")
            put("Mostly Cloudy", "Mostly Cloudy")
            put("Showers With Thunder", "Shower With Thunder")
            put("Rain And Thunder", "Rain And Thunder")
            put("Snow Grains", "Snow Grains")
            put("Ice Crystals", "Ice Crystals")
            put("Ice Pellets", "Ice Pellets")

            put("Small Hail", "Small Hail")
            put("Unknown Precipitation", "Unknown Precipitation")
            put("Volkanic Ash", "Volkanic Ash")
            put("Widespread Dust Haze", "Widespread Dust Haze")
            put("Well Developed Dust / Sand Whirls", "Sand Whirls")

            put("Scattered Clouds", "Scattered Clouds")
        }
    }

    /** Translates a comma-separated list of conditions; results are cached until the locale changes. */
    @JvmStatic
    fun translate(text: kotlin.String?): kotlin.String? {
        // Lazily subscribes on first use, so no listener exists until something is translated.
        if (clearListener == null) {
            val listener = { cache.clear() }
            clearListener = listener
            LocaleManager.localeChanged.connectAction(listener)
        }
        var translated = cache[text]
        // A null input yields a null translation, so its cache entry never counts as a hit and is
        // recomputed on every call.
        if (translated == null) {
            translated = translateList(text)
            cache[text] = translated
        }
        return translated
    }

    private fun translateList(conditionList: kotlin.String?): kotlin.String? {
        if (conditionList == null) return conditionList
        // Parts are not trimmed here; translatePhrase trims each one.
        val conditions = conditionList.split(",")
        var out: kotlin.String = ""
        for (condition in conditions) {
            val trimmed = translatePhrase(condition)
            // The separator goes in only once out holds text, so an empty first part also drops
            // the comma before the next part.
            if ("" != out) {
                out += ", "
            }
            out += trimmed
        }
        return out
    }

    private fun translatePhrase(phrase: kotlin.String): kotlin.String {
        // Trims every character up to and including the space, which covers control characters as
        // well as blanks.
        var rest = phrase.trim { it <= ' ' }

        val intensities = intensities
        var intensityTranslated: kotlin.String? = null
        for (key in intensities.keys) {
            // Prefix test; at most one intensity is taken, the first matching key in the HashMap's
            // iteration order.
            if (rest.indexOf(key) == 0) {
                intensityTranslated = LocaleManager.getString(intensities[key] as kotlin.String)
                rest = rest.substring(key.length).trim { it <= ' ' }
                break
            }
        }

        val descriptors = descriptors
        var descriptorTranslated: kotlin.String? = null
        for (key in descriptors.keys) {
            if (rest.indexOf(key) == 0) {
                descriptorTranslated = LocaleManager.getString(descriptors[key] as kotlin.String)
                rest = rest.substring(key.length).trim { it <= ' ' }
                break
            }
        }

        // A trailing vicinity marker is translated on its own and appended last
        val vicinityIndex = rest.lastIndexOf(vicinitySuffix)
        var vicinityTranslated: kotlin.String? = null
        // True only when the marker ends the text; for "Rain Showers In Vicinity" (24 chars)
        // lastIndexOf gives 13, which equals 24 minus 11, so the marker is stripped and "Rain
        // Showers" remains.
        if (vicinityIndex.toFloat() == rest.length.toFloat() - vicinitySuffix.length && vicinityIndex != -1) {
            vicinityTranslated = LocaleManager.getString(vicinityLabel)
            rest = rest.substring(0, vicinityIndex).trim { it <= ' ' }
        }

        // "Snow Showers" and "Sleet Showers" are conditions of their own, their endings are not split off
        var suffixTranslated: kotlin.String? = null
        if (rest != "Snow Showers" && rest != "Sleet Showers") {
            for (key in suffixes.keys) {
                val suffixIndex = rest.lastIndexOf(key)
                // The index-0 check keeps a lone "Showers" or "Drizzle" whole so it reaches the
                // condition map; in "Rain Showers", "Showers" sits at 5 = 12 − 7, leaving "Rain".
                if (suffixIndex.toFloat() == rest.length.toFloat() - key.length && suffixIndex != -1 && suffixIndex != 0) {
                    suffixTranslated = LocaleManager.getString(suffixes[key] as kotlin.String)
                    rest = rest.substring(0, suffixIndex).trim { it <= ' ' }
                    break
                }
            }
        }

        // Text with no entry in conditions is kept as it stands, untranslated.
        val conditionTranslated = if (conditions[rest] != null) LocaleManager.getString(conditions[rest] as kotlin.String) else null
        if (conditionTranslated != null) {
            rest = conditionTranslated
        }

        // Pieces are rebuilt as intensity, descriptor, core, suffix, vicinity, so "Light Rain
        // Showers In Vicinity" becomes the translations of Light, Rain, Shower and In Vicinity, in
        // that order.
        var result = ""
        if (intensityTranslated != null) {
            result += intensityTranslated + " "
        }
        if (descriptorTranslated != null) {
            result += descriptorTranslated + " "
        }
        result += rest
        if (suffixTranslated != null) {
            result += " " + suffixTranslated
        }
        if (vicinityTranslated != null) {
            result += " " + vicinityTranslated
        }

        return result
    }
}
