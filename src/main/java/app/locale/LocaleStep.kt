package app.locale

import app.json.JsonUtils
import rs.core.file.FileTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

/**
 * Loads the translations of one locale into LocaleManager. A null locale loads the provider's
 * default resource, kept under the system's current locale.
 */
class LocaleStep(private val locale: String?) : CompositeTask() {

    private val loader: FileTask = SystemLocales.createLoader(locale)

    override fun doInit() {
        add(loader)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        val text = loader.resultText
        if (!loader.isSuccess || text == null) {
            return
        }
        LocaleManager.loadTranslations(locale ?: SystemLocales.getCurrentLocale(), JsonUtils.parseObject(text))
    }
}
