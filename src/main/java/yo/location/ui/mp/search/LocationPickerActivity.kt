/*
 * Hosts a LocationSearchFragment in picker mode and returns the user's choice to the caller. It
 * wires the fragment's view-model request events to speech recognition under request code 13. It
 * also wires location selections to a result intent. Speech results go through
 * ActivityResultController and back into the fragment as code 13. Selecting a location saves it as
 * recent when it qualifies, sets "#home" or the label as "locationId", and finishes without
 * animation.
 */
package yo.location.ui.mp.search

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.activity.ActivityResultController
import app.activity.FragmentHostActivity
import app.resources.LayoutIds
import app.resources.ViewIds
import app.util.SpeechIntents
import navigation.ActivityResultEvent
import locationmenu.MenuSettings
import yo.lib.mp.model.YoModel

class LocationPickerActivity: FragmentHostActivity(YoModel.buildAsyncAccess(), ViewIds.pickerContainer) {
    /**
     * Created in onInitHost, which must run before any request or activity result uses it.
     */
    private lateinit var activityResultController: ActivityResultController


    private fun handleRequest(it : ActivityResultEvent) {
        startActivityForRequest(it)
    }

    private fun onLocationSelected(e: MenuSettings) {
        saveRecentLocation(e.label, e.enabled)
        val intent = Intent()
        // An enabled selection maps to "#home", otherwise the label is used.
        intent.putExtra("locationId", if (e.enabled) "#home" else e.label)
        setResult(RESULT_OK, intent)
        // An empty or null label replaces the OK result with RESULT_CANCELED and no data, even for
        // "#home".
        if (TextUtils.isEmpty(e.label)) {
            setResult(RESULT_CANCELED)
        }
        finish()
        // Zero animations make the picker close without a transition.
        overridePendingTransition(0, 0)
    }

    private fun startActivityForRequest(request: ActivityResultEvent) {
        // Only request code 13 starts anything; other codes are ignored.
        if (request.requestCode == 13) {
            val intent = SpeechIntents.createRecognizeIntent()
            activityResultController.resultEvent.connectFunction<ActivityResultController.Result> { deliverActivityResult(it) }
            activityResultController.startFromActivity(this, intent)
        }
    }


    private fun deliverActivityResult(it: ActivityResultController.Result) {
        val fragment =
            getCurrentFragment() as LocationSearchFragment?
        if (fragment != null) {
            // The result is forwarded as code 13 and dropped if no current fragment exists.
            fragment.onActivityResult(13, it.resultCode,
                it.data)
        }
    }

    private fun saveRecentLocation(label: String?, isEnabled: Boolean) {
        // Skips empty labels, the home choice, and labels already in recents; otherwise it adds
        // the label and pulses the worker.
        if (label == null || label.length == 0) {
            return
        }
        if (isEnabled) {
            // the home location is not kept as recent
            return
        }
        val manager = YoModel.locationManager
        if (manager.containsRecent(label)) {
            return
        }
        manager.addLocation(label)
        manager.pulseWorker()
    }

    override fun onBackFallback() {
        // The fragment handles back first, and the default back runs only if it does not consume
        // it; the no-animation override applies either way.
        val fragment = getCurrentFragment() as LocationSearchFragment?
        if (fragment == null || !fragment.consumesBackPress()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
        overridePendingTransition(0, 0)
    }

    override fun onInitHost(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.locationPicker)
        activityResultController = ActivityResultController()

    }

    override fun createFragment(savedInstanceState: Bundle?): LocationSearchFragment {
        // Both events are connected before the fragment is returned, so nothing it fires later is
        // missed.
        val fragment = LocationSearchFragment.newPickerInstance()
        fragment.viewModel.requestEvent.connectFunction<ActivityResultEvent> { handleRequest(it) }
        fragment.viewModel.locationSelectEvent.connectFunction<MenuSettings> { onLocationSelected(it) }
        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The controller claims results it started, and a claimed result skips the default
        // handling.
        if (activityResultController.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }



    companion object {
    }
}
