/*
 * Builds an interactive, focus-requesting button whose visibility follows whether the client
 * location is home, refreshing it on entering the stage and on each location change.
 */
package app.tablet

import app.locale.LocaleManager
import app.location2.Location3
import xd.YoGlView
import rs.core.event.Event
import app.button.RsButton

/**
 * Shown only while the current location is not the home; follows location changes only while on
 * stage.
 */
class TvHomeButton(private val homeView: YoGlView) : RsButton() {
    init {
        setInteractive(true)
        setFocusRequested(true)
        setMotionConsumed(true)
        setName("tv-button")
        initialize()
        ensureLabel().setText(LocaleManager.getString("Set as Home"))
    }

    val location: Location3
        get() {
            return homeView.clientData.location
        }

    private fun onLocationChange(e: Event?) {
        updateVisibility()
    }

    private fun updateVisibility() {
        setVisible(!location.isHome())
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Refreshes before connecting, since location changes made while off stage were not
        // observed.
        updateVisibility()
        location.changes.connectFunction(::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Disconnects with an equal bound reference, so the handler does not outlive the stage.
        location.changes.disconnectFunction(::onLocationChange)
    }
}
