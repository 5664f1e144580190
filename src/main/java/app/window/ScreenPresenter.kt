package app.window

import app.window.ExportScreenshotFileTask
import app.debug.MainFragment
import base.AndroidWindow
import photo.PhotoInfo
import promo.PromoBase
import promo.TrialFeature
import rs.lib.mp.ui.ListDialog
import rs.lib.mp.ui.MessageDialog
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

abstract class ScreenPresenter(val win: AppWindow) {
    abstract fun getModel(): PromoBase

    abstract fun getView(): MessageDialog

    open fun resetToDefaults() {
        // Records the tap, then invalidates options before reloading, so the reloaded window reads
        // fresh option values rather than cached ones.
        GeneralOptions.recordLandscapeButtonTap()
        YoModel.options.invalidate()
        win.reload()
    }

    abstract fun openLandscape(abstractId: String)

    abstract fun createListAdapter(items: ArrayList<*>): ListDialog

    abstract fun createExportTask(path: String, mode: Int, callback: (() -> Any?)?): ExportScreenshotFileTask

    abstract fun exportScreenshot(path: String, done: () -> Unit)

    abstract fun sendRequest(url: String?, params: Map<String, String>?, callback: ((LandscapeOrganizerResult) -> Unit)?)

    /**
     * Opens the landscape organizer (the HUD's landscape button): what MainWizardHost's sendRequest
     * does with no address, arguments or callback.
     */
    fun hideMenu() = sendRequest(null, null, null)

    abstract fun showSplash()

    abstract fun openUrl(uri: String)

    abstract fun showLoading()

    /**
     * Offers the rating prompt to a long-time user of a store build (InstanceGuide): what
     * MainWizardHost's showLoading does.
     */
    fun showInstanceOffer() = showLoading()

    abstract fun hideLoading()

    /**
     * Opens the dialog that sends the user's weather report: what MainWizardHost's hideLoading
     * does.
     */
    fun reportWeather() = hideLoading()

    abstract fun refreshList()

    abstract fun onStart()

    /**
     * Brings the native side up to date once the window's stage has drawn: what MainWizardHost's
     * onStart does (asks where to keep landscapes when that was never set).
     */
    fun refresh() = onStart()

    abstract fun hideProgress()

    abstract fun setClipLength(id: String, clipLength: ClipLength)

    abstract fun onResume()

    /**
     * Offers the sale to a free user (SaleGuide): the sale dialog, or the purchase flow for a
     * subscription user, as MainWizardHost's onResume does.
     */
    fun showSaleOffer() = onResume()

    abstract fun onPause()

    abstract fun onDestroy()

    /**
     * Opens the radar screen: what MainWizardHost's onDestroy does.
     */
    fun showRadar() = onDestroy()

    abstract fun closeScreen()

    abstract fun onCreate()

    /**
     * Opens the TV screen's root menu (the TV settings button): what MainWizardHost's onCreate does.
     */
    fun openSettings() = onCreate()

    abstract fun showMessage(caption: String, text: String)

    /**
     * Opens the weather alert [alertId] of the location: what MainWizardHost's showMessage does.
     */
    fun showAlert(locationId: String, alertId: String) = showMessage(locationId, alertId)

    /**
     * Opens the list of the location's weather alerts, in the main screen's fragment.
     */
    fun showAlerts(locationId: String) {
        val fragment = (win as? AndroidWindow)?.fragment as? MainFragment ?: return
        fragment.openWeatherAlertList(locationId)
    }

    abstract fun openSharePanel(source: PhotoSource, format: PhotoInfo.Type, callback: (PhotoInfo?) -> Unit)

    abstract fun showToast(title: String, message: String)

    abstract fun finishScreen()

    abstract fun isLoading(): Boolean

    abstract fun bindGeoDialog(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (String?) -> Unit)

    abstract fun isAvailable(productId: String?, description: String?, featureId: Int): TrialFeature

    abstract fun setOrientation(value: Int)

    /**
     * Opens the overflow menu on side [mode] (1 left, 2 right): what MainWizardHost's
     * setOrientation does.
     */
    fun openMenu(mode: Int) = setOrientation(mode)

    abstract fun showDialog(
        landscapeId: String,
        photo: PhotoInfo,
        landscapePhoto: PhotoInfo?,
        callback: (DialogResult, PhotoInfo?) -> Unit
    )

    abstract fun onBackPressed()

    abstract fun isFileAvailable(folder: String, id: String, ext: String): Boolean

    abstract fun handleResetToDefaults(): Boolean

    /**
     * Requested clip length passed to setClipLength for a given id.
     */
    enum class ClipLength {
        SHORT,
        LONG
    }

    enum class DialogResult {
        DONE,
        BACK
    }

    /**
     * Where a picked photo comes from; gallery and camera are singletons, while external sources
     * carry their own uri.
     */
    sealed class PhotoSource {
        data object GallerySource : PhotoSource() {
            override fun toString(): String = "GALLERY"
        }

        data object CameraSource : PhotoSource() {
            override fun toString(): String = "CAMERA"
        }

        /**
         * Equality and hashing use only the uri, so two instances naming the same uri count as one
         * source in sets and maps.
         */
        class ExternalSource(val uri: String) : PhotoSource() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ExternalSource) return false
                return this.uri == other.uri
            }

            override fun hashCode(): Int {
                return this.uri.hashCode()
            }

            /**
             * The uri appears in full in the text form, so logging this value also logs the uri.
             */
            override fun toString(): String = "External(uri=" + this.uri + ")"
        }
    }
}
