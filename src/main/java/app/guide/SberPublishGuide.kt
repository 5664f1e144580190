/*
 * Panel promoting a separate version: Open opens a URL from remote config, Try finishes, and the
 * timed-out cancel path marks it seen and logs analytics.
 */
package app.guide

import app.analytics.Analytics2
import device.DeviceInfo
import app.locale.LocaleManager
import app.model.StoreConfig
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

/**
 * Invitation about the Sber version
 */
class SberPublishGuide(host: GuideController): ActionGuide(host) {

    /**
     * Read from remote config on every access, so it can change between init and a button press.
     */
    val sberPublishUrl: String?
        get() {
            val model = YoModel
			return model.remoteConfig.getString("sber_publish_url")
        }

	init {
		buttons.setSubtitle("Сбер версия")
		buttons.setPrimaryButton("Качайте Skyline для Сбер Бокс и Сбер Портал! Бесплатно и без рекламы.")
		buttons.okButtonText = "OK"
		buttons.source = "sber_gradient"
		buttons.setLocales("https://" + StoreConfig.hostName() + "/img/forever/sber_publish", "ru")
		// Replaces the earlier okButtonText: Open when a URL exists, OK otherwise.
		buttons.okButtonText = LocaleManager.getString(if (sberPublishUrl != null) "Open" else "OK")
	}

	override fun onOpenPressed() {
        // Without a URL the press does nothing.
        val url = sberPublishUrl ?: return
		DeviceInfo.openUrl(url)
	}

	override fun onTryPressed() {
		if (!active) return
		finish()
	}

	override fun onNewPressed() {
		if (!buttons.hasTimedOut()) return
		GeneralOptions.markFeatureSeen("sberPublish")
		Analytics2.logEvent("sber_publish_seen", null)
	}
}
