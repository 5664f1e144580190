package app.ui4

import android.view.View
import androidx.fragment.app.Fragment
import base.AndroidWindow as BaseFragmentController
import app.host.Host
import xb.DialogBase
import app.analytics.Logger
import app.location.ShotsController
import yo.tv.TvFragment

class TvFragmentController(fragment: TvFragment, androidView: View) :
    BaseFragmentController(fragment.requireActivity(), androidView, "tvApp") {

    /**
     * Kept in one field so that onDetach can remove the same lambda instance it added.
     */
    private val backCallback: () -> Unit = { handleBack() }

    init {
        attachFragment(fragment)
        fragment.events.addAction(backCallback)
    }

    private fun handleBack() {
        rootController.onBack()
    }

    override fun requestPermissions(permissions: Array<String>, callback: DialogBase) {
        (fragment as TvFragment).requestPermissions(permissions, callback)
    }

    override fun refreshContent() {
        val tvRoot = (fragment as TvFragment).tvRoot
        // A null current location id shows the no-location state; any id shows the ready state.
        when (Host.shared.model.locationManager.currentId) {
            null -> {
                tvRoot.onNoLocation()
            }
            else -> tvRoot.onLocationReady()
        }
    }

    /**
     * Removes the back action before the base detach so that a back event cannot reach a detached
     * controller.
     */
    override fun onDetach() {
        (fragment as TvFragment).events.removeAction(backCallback)
        super.onDetach()
    }

    override fun applyImmersiveMode(mode: Int) {
        androidView.systemUiVisibility = mode
    }

    /** The window lives in this fragment's view: its host for the activity, permissions and back. */
    private fun attachFragment(fragment: Fragment) {
        this.fragment = fragment
    }

    /**
     * The window's own back step, as on the phone: a running game, landscape editing or an open
     * drawer takes it first (AndroidWindow.invokeCallbackWithCheck).
     */
    private val rootController = object {
        fun onBack() {
            invokeCallbackWithCheck { }
        }
    }

    /** An alarm shows the main window over the lock screen; the TV window has no such alarm. */
    override fun onWindowShown() {
    }

    /** The orientation change goes to the window's listeners, as on the phone. */
    override fun onOrientationChanged(orientation: Int) {
        onOrientationChange.emit()
    }

    /** The TV screen as the navigation drives it (see [TvScreen]). */
    val screen = TvScreen()

    /** Where a location chosen in the navigation goes (see [LocationTracker]). */
    val locationTracker = LocationTracker()

    /**
     * A chosen location unpauses the GL stage (AndroidWindow pauses it on stop); the debug "Store
     * shots" item runs the store screenshots, as the phone's MainViewController does with its
     * ShotsController.
     */
    inner class TvScreen {
        fun setPaused(value: Boolean) {
            glView.getStageNode().setPaused(value)
        }

        val storeShots by lazy { StoreShots(ShotsController(this@TvFragmentController)) }
    }

    /** start() runs the whole store shots process. */
    class StoreShots(private val controller: ShotsController) {
        fun start() = controller.startShotsProcess()
    }

    /** Shows the chosen location in this window, as MainViewController.selectLocation does. */
    inner class LocationTracker {
        fun onLocationSelected(locationId: String, isHome: Boolean) {
            Logger.log("TvFragmentController.onLocationSelected(), locationId=$locationId, isHome=$isHome")
            getProvider().location.selectById(locationId)
        }
    }
}
