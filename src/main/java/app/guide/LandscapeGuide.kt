/*
 * Offers one landscape by id: Open selects it in the window, Try finishes the guide, and once the
 * panel has timed out the cancel path marks the feature seen and logs analytics.
 */
package app.guide

import app.analytics.Analytics2
import app.locale.LocaleManager
import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Invite to select a landscape
 */
class LandscapeGuide(host: GuideController, private val landscapeId: String, source: String) : ActionGuide(host) {
    var featureId = landscapeId

    init {

        buttons.source = source

        val info = LandscapeInfoCollection.get(landscapeId)
        // checkNotNull throws when the manifest has no name, so the guide is never built for such
        // a landscape.
        val name = checkNotNull(info.manifest.name)
        buttons.setSubtitle(LocaleManager.getString(name))

        buttons.setPrimaryButton(LocaleManager.getString("New landscape"))
        // Replaces the text set in ActionGuide's init, which runs earlier.
        buttons.okButtonText = LocaleManager.getString("Open")
    }

    override fun onOpenPressed() {
        host.window.selectLandscape(landscapeId, false)
    }

    override fun onTryPressed() {
        if (!active) return
        finish()
    }

    override fun onNewPressed() {
        if (!buttons.hasTimedOut()) return
        GeneralOptions.markFeatureSeen(featureId)

        // Analytics

        val m = hashMapOf<String, String>()
        m["featureId"] = featureId
        Analytics2.logEvent("new_landscape_offered", m)
    }
}
