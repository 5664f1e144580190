/*
 * Maps the ScreenPresenter callbacks onto an Android window by casting its current fragment to
 * MainFragment or TvFragment and handing work to that fragment's controllers, or by opening
 * dialogs on the fragment's context. Photos from the gallery or camera come back through the
 * fragment's activityResultController under request codes 24 and 26. Gallery results and external
 * URIs then go through loadPhotoForWizard, whose CompositeTask first loads the bytes and then adds
 * a PreparePhotoTask to the same group. The prepare step stores its result in an AtomicReference,
 * and the group's finish handler passes that value to the caller. Each cast to a fragment type
 * throws ClassCastException when the window holds a different fragment.
 */
package yo.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import base.AndroidWindow
import calvedor.AndroidCalveDorViewModel
import calvedor.CalveDorFragment

import com.squareup.picasso.Picasso

import app.activity.ActivityResultController
import app.activity.ListChoiceDialogBuilder

import app.model.StoreConfig
import app.model.StoreType

import app.window.ScreenPresenter
import app.window.ExportScreenshotFileTask
import app.location2.LocationCache

import app.debug.DebugMenuController
import app.debug.MainFragment
import app.debug.ShareScreenshotTask

import rs.core.log
import rs.core.print
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

import rs.lib.mp.ui.AlertDialogController
import rs.lib.mp.ui.ListDialog
import rs.lib.mp.ui.ListDialogController
import rs.lib.mp.ui.MessageDialog

import app.store.StoreLauncher
import dialogs.NewFeatureDialog
import dialogs.PaidFeatureDialog
import app.util.MapBundles
import app.device.info.DeviceUtils.canHandleIntent
import debug.DebugFlags
import device.DeviceInfo
import util.ArrayUtil
import xb.StorageAccessHolder
import pelbevik.IconResources
import app.locale.LocaleManager

import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.tv.TvFragment

import photo.PhotoInfo
import app.media.input.ByteArrayStreamSource
import app.media.input.ShareIntents
import app.valdero.PreparePhotoTask
import app.storage2.CameraIntents
import app.storage2.CameraPhotoUri
import app.daydream.DaydreamView
import promo.PromoBase
import promo.TrialFeature

import java.util.concurrent.atomic.AtomicReference

/**
 * Connects the shared screen logic with the Android window and its fragments.
 */
class MainWizardHost(window: AndroidWindow) : ScreenPresenter(window) {
    /**
     * Every fragment lookup goes through w.fragment, so the host holds no fragment of its own and
     * always acts on whatever fragment the window has at that moment.
     */
    private val w = window

    /**
     * Shows the save-landscape dialog only when all three hold: the result reports a modified
     * landscape, SAF is available, and landscapeStorage is not initialized. Both nested returns
     * end the method, so any other combination does nothing.
     */
    private fun checkLandscapeStorage(result: LandscapeOrganizerResult) {
        if (result.isLandscapeModified) {
            if (StorageAccessHolder.isSafAvailable()) {
                if (!YoStorage.landscapeStorage.isInitialized()) {
                    w.showSaveLandscapeDialog()
                }
                return
            }
        }
    }

    /**
     * Returns the fragment without checking its type, so each caller casts it to the type it
     * needs.
     */
    private fun getMainFragment(): Fragment {
        return w.fragment
    }

    /**
     * Uses a hard cast, so a TvFragment or any other fragment type throws instead of returning
     * null.
     */
    private fun requireMainFragment(): MainFragment {
        return getMainFragment() as MainFragment
    }

    /**
     * Loads the photo bytes behind [selectedPhotoUri], prepares them for inference
     * and passes the result (or null) to [callback].
     */
    internal fun loadPhotoForWizard(selectedPhotoUri: Uri, callback: (PhotoInfo?) -> Unit) {
        // The prepare step writes this reference and the group's finish handler reads it, so it is
        // the only link between them. It stays null when loading or preparing yields no data.
        val photo = AtomicReference<PhotoInfo?>()
        val group = CompositeTask()
        val loadTask = UrlBytesLoadTask(selectedPhotoUri)
        // The prepare task is added to the group from inside this handler, because it cannot start
        // until the loaded bytes exist. The local copies only rebind the same objects.
        loadTask.onFinishSignal.add {
            val task = loadTask
            val tasks = group
            val photoRef = photo
            startPhotoInference(task, tasks, photoRef, it as TaskEvent)
        }
        group.add(loadTask)
        // Runs when the whole group finishes and passes on whatever the reference holds, so the
        // callback gets null when the bytes were missing or preparation produced no JPEG.
        group.onFinishSignal.add {
            deliverPreparedPhoto(callback, photo, it as TaskEvent)
        }
        group.start()
    }

    private fun startPhotoInference(
        loadTask: UrlBytesLoadTask,
        tasks: CompositeTask,
        photoRef: AtomicReference<PhotoInfo?>,
        it: TaskEvent,
    ) {
        // With no bytes, no prepare task is added and the reference stays null, so the group's
        // finish handler passes null to the caller.
        if (loadTask.bytes == null) {
            return
        }
        print("AuthorLandscape.Wizard", "picked photo bytes loaded")
        // checkNotNull re-reads the property as non-null after the check above, because Kotlin
        // cannot smart-cast a property of another object.
        val photoBytes = checkNotNull(loadTask.bytes)
        val photoStream = ByteArrayStreamSource(photoBytes)
        // The companion constant 1920 is passed as maxSize for the prepared photo.
        val preparePhotoTask = PreparePhotoTask(photoStream, maxSize = PREPARED_PHOTO_MAX_CUT_SIDE)
        val prepareTask = preparePhotoTask
        val task = prepareTask
        prepareTask.onFinishSignal.add {
            val photo = photoRef
            val prepareTask = task
            preparePhotoForInference(photo, prepareTask, it as TaskEvent)
        }
        // Adding the task to the same group ties it to the finish handler registered in
        // loadPhotoForWizard, rather than giving it a handler of its own.
        tasks.add(prepareTask)
    }

    private fun preparePhotoForInference(
        photoRef: AtomicReference<PhotoInfo?>,
        prepareTask: PreparePhotoTask,
        it: TaskEvent,
    ) {
        print("AuthorLandscape.Wizard", "prepared photo for inference")
        val prepared = prepareTask.jpegData
        // A null jpegData stores null rather than a PhotoInfo, so the caller can tell that
        // preparation failed.
        photoRef.set(if (prepared != null) PhotoInfo(prepared) else null)
    }

    private fun deliverPreparedPhoto(
        callback: (PhotoInfo?) -> Unit,
        photoRef: AtomicReference<PhotoInfo?>,
        it: TaskEvent,
    ) {
        // Reads whatever the prepare step stored, or the initial null if that step never ran.
        callback(photoRef.get())
    }

    /**
     * Negative-button handler for the dialog in openUrl. It does nothing because AlertDialog
     * closes itself after any button click.
     */
    private fun ignoreClick(dialog: DialogInterface, which: Int) {
    }

    /**
     * Positive-button handler for the confirmation in openUrl. It fixes home to locationId and
     * turns geolocation off before calling pulseWorker. The dialog arguments are ignored.
     */
    private fun setHomeLocation(locationId: String, dialog: DialogInterface, which: Int) {
        val locationManager = YoModel.locationManager
        locationManager.setFixedHomeId(locationId)
        locationManager.setGeoLocationOn(false)
        locationManager.pulseWorker()
    }

    /**
     * Runs from the show listener because AlertDialog creates its buttons only while showing.
     * Making the button focusable in touch mode lets requestFocus place focus on the positive
     * button.
     */
    private fun focusPositiveButton(dialog: AlertDialog, dialogInterface: DialogInterface) {
        val button: View = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        button.requestFocus()
    }

    /**
     * remindLater is the state of the dialog's checkbox. When it is checked, the "sale" offer is
     * rescheduled with 2; otherwise the launch count of -1 set in showSaleDialog stays as it is.
     */
    private fun onSaleDialogClosed(remindLater: Boolean) {
        if (remindLater) {
            GeneralOptions.scheduleOffer("sale", 2)
        }
    }

    /**
     * Needs the fragment to be an attached MainFragment, because requireActivity throws otherwise.
     */
    private fun openPurchase() {
        val activity = requireMainFragment().requireActivity()
        StoreLauncher.openUnlimitedStore(activity)
    }

    /**
     * Dismiss listener of the geo binding dialog. It reports the view model's selectedId, and the
     * nullable cast passes null through when nothing is selected.
     */
    private fun notifySelectedLandscape(
        onFinish: (String?) -> Unit,
        model: GeoLandscapeBindingDialogViewModel,
        dialogInterface: DialogInterface,
    ) {
        onFinish(model.selectedId.value as String?)
    }

    /**
     * Calls the caller's callback first and only then runs the storage check, so any
     * save-landscape dialog appears after the caller has handled the result.
     */
    private fun handleOrganizerResult(
        callback: ((LandscapeOrganizerResult) -> Unit)?,
        result: LandscapeOrganizerResult,
    ) {
        if (callback != null) {
            callback(result)
        }
        checkLandscapeStorage(result)
    }

    /**
     * Sets the "sale" launch count to -1 before building any UI, so the count changes even if
     * inflating or showing the dialog fails later.
     */
    private fun showSaleDialog() {
        GeneralOptions.setOfferLaunchCount("sale", -1L)
        val view = LayoutInflater.from(getMainFragment().activity).inflate(R.layout.sale_dialog_layout, null)
        val discountPercent = YoModel.licenseManager.discountPercent
        view.findViewById<TextView>(R.id.name).text = "YoWindow - " + LocaleManager.getString("Full Version")
        val saleView = view.findViewById<TextView>(R.id.sale)
        saleView.text = LocaleManager.formatString("Sale! {0}% off", "" + discountPercent)
        val summaryView = view.findViewById<TextView>(R.id.summary)
        val defaultSummary = """
            ${LocaleManager.getString("No ads, no limitations, all landscapes available")}
            - ${LocaleManager.getString("Forecast in notification area")}
            """.trimIndent()
        // If the current locale has its own entry for "Forecast in notification area", a
        // three-item list is shown; otherwise the summary falls back to the two-line default text.
        summaryView.text = if (LocaleManager.lookupCurrent("Forecast in notification area") != null) {
            """
                - ${LocaleManager.getString("No advertising")}
                - ${LocaleManager.getString("All landscapes available")}
                - ${LocaleManager.getString("Forecast in notification area")}
                """.trimIndent()
        } else {
            defaultSummary
        }
        // The checkbox starts out checked, so closing the dialog without touching it schedules a
        // reminder through onSaleDialogClosed.
        val checkBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.visibility = View.VISIBLE
        checkBox.isChecked = true
        checkBox.text = LocaleManager.getString("Remind Me Later")
        // The dialog is created before the click listeners are set, so both listeners can dismiss
        // this same instance.
        val builder = AppCompatAlertDialog.Builder(getHostContext())
        builder.setView(view).setCancelable(true)
        val dialog: Dialog = builder.create()
        val button = view.findViewById<Button>(R.id.add_button)
        button.text = LocaleManager.getString("Get Full Version")
        // Dismissing the dialog here also fires the dismiss listener set below, so a purchase
        // click still runs onSaleDialogClosed and onAfterNativePopupClosed2.
        button.setOnClickListener {
            openPurchase()
            dialog.dismiss()
        }
        val imageView = view.findViewById<ImageView>(R.id.image)
        imageView.setOnClickListener {
            openPurchase()
            dialog.dismiss()
        }
        // Builds the image path from the discount and the language. For example, a discount of 30
        // with language "de" gives ".../img/forever/sale30/de.png". "uk" is mapped to "ru", and
        // any code not in the list falls back to "en".
        val baseUrl = "http://" + StoreConfig.getServerHost() + "/img/forever/sale"
        val saleUrl = baseUrl + discountPercent
        var lang = LocaleManager.toLanguageCode(LocaleManager.getLocaleName())
        if ("uk" == lang) {
            lang = "ru"
        }
        // Languages that have a localized sale picture
        val supportedLangs = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",").toTypedArray()
        val imageUrl = saleUrl + "/" + (if (!ArrayUtil.contains(supportedLangs, lang)) "en" else lang) + ".png"
        // Picasso loads the image asynchronously, fit() scales it to the ImageView's size, and the
        // placeholder shows until the image arrives.
        Picasso.get().load(imageUrl).fit().placeholder(IconResources.placeholder).into(imageView)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener {
            onSaleDialogClosed(checkBox.isChecked)
        }
        val mainFragment = getMainFragment() as MainFragment
        // Pairs onAfterNativePopupClosed2 with the onBeforeNativeWindowOpen2 call made before
        // show. Every way of closing the dialog ends in dismiss, so the fragment is always
        // notified.
        dialog.setOnDismissListener {
            onSaleDialogClosed(checkBox.isChecked)
            mainFragment.onAfterNativePopupClosed2()
        }
        // The fragment is told about the popup before the dialog appears.
        mainFragment.onBeforeNativeWindowOpen2()
        dialog.show()
    }

    /**
     * Runs when the cutout fragment's attachSignal fires. The view model is scoped to that
     * fragment and receives the photos and the callback. Its onFinish pops the child back stack,
     * which undoes the transaction added in showDialog.
     */
    private fun attachCutoutFragment(
        cutoutFragment: CalveDorFragment,
        landscapeId: String,
        photo: PhotoInfo,
        landscapePhoto: PhotoInfo?,
        callback: (DialogResult, PhotoInfo?) -> Unit,
    ) {
        log("cutoutFragment.onAttached()")
        val viewModel = ViewModelProvider(cutoutFragment).get(AndroidCalveDorViewModel::class.java)
        viewModel.beforeOpenView(landscapeId, photo, landscapePhoto, callback)
        viewModel.onFinish = {
            getMainFragment().getChildFragmentManager().popBackStack()
        }
    }

    /**
     * The listener is registered under request code 24 before startForResult, so the result can
     * reach it. A missing result intent or data URI, as on cancel, reports null; otherwise the URI
     * goes through loadPhotoForWizard.
     */
    private fun pickImageFromGallery(callback: (PhotoInfo?) -> Unit) {
        val intent = ShareIntents.createPhotoPickerIntent()
        val controller = (getMainFragment() as MainFragment).activityResultController
        // 24 is the request code of the gallery pick
        controller.registerListener(24, object : ObjectEventListener<ActivityResultController.Result> {
            override fun onEvent(value: ActivityResultController.Result) {
                val resultIntent = value.data
                if (resultIntent != null) {
                    val data = resultIntent.data
                    if (data != null) {
                        print("AuthorLandscape.Wizard", "picked photo $data")
                        loadPhotoForWizard(data, callback)
                        return
                    }
                }
                callback(null)
            }
        })
        controller.startForResult(24, getMainFragment(), intent)
    }

    /**
     * Creates the output URI first, because the capture intent needs it. A null URI or no matching
     * capture intent reports null at once, without starting any activity.
     */
    private fun pickImageFromCamera(callback: (PhotoInfo?) -> Unit) {
        val context = getMainFragment().requireContext()
        val uri = CameraPhotoUri.createPhotoUri(context)
        if (uri == null) {
            callback(null)
            return
        }
        val activity = getMainFragment().requireActivity()
        val intent = CameraIntents.createCaptureIntent(activity, uri)
        if (intent == null) {
            callback(null)
            return
        }
        val controller = (getMainFragment() as MainFragment).activityResultController
        // 26 is the request code of the camera capture
        controller.registerListener(26, PhotoPickedListener(uri, this, callback))
        controller.startForResult(26, getMainFragment(), intent)
    }

    /**
     * On a MainFragment the back press toggles testController; on a TvFragment it refreshes the
     * location; on any other fragment it does nothing.
     */
    override fun onBackPressed() {
        if (getMainFragment() is MainFragment) {
            (getMainFragment() as MainFragment).testController.toggle()
        } else if (getMainFragment() is TvFragment) {
            (getMainFragment() as TvFragment).refreshLocation()
        }
    }

    /**
     * Restores user-controlled orientation, undoing the portrait lock set by refreshList.
     */
    override fun hideProgress() {
        getHostActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is detached; getHostContext
     * below behaves the same way.
     */
    fun getHostActivity(): Activity {
        return getMainFragment().requireActivity()
    }

    override fun onPause() {
        w.onPause()
    }

    /**
     * Applies the same SAF and storage check as checkLandscapeStorage, but without needing a
     * modified landscape.
     */
    override fun onStart() {
        if (StorageAccessHolder.isSafAvailable() && !YoStorage.landscapeStorage.isInitialized()) {
            w.showSaveLandscapeDialog()
        }
    }

    override fun onDestroy() {
        requireMainFragment().openRadarActivity()
    }

    fun getHostContext(): Context {
        return getMainFragment().requireContext()
    }

    /**
     * Returns a new AlertDialogController on the fragment's context each time it is called.
     */
    override fun getView(): MessageDialog {
        val context = getMainFragment().requireContext()
        return AlertDialogController(context)
    }

    override fun showMessage(abstractId: String, alertId: String) {
        requireMainFragment().openWeatherAlert(abstractId, alertId)
    }

    override fun exportScreenshot(landscapeId: String, callback: () -> Unit) {
        (getMainFragment() as MainFragment).openSkyEditor(landscapeId, callback)
    }

    override fun openSharePanel(
        source: PhotoSource,
        format: PhotoInfo.Type,
        callback: (PhotoInfo?) -> Unit,
    ) {
        print("AuthorLandscape.Wizard", "pickImageFrom: $source")
        if (source == PhotoSource.GallerySource) {
            pickImageFromGallery(callback)
            return
        }
        if (source == PhotoSource.CameraSource) {
            pickImageFromCamera(callback)
            return
        }
        if (source is PhotoSource.ExternalSource) {
            val selectedPhotoUri = Uri.parse(source.uri)
            loadPhotoForWizard(selectedPhotoUri, callback)
        }
    }

    override fun bindGeoDialog(
        viewModel: GeoLandscapeBindingDialogViewModel,
        onFinish: (String?) -> Unit,
    ) {
        val activity = getHostActivity()
        val result = ListChoiceDialogBuilder(viewModel, activity).createDialog()
        val onFinish1 = onFinish
        val model = viewModel
        result.setOnDismissListener {
            notifySelectedLandscape(onFinish1, model, it)
        }
        result.show()
    }

    /**
     * Returns false for the AMAZON store type. Otherwise it probes the change-live-wallpaper
     * intent for this app's component, then falls back to the chooser intent. The result is true
     * only if setting the wallpaper is allowed and wallpaper is supported. Any exception leaves it
     * false.
     */
    override fun isLoading(): Boolean {
        val isAmazonStore = StoreConfig.storeType == StoreType.AMAZON
        if (isAmazonStore) {
            return false
        }
        val fragment = getMainFragment()
        val wpm = WallpaperManager.getInstance(fragment.activity)
        val component = ComponentName(getHostActivity().packageName, "yo.wallpaper.Wallpaper")
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
        var canHandle = canHandleIntent(getMainFragment().requireActivity(), intent)
        if (!canHandle) {
            val i = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
            canHandle = canHandleIntent(getMainFragment().requireActivity(), i)
        }
        // From API 30 on, the two intent probes are overridden to true, so on API 31 with setting
        // allowed and wallpaper supported the method returns true.
        if (Build.VERSION.SDK_INT >= 30) {
            canHandle = true
        }

        var result = false
        try {
            if (Build.VERSION.SDK_INT >= 24 && !wpm.isSetWallpaperAllowed) {
                canHandle = false
            }
            if (wpm.isWallpaperSupported) {
                result = canHandle
            }
        } catch (e: Exception) {
        }

        return result
    }

    /**
     * Asks for confirmation before making the cached location home, and titles the dialog with
     * that location's name.
     */
    override fun openUrl(locationId: String) {
        val locationInfo = LocationCache.get(locationId)
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(getMainFragment().requireContext())
        val title = LocaleManager.formatString("Are you sure to set {0} as home?", locationInfo.name)
        builder.setMessage(LocaleManager.getString("\"Home\" is opened on app launch"))
        builder.setTitle(title)
        builder.setNegativeButton(LocaleManager.getString("No"), this::ignoreClick)
        builder.setPositiveButton(
            LocaleManager.getString("Yes")
        ) { p1, p2 ->
            setHomeLocation(locationId, p1, p2)
        }
        dialog = builder.create()
        val alertDialog = dialog
        // The listener captures the created dialog so it can focus that dialog's positive button
        // once it is shown.
        dialog.setOnShowListener {
            focusPositiveButton(alertDialog, it)
        }
        dialog.show()
    }

    /**
     * Debug and beta builds delegate to MainFragment.resetToDefaults, and all other builds use the
     * superclass.
     */
    override fun resetToDefaults() {
        when {
            DebugFlags.isDebug -> (getMainFragment() as MainFragment).resetToDefaults()
            DebugFlags.isBeta -> (getMainFragment() as MainFragment).resetToDefaults()
            else -> super.resetToDefaults()
        }
    }

    /**
     * Returns true only when it handled the reset itself, which happens only in debug or beta
     * builds.
     */
    override fun handleResetToDefaults(): Boolean {
        if (!DebugFlags.isDebug && !DebugFlags.isBeta) {
            return false
        }
        (getMainFragment() as MainFragment).resetToDefaults()
        return true
    }

    /**
     * The cutout fragment replaces landscape_edit_fragment in the child fragment manager and is
     * put on the back stack, so popBackStack in attachCutoutFragment can remove it. The attach
     * listener is registered before commit so it catches the attach.
     */
    override fun showDialog(
        landscapeId: String,
        photo: PhotoInfo,
        landscapePhoto: PhotoInfo?,
        callback: (DialogResult, PhotoInfo?) -> Unit,
    ) {
        val root = getMainFragment()
        val transaction = root.getChildFragmentManager().beginTransaction()
        val fragment = CalveDorFragment()
        fragment.attachSignal.listen {
            attachCutoutFragment(
                cutoutFragment = fragment,
                landscapeId = landscapeId,
                photo = photo,
                landscapePhoto = landscapePhoto,
                callback = callback
            )
        }

        transaction.replace(R.id.landscape_edit_fragment, fragment).addToBackStack(null).commit()
    }

    override fun finishScreen() {
        requireMainFragment().openCurrentWeatherSettings()
    }

    /**
     * Wraps the window in a ShareScreenshotTask, so the export runs with the window's context.
     */
    override fun createExportTask(path: String, mode: Int, callback: (() -> Any?)?): ExportScreenshotFileTask {
        return ShareScreenshotTask(w, path, mode, callback)
    }

    override fun sendRequest(
        url: String?,
        params: Map<String, String>?,
        callback: ((LandscapeOrganizerResult) -> Unit)?,
    ) {
        // On a disposed window the request is dropped and the callback is never called.
        if (w.isDisposed) {
            return
        }
        // On TV only the url is passed on, and params and callback are not used on this path.
        if (DeviceInfo.isTv()) {
            (getMainFragment() as TvFragment).openLandscapeOrganizer(url)
            return
        }
        val organizer = (getMainFragment() as MainFragment).landscapeOrganizerController
        // Null params become an empty bundle.
        val bundle = MapBundles.toBundle(params ?: emptyMap())
        organizer.openLandscapeOrganizer2(bundle) {
            handleOrganizerResult(callback, it)
        }
    }

    override fun onCreate() {
        (getMainFragment() as TvFragment).getTvRoot().open()
    }

    override fun getModel(): PromoBase {
        return NewFeatureDialog(getMainFragment().requireContext())
    }

    /**
     * Locks the activity to portrait until hideProgress restores user orientation.
     */
    override fun refreshList() {
        var ourRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        getHostActivity().requestedOrientation = ourRequestedOrientation
    }

    override fun createListAdapter(items: ArrayList<*>): ListDialog {
        // The unchecked cast only succeeds if items really holds ListMenuItem objects.
        return ListDialogController(items as ArrayList<rs.lib.mp.ui.ListMenuItem>, getMainFragment().requireContext())
    }

    /**
     * Opens the overflow menu, then marks the discount sale feature as seen if sale is supported,
     * the license is in sale mode, the feature id is non-null, and it was not already seen.
     */
    override fun setOrientation(orientation: Int) {
        (getMainFragment() as MainFragment).overflowMenuController.open(orientation)
        val licenseManager = YoModel.licenseManager
        val featureId = licenseManager.discountSaleFeatureId
        val seen = featureId?.let { GeneralOptions.isFeatureSeen(it) } ?: false
        if (StoreConfig.isSaleSupported()
            && licenseManager.isSaleMode
            && !seen
            && featureId != null
        ) {
            GeneralOptions.markFeatureSeen(featureId)
        }
    }

    override fun showSplash() {
        DebugMenuController((getMainFragment() as MainFragment).overflowMenuController).show5()
    }

    override fun showLoading() {
        requireMainFragment().fiveStarDialogController.show()
    }

    override fun hideLoading() {
        requireMainFragment().openSendWeatherDialog()
    }

    /**
     * A subscription-powered license starts the purchase flow with true and skips the sale dialog.
     */
    override fun onResume() {
        val tvp = YoModel.licenseManager.isSubscriptionPowered
        if (tvp) {
            StoreLauncher.startPurchase(requireMainFragment().requireContext(), true)
            return
        }
        showSaleDialog()
    }

    override fun showToast(title: String, message: String) {
        (getMainFragment() as MainFragment).let {
            it.shareController.shareScreenshot(title, message)
        }
    }

    override fun closeScreen() {
        requireMainFragment().openWeatherSettings()
    }

    /**
     * Maps ClipLength to a Toast duration. The when covers both values, so the initial
     * LENGTH_SHORT is only a default.
     */
    override fun setClipLength(text: String, duration: ClipLength) {
        var length = Toast.LENGTH_SHORT
        when (duration) {
            ClipLength.SHORT -> length = Toast.LENGTH_SHORT
            ClipLength.LONG -> length = Toast.LENGTH_LONG
        }
        Toast.makeText(w.fragment.activity, text, length).show()
    }

    override fun isFileAvailable(email: String, subject: String, text: String): Boolean {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            type = "message/rfc822"
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(email))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Opens a chooser so the user can pick an app. Returns false and shows a toast when no
        // activity can handle the intent.
        try {
            getMainFragment().startActivity(Intent.createChooser(intent, "Send mail..."))
            return true
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(getHostActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    override fun isAvailable(
        productId: String?,
        description: String?,
        featureId: Int
    ): TrialFeature {
        // Wraps the fragment and the product data in a PaidFeatureDialog, which is returned as the
        // TrialFeature.
        return PaidFeatureDialog(getMainFragment(), productId, description, featureId)
    }

    override fun openLandscape(abstractId: String) {
        // When pauseCount equals 2, the window is cast to DaydreamView, which throws for any other
        // window type. Otherwise the landscape card for abstractId is opened.
        if (w.pauseCount == 2) {
            val daydreamWindow = w
            (daydreamWindow as DaydreamView).startMainActivity()
        } else {
            requireMainFragment().landscapeCardController.openLandscapeCard(abstractId)
        }
    }

    companion object {
        /**
         * Passed as maxSize to PreparePhotoTask for every photo the wizard prepares.
         */
        private const val PREPARED_PHOTO_MAX_CUT_SIDE = 1920
    }
}
