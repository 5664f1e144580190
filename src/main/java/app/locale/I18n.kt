package app.locale

/** Translated texts by their English key (through LocaleManager). */
object I18n {
    /** The text in the current locale, else English, else the key itself. */
    @JvmStatic
    fun get(key: String): String {
        return LocaleManager.getString(key)
    }

    /** The text in the current locale, or null when it has none. */
    @JvmStatic
    fun getOrNull(key: String): String? {
        val value = LocaleManager.lookupCurrent(key)
        return if (value == null || value == "") null else value
    }
}
