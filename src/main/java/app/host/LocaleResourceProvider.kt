/*
 * Maps a locale to a raw resource id. English maps to R.raw.locale_en, other languages are looked
 * up in LocaleIds, possibly giving null, and defaultId returns R.raw.locale.
 */
package app.host

import app.locale.LocaleManager
import app.locale.LocaleResourceLoader
import locales.LocaleIds
import yo.app.R

class LocaleResourceProvider : LocaleResourceLoader.LocaleIdProvider() {
    override fun idForLocale(locale: String): Int? {
        val lang = LocaleManager.toLanguageCode(locale)
        if (lang == "en") return R.raw.locale_en
        return LocaleIds.instance.map()[lang]
    }

    override fun defaultId(): Int {
        return R.raw.locale
    }
}
