/*
 * Reads the raw Android resource holding one locale's translations and completes the file task
 * with its text. It finishes with an error instead when no provider is set or the provider has no
 * resource for the locale.
 */
package app.locale

import app.device.info.DeviceUtils
import platform.AppContext
import rs.core.RsError
import rs.core.file.FileTask
import rs.core.severe

class LocaleResourceLoader(
    private val locale: String?,
    private val provider: LocaleIdProvider?
) : FileTask() {

    override fun doRun() {
        val localeProvider = this.provider
        if (localeProvider == null) {
            errorFinish(RsError("Resoure provider missing"))
            return
        }

        // Without a locale the provider's default resource is loaded
        val resourceId = if (locale == null) {
            localeProvider.defaultId()
        } else {
            localeProvider.idForLocale(locale)
        }

        if (resourceId == null) {
            severe("locale not found, locale=$locale")
            errorFinish(RsError("Locale not found: $locale"))
            return
        }

        val inputStream = AppContext.getContext().resources.openRawResource(resourceId)
        val source = DeviceUtils.readStreamFully(inputStream)
        complete(source)
    }

    /**
     * idForLocale returns null for a locale without a resource, which makes doRun log the miss and
     * finish with an error; defaultId must always give an id.
     */
    abstract class LocaleIdProvider {
        abstract fun idForLocale(locale: String): Int?
        abstract fun defaultId(): Int
    }
}
