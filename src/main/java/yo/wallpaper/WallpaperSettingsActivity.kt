/*
 * Hosts the wallpaper settings screen: the inner fragment fills its preference rows from
 * WallpaperOptions and writes the rows back into the options on pause, then saves them. Tapping
 * the landscape row opens a landscape picker for a result, which comes back to the activity. The
 * activity binds the chosen landscape to the selected location, or first imports a "content:"
 * landscape behind a progress dialog and binds what the import returns. After either path the
 * fragment's updateValues rereads everything, and a remote landscape without a manifest starts a
 * manifest load that calls updateValues again when it succeeds.
 */
package yo.wallpaper

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import app.activity.FragmentHostActivity
import app.host.Host
import app.locale.LocaleManager
import app.platform.DeviceProfile
import app.platform.IntentFactory
import app.settings2.WallpaperOptions
import app.analytics.Logger
import app.system.SystemContext
import app.model.StoreConfig
import valrira.ValriRaTask
import rs.core.print
import rs.core.event.ObjectEventListener
import rs.core.file.FileUtil
import rs.core.task.Task2
import rs.core.task.TaskEvent
import settings.BasePreferenceFragment
import yo.app.R
import yo.host.ui.options.AboutActivity
import yo.host.ui.options.SoundPreference
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

class WallpaperSettingsActivity : FragmentHostActivity(Host.hostTag, android.R.id.content){

    companion object {
        /**
         * Request code used by the fragment's openLandscapeOrganizer and matched in
         * onActivityResult.
         */
        private const val ACTION_ORGANIZE_LANDSCAPES = 1
    }

    /**
     * Set only while a content import runs; onDestroy detaches the listener and clears this so a
     * late finish event does nothing.
     */
    private var importTask: ValriRaTask? = null
    /**
     * One listener instance, so the object added to the task's signal is the same one later
     * removed.
     */
    private val landscapeLoadListener = LandscapeLoadListener()
    private var progressDialog: ProgressDialog? = null
    /**
     * Binding extra from the last picker result, kept in a field because the binding may be
     * written later, after an import finishes.
     */
    private var geoLandscapeBinding: String? = null

    private fun dismissProgress() {
        // Clearing the field lets showProgress create a new dialog next time.
        progressDialog?.cancel()
        progressDialog = null
    }

    override fun onDestroy() {
        // The listener is detached before the task reference is dropped; the listener returns at
        // once when importTask is null.
        importTask?.onFinishSignal?.remove(landscapeLoadListener)
        importTask = null
        dismissProgress()
        super.onDestroy()
    }

    override fun onInitHost(savedInstanceState: Bundle?) {
        // Hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        title = LocaleManager.getString("Wallpaper")
    }

    override fun createFragment(savedInstanceState: Bundle?): SettingsFragment {
        return SettingsFragment()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Results arriving before the host is ready are dropped.
        if (!isReady) return

        if (requestCode == ACTION_ORGANIZE_LANDSCAPES) {
            onLandscapeOrganizerFinish(resultCode, intent)
        }
    }

    private fun onLandscapeOrganizerFinish(resultCode: Int, data: Intent?) {
        if (data == null) {
            Logger.warning("onLandscapeOrganizerFinish(), intent is null, skipped")
            return
        }

        if (resultCode != RESULT_OK) {
            return
        }

        // A null id keeps the previous binding value and selectLandscape(null) then only refreshes
        // the fragment.
        val landscapeId = data.getStringExtra("selectedLandscapeId")
        if (landscapeId != null) {
            geoLandscapeBinding = data.getStringExtra("extra_geo_landscape_binding")
        }
        selectLandscape(landscapeId)
    }

    private fun selectLandscape(landscapeId: String?) {
        val resolvedId = YoModel.landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        // Only a resolved id that is a valid path and starts with "content:" goes through an
        // import; every other id, null included, is bound directly below.
        if (resolvedId != null && FileUtil.isValidPath(resolvedId) && resolvedId.startsWith("content:")) {
            val task = ValriRaTask(resolvedId)
            task.onFinishSignal.add(landscapeLoadListener)
            importTask = task
            showProgress()
            // The listener is added and the dialog shown before start, so a quick finish still
            // finds importTask set and a dialog to dismiss.
            task.start()
            return
        }

        // The id from the picker is written as given, not the resolved one.
        writeGeoBinding(landscapeId)
        (checkNotNull(getCurrentFragment()) as SettingsFragment).updateValues()
    }

    private fun writeGeoBinding(landscapeId: String?) {
        // Binding is keyed by the currently selected location id.
        val locationId = Host.shared.model.locationManager.selectedLocationId
        if (landscapeId != null) {
            GeoLandscapeBinding.write(locationId, landscapeId, this.geoLandscapeBinding)
        }
    }

    private fun showProgress() {
        // Guards against stacking a second dialog over an import that is still running.
        if (this.progressDialog != null) return /// already showing

        val dialog = ProgressDialog(this)
        dialog.setMessage(LocaleManager.getString("Please wait..."))
        // Not cancelable, so the dialog stays until dismissProgress runs when the import finishes
        // or the activity is destroyed.
        dialog.setCancelable(false)
        dialog.isIndeterminate = true
        dialog.show()
        progressDialog = dialog
    }

    private inner class LandscapeLoadListener: ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // The listener is removed on the first event, so each import reports at most once; a
            // missing result path only closes the progress dialog.
            val task = importTask ?: return
            task.onFinishSignal.remove(this)
            val geoLandscapeId = task.result
            // Dialog and preference updates are posted to the main handler, so they run on the
            // main thread whichever thread fires the event.
            SystemContext.initializer.getInstance().getMainHandler().post {
                dismissProgress()
                if (geoLandscapeId == null) return@post
                // Binds the import's result id, not the original "content:" id, with the binding
                // extra saved from the picker.
                writeGeoBinding(geoLandscapeId)
                (getCurrentFragment() as? SettingsFragment)?.updateValues()
            }
        }
    }

    class SettingsFragment : BasePreferenceFragment() {
        /**
         * inApp comes from the activity intent's "inApp" extra and decides which rows are removed;
         * landscapeTask is non-null only while a manifest load runs; viewReady becomes true on the
         * first updateValues.
         */
        private var landscapeRef: LandscapeRef? = null
        private var inApp = false
        private var landscapeTask: Task2? = null
        private var viewReady = false
        private val listener = ManifestLoadListener()

        private inner class ManifestLoadListener: ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // Assumes the task field is still set; onDestroyView cancels the task but leaves
                // the field and listener in place.
                val task = checkNotNull(landscapeTask)
                task.onFinishSignal.remove(this)
                landscapeTask = null
                // On failure the landscape summary stays empty; on success updateValues runs again
                // and can now read the loaded manifest.
                if (!task.isSuccess) {
                    return
                }
                updateValues()
            }
        }

        override fun onCreateSettings(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.wallpaper_settings)
            inApp = requireActivity().intent.getBooleanExtra("inApp", false)
            // Titles and row removal wait for the model to finish loading.
            Host.loadModelAsync { setupPreferences() }
        }

        private fun setupPreferences() {
            val screen = findPreference<Preference>("root") as PreferenceScreen
            var p: Preference = checkNotNull(findPreference("set_as_wallpaper"))
            p.title = LocaleManager.getString("Set As Wallpaper")
            // The "set as wallpaper" row appears only in the in-app flow, while vote and about are
            // removed there.
            if (!inApp) screen.removePreference(p)
            p = checkNotNull(findPreference("vote"))
            p.title = LocaleManager.getString("Vote!")
            p.summary = LocaleManager.getString("Vote for YoWindow, thank you") + " :)"
            // Vote, about, landscape and animations rows route taps to onPreferenceClick; the
            // set-as-wallpaper listener is attached in onResume.
            p.onPreferenceClickListener = this
            if (inApp || StoreConfig.isRatingUnavailable()){
                screen.removePreference(p)
            }
            p = checkNotNull(findPreference("about"))
            p.title = LocaleManager.getString("About")
            p.onPreferenceClickListener = this
            if (inApp){
                screen.removePreference(p)
            }

            p = checkNotNull(findPreference("landscape"))
            p.title = LocaleManager.getString("Landscape")
            p.onPreferenceClickListener = this
            p = checkNotNull(findPreference("enable_animations"))
            p.title = LocaleManager.getString("Enable animations")
            p.summary = LocaleManager.getString("No animation - almost no battery power consumed.")
            p.onPreferenceClickListener = this
            p = checkNotNull(findPreference("parallax_effect"))
            p.title = LocaleManager.getString("Parallax effect")
            p.summary = LocaleManager.getString("An illusion of 3D space when you tilt the device")
            p = checkNotNull(findPreference("darkGlass"))
            p.title = LocaleManager.getString("Dark glass")
            p.summary = LocaleManager.getString("App icons are easy to see")
            p = checkNotNull(findPreference("darkStatusBarBackground"))
            p.title = LocaleManager.getString("Dark background under Status Bar")
            p = checkNotNull(findPreference("centered"))
            p.title = LocaleManager.getString("Centered")
            p = checkNotNull(findPreference("fix_position"))
            p.title = LocaleManager.getString("Fix position")
            p = checkNotNull(findPreference("full_screen"))
            p.title = LocaleManager.getString("Full Screen")
            // Full screen is dropped when the device profile reports a dpi of -1, which is why the
            // full_screen lookups elsewhere are nullable.
            if (DeviceProfile.dpi == -1){
                screen.removePreference(p)
            }
            findPreference<Preference>("sound_category")?.title = LocaleManager.getString("Sound")

            p = checkNotNull(findPreference("show_weather"))
            p.title = LocaleManager.getString("Show weather")
        }

        private fun refresh() {
            updateValues()
        }

        override fun onStart() {
            rs.core.print("WallpaperSettingsActivity.onStart()")
            super.onStart()
            // Values are reread on every start, for example when returning from the landscape
            // picker.
            Host.loadModelAsync { refresh() }
        }

        fun updateValues() {
            viewReady = true
            val animations = findPreference<Preference>("enable_animations") as SwitchPreferenceCompat
            animations.isChecked = WallpaperOptions.dynamic
            val landscape = findPreference<Preference>("landscape")
            Host.shared.model.locationManager.resolveLocationId("#home")
            // The landscape shown is always the one resolved for "#home", not the selected
            // location used when binding.
            val geoLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            val info = LandscapeInfoCollection.getOrNull(geoLandscapeId)

            landscapeRef = LandscapeRef(geoLandscapeId, false)

            // Summary stays empty unless a manifest with a name is available.
            var landscapeName: String = ""
            if (info != null && info.hasManifest) {
                val manifest = info.manifest
                val value = manifest.name
                if (value != null) {
                    landscapeName = LocaleManager.getString(value)
                }
            } else if (geoLandscapeId.startsWith("http") || geoLandscapeId.startsWith("https")) {
                // a manifest load is already running, it refreshes the values when finished
                if (landscapeTask != null) return
                // For an http id with no manifest, a load starts and its listener calls
                // updateValues on success.
                val task = LandscapeManifestLoadTask(geoLandscapeId)
                task.onFinishSignal.add(listener)
                landscapeTask = task
                task.start()
            }
            checkNotNull(landscape).summary = landscapeName

            var p: SwitchPreferenceCompat = checkNotNull(findPreference("parallax_effect"))
            p.isChecked = WallpaperOptions.parallax.isEnabled

            p = checkNotNull(findPreference("darkGlass"))
            p.isChecked = WallpaperOptions.darkGlass

            p = checkNotNull(findPreference("darkStatusBarBackground"))
            p.isChecked = WallpaperOptions.darkStatusBarBackground

            p = checkNotNull(findPreference("centered"))
            p.isChecked = WallpaperOptions.centered

            p = checkNotNull(findPreference("fix_position"))
            p.isChecked = WallpaperOptions.lock

            val fullScreen = findPreference<SwitchPreferenceCompat>("full_screen")
            // The switch shows the inverse of shift: shift enabled means full screen off.
            fullScreen?.isChecked = !WallpaperOptions.shift.isEnabled

            val sound = checkNotNull(findPreference<SoundPreference>("sound"))
            // Volume is stored as a fraction; 0.357 becomes 35.7 and toInt truncates it to 35.
            sound.setSavedProgress((WallpaperOptions.sound.volume * 100).toInt())

            p = checkNotNull(findPreference("show_weather"))
            p.isChecked = WallpaperOptions.inspector.isVisible
        }

        override fun onPreferenceClick(preference: Preference): Boolean {
            // Returns true only for the set-as-wallpaper row; the other taps are handled here but
            // still report false.
            var isFrameworkSystemHandled = false
            val key = preference.key
            if ("vote".equals(key, ignoreCase = true)) {
                val url = StoreUtil.getProductRatePageUrl()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                // If no app opens the rate page URL, the same intent is retried with a fixed web
                // address; if that also fails, the first exception is recorded.
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
                    try {
                        startActivity(intent)
                    } catch (secondEx: ActivityNotFoundException) {
                        Logger.recordException(ex)
                    }
                }
            } else if ("about".equals(key, ignoreCase = true)) {
                val about = Intent(getActivity(), AboutActivity::class.java)
                // CLEAR_TOP reuses an about screen already in the task instead of stacking
                // another.
                about.setFlags(about.getFlags() or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(about)
            } else if ("landscape".equals(key, ignoreCase = true)) {
                openLandscapeOrganizer()
            }

            if ("set_as_wallpaper".equals(key, ignoreCase = true)) {
                // Result code 7 tells the caller to apply the wallpaper, and finishing returns
                // control there.
                requireActivity().setResult(7)
                requireActivity().finish()
                isFrameworkSystemHandled = true
            }
            return isFrameworkSystemHandled
        }

        private fun openLandscapeOrganizer() {
            // Throws if "#home" does not resolve to a location.
            val homeLocationId = checkNotNull(Host.shared.model.locationManager.resolveLocationId("#home"))
            val intent = IntentFactory.pickLandscapeIntent(homeLocationId)
            // Restricts the pick intent to this app; it is started from the activity so the result
            // reaches the activity's onActivityResult, not this fragment.
            intent.setPackage(requireActivity().getPackageName())
            intent.putExtra("openEnabled", true)
            requireActivity().startActivityForResult(intent, ACTION_ORGANIZE_LANDSCAPES)
        }

        private class LandscapeRef(private val landscapeId: String?, private val useCache: Boolean) {
        }

        override fun onDestroyView() {
            // Stops a running manifest load when the view goes away.
            landscapeTask?.cancel()
            super.onDestroyView()
        }

        override fun onPause() {
            // Skipped until updateValues has filled the switches, so rows not yet loaded never
            // overwrite saved options.
            if (viewReady) {
                applySettings()
            }
            super.onPause()
        }

        override fun onResume() {
            super.onResume()
            findPreference<Preference>("set_as_wallpaper")?.onPreferenceClickListener = this
        }

        /**
         * Mirrors updateValues, copying each row back into WallpaperOptions; the full_screen row
         * is skipped when it was removed.
         */
        private fun applySettings() {
            val options = WallpaperOptions

            var p: SwitchPreferenceCompat = checkNotNull(findPreference("enable_animations"))
            options.dynamic = p.isChecked

            p = checkNotNull(findPreference("parallax_effect"))
            options.parallax.isEnabled = p.isChecked

            p = checkNotNull(findPreference("darkGlass"))
            options.darkGlass = p.isChecked

            p = checkNotNull(findPreference("darkStatusBarBackground"))
            options.darkStatusBarBackground = p.isChecked

            p = checkNotNull(findPreference("centered"))
            options.centered = p.isChecked

            p = checkNotNull(findPreference("fix_position"))
            options.lock = p.isChecked

            val fullScreen = findPreference<SwitchPreferenceCompat>("full_screen")
            if (fullScreen != null) options.shift.isEnabled = !fullScreen.isChecked

            p = checkNotNull(findPreference("show_weather"))
            options.inspector.isVisible = p.isChecked

            val sound = checkNotNull(findPreference<SoundPreference>("sound"))
            // Progress is mapped back to a fraction, e.g. 35 becomes 0.35.
            options.sound.volume = sound.getProgress() / 100f
            sound.stopPreview()

            // Persists the changed options once, after all fields are set.
            yo.lib.mp.model.YoModel.options.save()
        }
    }
}
