/*
 * Holds the active and display locale ids, the translation tables keyed by locale id, and the
 * right-to-left flags. Text lookups try the active locale's table, then the "en" table, and
 * otherwise return the key itself; formatString adds numbered placeholder substitution on top.
 * setLocale is the only code that changes the active locale: it recomputes the RTL flags, has
 * DateNames rebuild and emits localeChanged. loadTranslations must store tables under the same id
 * strings that setLocale receives, because lookups use that id as the map key. The is...
 * predicates read the display locale, not the active one.
 */
package app.locale

import kotlinx.serialization.json.JsonObject
import rs.core.event.ActionSignal
import rs.core.severe
import rs.core.task.Task2
import serial.JsonElements

object LocaleManager {

    @JvmField
    val localeChanged = ActionSignal()

    @JvmField
    var rtlLayout = false

    private var locale = "en-US"
    private var displayLocale = "en-US"
    /**
     * Maps a locale id such as "en" to its key-to-text table; a later load for the same id
     * replaces the whole table.
     */
    private val translations = HashMap<String, Map<String, String>>()
    @JvmField
    var initTask: Task2? = LocaleInitTask()
    private var supportedLocales: Array<String> = emptyArray()
    @JvmField
    var rtl = false

    @JvmStatic
    fun setDisplayLocale(value: String) {
        displayLocale = value
    }

    @JvmStatic
    fun normalizeLocale(locale: String): String {
        // e.g. "zh_TW" becomes "zh-TW" and then "cht"; an id that matches no rule only gets its
        // underscores changed.
        var value = locale.replace("_", "-")

        if ("zh-CN" == value) {
            value = "chs"
        }

        if ("zh-HK" == value) {
            value = "cht"
        }

        if ("zh-TW" == value) {
            value = "cht"
        }

        if ("nb-NO" == value) {
            value = "no-NO"
        }

        if ("in-ID" == value) {
            value = "id"
        }

        if ("iw-IL" == value) {
            value = "he-IL"
        }

        return value
    }

    @JvmStatic
    fun format(key: String, vararg args: String): String = formatString(key, *args)

    // Replaces each {n} in the translated text with args[n]
    @JvmStatic
    fun formatString(key: String, vararg args: String): String {
        val source = getString(key)
        val sourceLength = source.length

        var result = ""
        var insideTag = false
        var placeholder = ""

        // Walks the text one character at a time, e.g. "{0} days left" with "3" gives "3 days
        // left". Digits inside braces accumulate, so "{12}" selects args[12].
        for (index in 0 until sourceLength) {
            val nextIndex = index + 1
            val char = source.substring(index, nextIndex)
            val digit = char.toIntOrNull() ?: -1

            if (insideTag) {
                if (digit != -1) {
                    placeholder += digit
                    continue
                }

                if (char == "}") {
                    val argIndex = placeholder.toIntOrNull() ?: -1

                    // An index outside args is logged and nothing is inserted, so the placeholder
                    // disappears from the result.
                    if (argIndex >= 0 && argIndex + 1 <= args.size) {
                        result += args[argIndex]
                    } else {
                        severe("Unexpected index value, index=$argIndex, arguments.length=${args.size}, key=$key")
                    }
                    placeholder = ""

                    insideTag = false
                    continue
                }
            }

            // After "{", any character other than a digit or "}" ends the tag and is copied, while
            // the "{" itself is not copied.
            if (char == "{") {
                insideTag = true
            } else {
                result += char
                insideTag = false
            }
        }

        return result
    }

    @JvmStatic
    fun getString(key: String): String {
        var value = lookupCurrent(key)

        // An empty translation counts as missing, so the lookup falls through to English and then
        // to the key.
        if (value == null || value == "") {
            value = translations["en"]?.get(key)
        }

        return if (value != null && value != "") value else key
    }

    @JvmStatic
    fun translate(key: String): String = getString(key)

    @JvmStatic
    fun get(key: String): String = getString(key)

    /**
     * True for a right-to-left language (Arabic, Persian, Hebrew).
     */
    @JvmStatic
    val isRtl: Boolean
        get() = rtl

    val localeName: String
        @JvmName("localeName") get() = locale

    @JvmStatic
    fun doneText(): String = getDoneText()

    @JvmStatic
    fun getDoneText(): String {
        if ("en" == toLanguageCode(locale)) {
            return "Done"
        }

        val value = getString("Done")
        // getString returns the key unchanged when no table has text for it. Getting "Done" back
        // therefore means the word is untranslated, and the "Finish" entry is tried instead.
        return if (value == "Done") getString("Finish") else value
    }

    @JvmStatic
    fun getLocaleName(): String = locale

    @JvmStatic
    fun toLanguageCode(locale: String): String {
        if (locale == "") {
            return locale
        }

        // e.g. "en-US" and "en_US" give "en", while "chs" or "fil-PH" come back whole because no
        // separator sits at index 2.
        var index = locale.indexOf("-")
        if (index == -1) {
            index = locale.indexOf("_")
        }

        return if (index == 2) locale.substring(0, 2) else locale
    }

    @JvmStatic
    fun lookupCurrent(key: String): String? {
        return translations[locale]?.get(key)
    }

    val settingsText: String
        @JvmName("settingsText") get() = getSettingsText()

    @JvmStatic
    fun getSettingsText(): String {
        val value = getString("Options")
        // In English, or without an "Options" translation, the text is "Settings".
        return if ("Options" == value) "Settings" else value
    }

    @JvmStatic
    fun getDisplayLocale(): String = displayLocale

    @JvmStatic
    fun isBelarusian(): Boolean {
        val language = toLanguageCode(displayLocale).lowercase()
        return language == "be"
    }

    @JvmStatic
    fun isEastSlavic(): Boolean {
        val language = toLanguageCode(displayLocale).lowercase()
        return language == "ru" || language == "uk" || language == "be"
    }

    @JvmStatic
    fun isFinnish(): Boolean {
        val language = toLanguageCode(displayLocale).lowercase()
        return "fi" == language
    }

    @JvmStatic
    fun isRussian(): Boolean {
        val language = toLanguageCode(displayLocale).lowercase()
        return language == "ru"
    }

    @JvmStatic
    fun isBritish(): Boolean {
        // Compares the whole display id, so a bare "en" counts as neither British nor US English.
        return "en-UK" == displayLocale || "en-GB" == displayLocale
    }

    @JvmStatic
    fun isUkrainian(): Boolean {
        val language = toLanguageCode(displayLocale).lowercase()
        return language == "uk"
    }

    @JvmStatic
    fun isUsEnglish(): Boolean {
        return "en-US" == displayLocale
    }

    @JvmStatic
    fun setLocale(value: String) {
        // Setting the same id again emits no event and leaves DateNames as they are.
        if (locale == value) {
            return
        }

        locale = value
        val language = toLanguageCode(value)

        rtl = when (language) {
            "ar", "fa", "he" -> true
            else -> false
        }

        // rtlLayout is public and can be changed on its own; each locale change resets it to rtl.
        rtlLayout = rtl

        app.locale.DateNames.invalidate()
        localeChanged.emit()
    }

    fun setSupportedLocales(locales: Array<String>) {
        supportedLocales = locales
    }

    fun buildLocale(language: String, country: String): String {
        // e.g. ("zh", "CN") gives "chs" and ("en", "") gives "en".
        val value = if (country != "") "$language-$country" else language
        return normalizeLocale(value)
    }

    fun daysLeftText(days: Int): String {
        var text = formatString("{0} days left", days.toString())

        // Only for Russian with exactly 3 days is "дней" swapped for "дня" in the formatted text.
        if (toLanguageCode(locale) == "ru" && days == 3) {
            text = text.replace("дней", "дня")
        }

        return text
    }

    fun unlockText(days: Int): String {
        var text = formatString("Watch a short video to unlock the landscape for {0} days", days.toString())

        if (toLanguageCode(locale) == "ru" && days == 3) {
            text = text.replace("дней", "дня")
        }

        return text
    }

    fun watchAdText(): String {
        return if (toLanguageCode(locale) == "en") {
            "Watch ad"
        } else {
            getString("Watch video")
        }
    }

    fun hasRussianLocale(): Boolean =
        SystemLocales.getSystemLocales().any { toLanguageCode(it) == "ru" }

    fun getLanguage(): String = toLanguageCode(locale)

    fun getSupportedLocales(): Array<String> = supportedLocales

    fun loadTranslations(locale: String, json: JsonObject) {
        val map = LinkedHashMap<String, String>()

        for ((key, value) in json.entries) {
            // Each JSON value is taken as its primitive content, so a string value arrives without
            // quotes; the LinkedHashMap keeps the file's key order.
            map[key] = JsonElements.asPrimitive(value).content
        }

        translations[locale] = map
    }

    fun getCurrentLocale(): String = locale
}
