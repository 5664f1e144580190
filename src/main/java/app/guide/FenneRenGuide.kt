/*
 * Runs a two-step offer. onLaunch shows a promo dialog, and the dialog's show callback starts a
 * LandscapeDiscoveryGuide. That guide's finish event comes back through cancelListener. The
 * dialog's cancel callback records the remind-me choice, and its confirm callback goes to
 * onSkipped2, which may schedule the offer again. The child guide is held in guide from its start
 * until its finish event, and the listener needs it set at that point.
 */
package app.guide

import runtime.Clock
import app.locale.LocaleManager
import app.analytics.Analytics2
import promo.PromoBase
import rs.core.event.ObjectEventListener
import rs.core.print
import yo.core.options.GeneralOptions

/**
 * Shows a dialog offering to add a photo as landscape, then guides the user to the landscape organizer
 */
class FenneRenGuide(host: GuideController) : TimedGuide(host) {
    /**
     * Copied from the promo's isVisible flag by the dialog's cancel callback, and read only when
     * the offer is skipped.
     */
    private var remindMe: Boolean = false
    private var guide: LandscapeDiscoveryGuide? = null

    private val cancelListener = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onCancelled(e as Guide)
        }

        private fun onCancelled(value: Guide) {
            // guide is assigned in showLandscapeGuide before the child starts, so a finish event
            // that arrives while it is null throws.
            val guide = guide ?: throw IllegalStateException("Required value was null.")
            print("cancelled=${guide.isCancelled()}")
            if (guide.isCancelled()) {
                // treated as skipped
                onSkipped2()
            }
            this@FenneRenGuide.guide = null
            // onSkipped2 may already have finished this guide, so finish is called here only while
            // it is still active.
            if (!active) {
                return
            }
            finish()
        }
    }
    
    override fun onLaunch() {
        val t = Clock.mainThread
        t.start()
        Analytics2.logEvent("photo_landscape_guide_launch", null)
        GeneralOptions.setOfferLaunchCount("fenneRen", -1L)

        showAddPhotoDialog()
    }

    private fun onSkipped2() {
        print("skipped, remindMe=$remindMe")
        val gos = GeneralOptions
        // Once isFenneRenMade is set, this method returns here: nothing is rescheduled and it does
        // not finish the guide.
        if (gos.isFenneRenMade) {
            return
        }
        if (remindMe) {
            // Only a remind-me choice reschedules; otherwise a skip just ends the guide.
            gos.scheduleOffer("fenneRen", 2)
        }
        if (!active) {
            return
        }
        finish()
    }

    private fun showAddPhotoDialog() {
        // dialog offering to add a photo
        val promo = host.window.nativeUi.getModel()
        promo.setPrimaryButton(LocaleManager.getString("Add your photo to YoWindow"))
        promo.okButtonText = LocaleManager.getString("Add")
        promo.source = "eiffel_tower"
        promo.isEnabled = true
        promo.isVisible = true
        promo.loadingText = LocaleManager.getString("Remind Me Later")
        promo.setOnShow { showLandscapeGuide() }
        promo.setOnCancel { onRemindMeChanged(promo) }
        promo.setOnConfirm { onSkipped2() }
        promo.present()
    }

    private fun onRemindMeChanged(promo: PromoBase) {
        remindMe = promo.isVisible
    }

    private fun showLandscapeGuide() {
        Analytics2.logEvent("photo_landscape_button_discovery", null)
        val g = LandscapeDiscoveryGuide(host)
        g.launchRequested = true
        g.setTitle(LocaleManager.getString("Add your photo to YoWindow"))
        g.setGalleryAndCameraButtonsDiscovery(true)
        g.setOrganizerMode(2)
        // cancelListener runs on the child's finish event and reads guide, which the next line
        // sets before start.
        g.finishEvent.addListenerDeferred(cancelListener)
        guide = g
        g.start()
    }
}
