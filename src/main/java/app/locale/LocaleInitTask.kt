/*
 * Chooses the start-up locale from the system setting and falls back to English when its language
 * is not supported. It queues locale steps as children of a composite task. On finish it makes
 * that choice both the display and the active locale in LocaleManager.
 */
package app.locale

import debug.DebugFlags
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

class LocaleInitTask : CompositeTask() {

    private lateinit var localeId: String
    private var language: String? = null

    override fun doAfterFinish() {
        // Clears the reference LocaleManager created when it was first used.
        LocaleManager.initTask = null
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        LocaleManager.setDisplayLocale(localeId)
        LocaleManager.setLocale(localeId)
    }

    override fun doInit() {
        localeId = SystemLocales.getCurrentLocale()
        language = LocaleManager.toLanguageCode(localeId)

        // The language code is looked up, not the full id, so "fr-FR" matches a supported entry
        // "fr". On a miss, both values become "en".
        val localeIndex = listOf(*LocaleManager.getSupportedLocales()).indexOf(language)
        if (localeIndex == -1) {
            localeId = "en"
            language = "en"
        }

        // English is always loaded; it is the fallback for missing keys
        add(LocaleStep("en"))

        if (!DebugFlags.verboseChecks) {
            print("locale lang=$language")
        }

        if (language != null && language != "en") {
            add(LocaleStep(null))
        }
    }
}
