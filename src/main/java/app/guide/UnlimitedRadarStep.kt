/*
 * Configures a preview step announcing that the weather map is now free, showing a subtitle, a
 * message, a Next button and localized preview images. Open starts a separate radar-button guide,
 * try finishes this step if it is still active, and new marks the feature as seen when the step is
 * completed.
 */
package app.guide

import app.analytics.Analytics2
import app.locale.LocaleManager
import app.model.StoreConfig
import yo.core.options.GeneralOptions

class UnlimitedRadarStep(host: GuideController): ActionGuide(host) {
    override fun onOpenPressed() {
        // This step stays active while the radar guide runs, and only the try action finishes it.
        val guide = RadarButtonGuide(host)
        guide.launchRequested = true
        guide.start()
    }

    override fun onTryPressed() {
        if (!this.active) return
        this.finish()
    }

    override fun onNewPressed() {
        // The feature is marked seen, and the event logged, only once the buttons report
        // completion.
        if (this.buttons.isCompleted) {
            GeneralOptions.markFeatureSeen("unlimitedRadar")
            Analytics2.logEvent("unlimited_radar_seen", null)
        }
    }

    init {
        buttons.setSubtitle(LocaleManager.getString("Weather map is free now"))
        buttons.setPrimaryButton(LocaleManager.getString("See where rain and clouds are moving.") + " " + LocaleManager.getString("No limits!"))
        buttons.okButtonText = LocaleManager.getString("Next")

        buttons.source = "radar_preview"
        buttons.setLocales("http://${StoreConfig.getServer()}/img/forever/radar_preview", "ru")
    }
}
