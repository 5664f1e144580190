/*
 * Holds the texts, callbacks and state flags of a promotional prompt that subclasses present. show
 * and complete set their flags before running onShow and onCompleted, and resolveLocale picks a
 * language from the list given to setLocales.
 */
package promo

import app.locale.LocaleManager
import runtime.Clock

abstract class PromoBase {
    var title: CharSequence? = null
    private var subtitle: CharSequence? = null
    private var primaryButton: CharSequence? = null
    private var secondaryButton: CharSequence? = null
    private var onCancel: (() -> Unit)? = null
    private var onConfirm: (() -> Unit)? = null
    protected var locale: String? = null
        private set
    private var supportedLocales: String? = null
    var okButtonText: String = "OK"
    var source: String? = null
    var loadingText: String = "?"
    var isVisible: Boolean = false
    var isEnabled: Boolean = false
    protected var startTime: Long = 0
    var isShown: Boolean = false
        private set
    var isCompleted: Boolean = false
        private set
    private var onShow: (() -> Unit)? = null

    fun setLocales(locale: String?, locales: String?) {
        this.locale = locale
        this.supportedLocales = locales
    }

    fun setPrimaryButton(value: CharSequence?) {
        primaryButton = value
    }

    fun getPrimaryButton(): CharSequence? = primaryButton

    fun setOnShow(value: (() -> Unit)?) {
        onShow = value
    }

    fun setOnConfirm(value: (() -> Unit)?) {
        onConfirm = value
    }

    fun getOnConfirm(): (() -> Unit)? = onConfirm

    fun setOnCancel(value: (() -> Unit)?) {
        onCancel = value
    }

    fun setSecondaryButton(value: CharSequence?) {
        secondaryButton = value
    }

    fun getSecondaryButton(): CharSequence? = secondaryButton

    fun setSubtitle(value: CharSequence?) {
        subtitle = value
    }

    fun getSubtitle(): CharSequence? = subtitle

    /**
     * isShown is set before onShow runs, so the callback already sees it true.
     */
    protected fun show() {
        isShown = true
        onShow?.invoke()
    }

    protected fun cancel() {
        onCancel?.invoke()
    }

    protected fun resolveLocale(): String? {
        // Throws IllegalStateException when no locale name is available, even before
        // supportedLocales is checked.
        val currentName = LocaleManager.getLocaleName() ?: error("Required value was null.")
        var result: String? = LocaleManager.toLanguageCode(currentName)
        // Ukrainian "uk" is served as "ru".
        if (result == "uk") result = "ru"
        val localesJoined = supportedLocales
        return if (localesJoined == null) {
            null
        } else {
            // Entries are not trimmed, so "en, ru" holds " ru", which does not match "ru".
            // Example: "de" against "en,ru" resolves to "en", and against "fr,ru" it resolves to
            // null.
            val split = Regex(",").split(localesJoined, 0).toTypedArray()
            if (result != null && split.contains(result)
            ) result
            else {
                result = null
                if (split.contains("en")
                ) "en"
                else result
            }
        }
    }

    fun complete() {
        isCompleted = true
        onCompleted()
    }

    abstract fun present()

    abstract fun onCompleted()

    /**
     * True once Clock.now() is more than 2000 past startTime, which stays 0 until a subclass sets
     * it.
     */
    fun hasTimedOut(): Boolean = Clock.now() - startTime > 2000
}
