/*
 * Reads locale settings from the device and hands out resource loaders bound to the provider
 * stored here. setProvider must run before createLoader; otherwise the loader finishes with an
 * error.
 */
package app.locale

import android.os.Build
import platform.AppContext
import rs.core.file.FileTask
import java.util.Locale

object SystemLocales {

    private var provider: LocaleResourceLoader.LocaleIdProvider? = null

    fun getCurrentLocale(): String {
        val locale = Locale.getDefault()
        // e.g. language "zh" with country "TW" gives "cht".
        return LocaleManager.buildLocale(locale.language, locale.country)
    }

    fun getSystemLocales(): Array<String> {
        val locales = ArrayList<String>()

        // Before API 24, only the default locale is reported, already normalized. From 24 on,
        // every configured locale is returned in list order as Locale.toString, e.g. "en_US",
        // without normalization.
        if (Build.VERSION.SDK_INT < 24) {
            return arrayOf(getCurrentLocale())
        }

        val localeList = AppContext.getContext().resources.configuration.locales
        val count = localeList.size()

        for (i in 0 until count) {
            val locale = localeList.get(i)
            val localeString = locale.toString()
            locales.add(localeString)
        }

        return locales.toTypedArray()
    }

    fun createLoader(locale: String?): FileTask {
        return LocaleResourceLoader(locale, provider)
    }

    fun setProvider(newProvider: LocaleResourceLoader.LocaleIdProvider?) {
        provider = newProvider
    }
}
