/*
 * Builds and caches localized month and weekday names for date display. Five lists are filled
 * lazily on the first getter call after a reset. Long names are LocaleManager translations of
 * fixed English keys, short names are cut from the long ones, and two-letter day names are
 * translated with a fallback cut from the short ones. LocaleManager.setLocale calls invalidate, so
 * the next getter call rebuilds every list for the new locale. formatDate joins a day number with
 * a two-letter weekday name, and for "ja" it puts the name after the number.
 */
package app.locale

import app.time.Calendar2

object DateNames {

    /**
     * Each rebuild assigns a new ArrayList, so a list handed out before invalidate keeps the old
     * names.
     */
    private lateinit var shortMonthNames: MutableList<String>
    private lateinit var longMonthNames: MutableList<String>
    private lateinit var shortDayNames: MutableList<String>
    private lateinit var longDayNames: MutableList<String>
    private lateinit var twoLetterDayNames: MutableList<String>

    private val englishDayNames = arrayOf(
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    )

    private val englishMonthNames = arrayOf(
        "January", "February", "March", "April", "May", "June", "July", "August", "September",
        "October", "November", "December"
    )

    private val twoLetterBaseNames = arrayOf(
        "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"
    )

    /**
     * Returned as they are, never passed through translation; each "{0}" is left for the caller to
     * fill.
     */
    private val russianMonthFormats = arrayOf(
        "{0} января", "{0} февраля", "{0} марта", "{0} апреля",
        "{0} мая", "{0} июня", "{0} июля", "{0} августа",
        "{0} сентября", "{0} октября", "{0} ноября", "{0} декабря"
    )

    // True while the name lists must be rebuilt
    private var namesReady = true

    @JvmStatic
    fun formatDate(date: Long, language: String?): String {
        val calendar = Calendar2.create()
        calendar.setTimeInMillis(date)
        val day = "" + calendar.getField(5)

        // Calendar2 field values are used as returned. Field 5 is shown as the number, and field 7
        // is read as a 1-based index. A value of 1 picks the first two-letter name ("Su" when
        // untranslated), giving "Su 5", or "5 Su" for "ja".
        return if (language == "ja") {
            day + " " + getTwoLetterDayNames()[calendar.getField(7) - 1]
        } else {
            getTwoLetterDayNames()[calendar.getField(7) - 1] + " " + day
        }
    }

    @JvmStatic
    fun getLongDayNames(): List<String> {
        ensureInitialized()
        return longDayNames
    }

    @JvmStatic
    fun getLongMonthNames(): List<String> {
        ensureInitialized()
        return longMonthNames
    }

    fun getRussianMonthFormats(): Array<String> = russianMonthFormats

    @JvmStatic
    fun getShortDayNames(): List<String> {
        ensureInitialized()
        return shortDayNames
    }

    @JvmStatic
    fun getShortMonthNames(): List<String> {
        ensureInitialized()
        return shortMonthNames
    }

    @JvmStatic
    fun getTwoLetterDayNames(): List<String> {
        ensureInitialized()
        return twoLetterDayNames
    }

    @JvmStatic
    fun invalidate() {
        namesReady = true
    }

    private fun initLongDayNames() {
        longDayNames = ArrayList()
        for (name in englishDayNames) {
            longDayNames.add(LocaleManager.getString(name))
        }
    }

    private fun initLongMonthNames() {
        longMonthNames = ArrayList()
        for (name in englishMonthNames) {
            longMonthNames.add(LocaleManager.getString(name))
        }
    }

    /**
     * Must run after initLongDayNames; it takes up to the first 3 characters of each name.
     */
    private fun initShortDayNames() {
        // e.g. "Wednesday" gives "Wed"; take keeps a name shorter than three characters whole.
        shortDayNames = ArrayList()
        for (name in longDayNames) {
            shortDayNames.add(name.take(3))
        }
    }

    private fun initShortMonthNames() {
        shortMonthNames = ArrayList()
        // getLongMonthNames calls ensureInitialized, which returns at once here because namesReady
        // was cleared before building began.
        val longNames = getLongMonthNames()
        for (name in longNames) {
            var short = name
            // A name of three characters or fewer is kept whole, so "May" stays "May" while
            // "September" becomes "Sep".
            if (name.length > 3) {
                short = name.substring(0, 3)
            }
            shortMonthNames.add(short)
        }
        if (shortMonthNames.size == 0) {
            throw RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longNames.size + ", locale=" + LocaleManager.getLocaleName())
        }
    }

    private fun initTwoLetterDayNames() {
        twoLetterDayNames = ArrayList()
        for (name in twoLetterBaseNames) {
            twoLetterDayNames.add(LocaleManager.getString(name))
        }
        // Indices line up because both lists follow the Sunday-first order of seven base names, so
        // shortDayNames must already be built.
        for (index in shortDayNames.indices) {
            val shortName = shortDayNames[index]
            if (twoLetterDayNames[index] == "") {
                twoLetterDayNames[index] = shortName.take(2)
            }
        }
    }

    private fun ensureInitialized() {
        if (!namesReady) {
            return
        }

        // The flag is cleared before the builders run, so the getter call inside
        // initShortMonthNames does not start a second rebuild. Order matters: short month names
        // read the long ones, and two-letter day names read the short day names, which read the
        // long day names.
        namesReady = false
        initLongMonthNames()
        initShortMonthNames()
        initLongDayNames()
        initShortDayNames()
        initTwoLetterDayNames()
    }
}
