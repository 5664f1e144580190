/*
 * Runs the share flow for the main screen. share builds a list of options from the device, the
 * screen configuration and the kind of landscape shown. With one option it starts a screenshot
 * export at once; otherwise it shows a chooser. The screenshot path runs a composite task that
 * gathers forecast text, a rendered image file and, for some landscapes, a short dynamic link,
 * then sends them to the system share chooser. The sharing flag and the progress dialog are shared
 * state: startSharing sets them, onScreenshotError clears them, and share refuses to start while
 * the flag is set.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import app.activity.ActivityResultController
import app.analytics.Analytics2
import app.core.UnitSystemManager
import device.DeviceInfo
import app.host.Host
import app.locale.DateNames
import app.locale.LocaleManager
import app.media.input.ShareIntents
import app.moment.MomentModel
import runtime.Clock
import debug.DebugFlags
import app.model.StoreConfig
import app.model.StoreType
import app.analytics.Logger
import app.time.TimeUtils
import app.weather2.WeatherFormatter
import app.window.ExportScreenshotFileTask
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.host.worker.HandlerExecutor
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import valdero.ValdeRoResult

/**
 * Holds the share state for one fragment. Every outgoing intent is started through the fragment's
 * activity result controller, with a one-shot listener that calls the fragment's popup-closed
 * hook.
 */
class ShareController(internal val fragment: MainFragment) {
    /**
     * The running location screenshot task, kept so that the progress dialog's cancel and dispose
     * can cancel it. Only startScreenshotTask assigns it.
     */
    private var landscapeTask: Task2? = null
    /**
     * True from startSharing until onScreenshotError runs; share skips any request made while it
     * is set.
     */
    private var sharing = false
    /**
     * At most one dialog exists: showProgressDialog does nothing while this is non-null, and
     * dismissProgressDialog nulls it so the next show builds a fresh dialog.
     */
    private var progressDialog: AlertDialog? = null
    private var cancelled = false
    /**
     * Style index used by the export task and by paintScreenshotStage. Callers set it to 1 or 2
     * before an export task is created, because createExportTask reads it when the task is
     * constructed.
     */
    internal var shareMode = 1
    /**
     * Every export writes to this one cache path, so each new screenshot overwrites the previous
     * file.
     */
    internal val screenshotUrl = "cache://yowindow_screenshot.jpg"
    private val screenshotListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            // The screenshot and its forecast text are shared only when the composite task
            // finishes uncancelled and without error. A cancelled task shares nothing, but still
            // drops the progress dialog and clears the sharing flag, so a later Share starts anew.
            val t = e.task as ExportLocationScreenshotTask
            if (t.isCancelled) {
                onScreenshotError(null)
                return
            }
            val error = t.error
            onScreenshotError(error)
            if (error != null) {
                return
            }
            // ForecastTextTask sets its text before calling done, so the text is present on an
            // uncancelled, error-free finish.
            val forecastText = t.forecastTextTask.text ?: throw IllegalStateException("Required value was null.")
            val x2 = fragment.win
            val info = x2.getModel().location.getInfo() ?: throw IllegalStateException("Required value was null.")
            var subject = info.name
            val b = StringBuilder()
            b.append(LocaleManager.getString("YoWindow Weather"))
            b.append(": ")
            b.append(subject)
            subject = b.toString()
            // The store download url is the default; it is replaced only by a successful short
            // link. The store url stays when no link task was made (a local landscape, or the
            // excluded store type) and when the link task failed.
            var shortLink = StoreUtil.getShortDownloadFreeUrl()
            val shortLinkTask = t.shortLinkTask
            if (shortLinkTask != null && shortLinkTask.isSuccess) {
                shortLink = shortLinkTask.shortLink ?: throw IllegalStateException("Required value was null.")
            }
            // For example, a forecast text of "Paris" + "\n" + "<temperature>, <description>"
            // becomes that text, a newline, the localized download label, a space and the link.
            val text = forecastText + "\n" + LocaleManager.getString("Download YoWindow Weather") + " " + shortLink
            val imagePath = t.exportTask.getResultUri() ?: throw IllegalStateException("Required value was null.")
            val imageUri = Uri.parse(imagePath)
            sendShareIntent(imageUri, subject, text)
        }
    }
    /**
     * setCancelable(true) lets the user cancel the progress dialog. That cancels the screenshot
     * task, and the task's finish callback then clears the dialog field and the sharing flag.
     */
    private val cancelListener = DialogInterface.OnCancelListener { dialog -> cancelTask(dialog) }
    /**
     * requireActivity throws if the fragment is not attached, so the members that use this need a
     * live activity.
     */
    internal val hostActivity: Activity
        get() = fragment.requireActivity()

    private fun showProgressDialog() {
        if (progressDialog != null) {
            return
        }
        val builder = AlertDialog.Builder(hostActivity)
        builder.setMessage(LocaleManager.getString("Please wait...")).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    /**
     * This is the common end of every location export. It closes the dialog and clears the flag. A
     * null error means success or cancel, so the error toast appears only for a real error.
     */
    internal fun onScreenshotError(error: RsError?) {
        dismissProgressDialog()
        sharing = false
        if (error != null) {
            Toast.makeText(fragment.activity, LocaleManager.getString("Error"), 0)
                    .show()
        }
    }

    /**
     * Insertion order sets the order of the chooser items. "square" appears only on a tablet with
     * orientation 1, "screenshot" always appears, and "file" appears only for picture landscapes.
     * For example, a phone showing a non-picture landscape gets one entry, so share skips the
     * chooser.
     */
    private fun buildShareOptions(): Map<String, String> {
        val options = LinkedHashMap<String, String>()
        val config = fragment.resources.configuration
        val orientation = config.orientation
        if (DeviceInfo.isTablet()) {
            if (orientation == 1) {
                options["square"] = LocaleManager.getString("Square")
            }
        }
        options["screenshot"] = LocaleManager.getString("Screenshot")
        val info = fragment.win.glView.getScreen().getLandscape().requireInfo().mainInfo
        if (info.manifest.type == "picture") {
            options["file"] = LocaleManager.getString("Landscape file")
        }
        return options
    }

    private fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    /** The fragment's view is going: a running screenshot task is cancelled and its dialog closed. */
    fun dispose() {
        landscapeTask?.cancel()
        landscapeTask = null
        dismissProgressDialog()
    }

    /**
     * Only the location screenshot task held in landscapeTask is reached here. The file share task
     * and the export started by shareScreenshot are not stored, so they cannot be cancelled from
     * the dialog.
     */
    private fun cancelTask(dialog: DialogInterface) {
        if (landscapeTask != null) {
            landscapeTask!!.cancel()
        }
    }

    private fun startSharing() {
        sharing = true
        showProgressDialog()
    }

    /**
     * Orientation, landscape info and locality are captured when the chooser opens. The chosen
     * option acts on these values even if the screen changes before the tap.
     */
    private fun showShareChooser(options: Map<String, String>) {
        val config = fragment.resources.configuration
        val orientation = config.orientation
        val landscapeInfo = fragment.win.glView.getScreen().getLandscape().requireInfo()
        val info = landscapeInfo.mainInfo
        val landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
        // Local ids and content urls both count as local. Only non-local landscapes are shared as
        // a server link.
        val isLocal = LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(LocaleManager.getString("Share"))
        val optionKeys = options.keys.toTypedArray()
        val optionValues: Array<CharSequence> = options.values.toTypedArray()
        // Keys and labels come from the same ordered map, so the tapped index maps back to its
        // key.
        builder.setItems(optionValues) { dialog, index ->
            onShareOptionSelected(optionKeys, isLocal, info, orientation, dialog, index)
        }
        builder.show()
    }

    private fun onShareOptionSelected(
        keys: Array<String>,
        local: Boolean,
        landscapeInfo: LandscapeInfo,
        orientation: Int,
        dialog: DialogInterface,
        which: Int
    ) {
        // A key that matches none of the branches below does nothing.
        val key = keys[which]
        if ("file" == key) {
            if (!local) {
                shareAsLink(landscapeInfo)
            } else {
                // The file task shows the dialog without calling startSharing, so the sharing flag
                // stays false while it runs.
                showProgressDialog()
                val task = createShareTask(landscapeInfo)
                task.onFinishSignal.once { e -> onShareTaskFinished(task, e as TaskEvent) }
                task.start()
            }
            return
        }
        if ("square" == key) {
            // The mode starts at 1 and becomes 2 only if the tablet-and-orientation-1 condition
            // that offered "square" still holds. Otherwise it falls back to mode 1.
            shareMode = 1
            if (DeviceInfo.isTablet()) {
                if (orientation == 1) {
                    shareMode = 2
                }
            }
            startScreenshotTask()
            return
        }
        if ("screenshot" == key) {
            shareMode = 1
            startScreenshotTask()
            return
        }
    }

    private fun onShareTaskFinished(task: ShareIntentTask, event: TaskEvent) {
        dismissProgressDialog()
        // A task that produced no intent only closes the dialog.
        val intent = task.shareIntent ?: return
        shareAsPicture(intent)
    }

    internal fun sendShareIntent(imageUri: Uri, subject: String, message: String) {
        // The share is a SEND of a JPEG carrying the subject, the image stream and the text,
        // wrapped in a chooser titled with the localized "Share".
        val sendIntent = Intent("android.intent.action.SEND")
        sendIntent.type = "image/jpeg"
        sendIntent.putExtra("android.intent.extra.SUBJECT", subject)
        sendIntent.putExtra("android.intent.extra.STREAM", imageUri)
        sendIntent.putExtra("android.intent.extra.TEXT", message)
        val extraIntents = ArrayList<Intent>()
        val sendIntentChooser =
            Intent.createChooser(sendIntent, LocaleManager.getString("Share"))
        sendIntentChooser.putExtra(
            "android.intent.extra.INITIAL_INTENTS",
            extraIntents.toTypedArray() as Array<out Parcelable>
        )
        print("openSharingScreenshotIntent(), before native-window open")
        // The fragment is told before the native window opens. The result listener calls the
        // matching close hook only when the first result extra is true.
        fragment.onBeforeNativeWindowOpen2()
        val activityResultController = fragment.activityResultController
        // addOnce is registered before the start, so it catches the result of this launch. Casting
        // extras[0] to Boolean throws if that extra is missing or has another type.
        activityResultController.resultEvent.addOnce(object : ObjectEventListener<ActivityResultController.Result> {
            override fun onEvent(value: ActivityResultController.Result) {
                val result = value.extras[0] as Boolean
                if (result) {
                    fragment.onAfterNativePopupClosed2()
                }
            }
        })
        activityResultController.startWithDefaultCode(fragment, sendIntentChooser)
    }

    /**
     * Acts as the export's painter. It switches the screen to shareMode, validates so the layout
     * matches that style, renders the stage, and then restores style 0 for the live screen.
     */
    internal fun paintScreenshotStage() {
        val x2 = fragment.win
        val model = x2.getScreenshotModel()
        val l4 = model.screen
        l4.styleIndex = shareMode
        l4.validate()
        model.stageNode.renderObject(model.stageNode.getStage())
        l4.styleIndex = 0
    }

    fun share() {
        // Must run on the main thread; assertThread enforces this.
        Clock.getMainThread().assertThread()
        if (sharing) {
            severe("Share requested while sharing, skipped")
            return
        }
        val shareOptions = buildShareOptions()
        // "screenshot" is always added, so a map of one entry is exactly that option and no
        // chooser is needed.
        if (shareOptions.size == 1) {
            shareMode = 1
            startScreenshotTask()
            return
        }
        showShareChooser(shareOptions)
    }

    /**
     * The landscape is resolved from the selected location id, not read from the screen. The call
     * throws if the collection holds no info for that id.
     */
    fun startScreenshotTask() {
        startSharing()
        val locationManager = Host.model.getLocationManager()
        val info = LandscapeInfoCollection.getOrNull(
            YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationManager.selectedLocationId)
        ) ?: throw IllegalStateException("Required value was null.")

        // shareMode must already be set here, because the task's init creates the export task with
        // it.
        val task = ExportLocationScreenshotTask(info)
        task.onFinishCallback = screenshotListener
        task.start()
        // The task is stored after it starts, so the dialog's cancel and dispose can reach it.
        landscapeTask = task
    }

    /**
     * Checks again that the shown landscape is a local picture, throwing otherwise, then launches
     * the given intent as is, without a chooser.
     */
    private fun shareAsPicture(intent: Intent) {
        Analytics2.onShare()

        val landscapeInfo = fragment.win.glView.getScreen().getLandscape().requireInfo()
        val info = landscapeInfo.mainInfo
        if (info.manifest.type != "picture") {
            throw IllegalStateException("Not a picture")
        }

        val path = info.id
        if (path == null) {
            throw IllegalStateException("Required value was null.")
        }

        if (path.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }

        val activityResultController = fragment.activityResultController
        activityResultController.resultEvent.addOnce(object : ObjectEventListener<ActivityResultController.Result> {
            override fun onEvent(value: ActivityResultController.Result) {
                val result = value.extras[0] as Boolean
                if (result) {
                    fragment.onAfterNativePopupClosed2()
                }
            }
        })
        activityResultController.startWithDefaultCode(fragment, intent)
    }

    /**
     * Shares text only. The subject is the localized app name, then " | " and the localized
     * "Landscape", plus " | " and the name when the manifest has one. The link is the server base,
     * "/", the short id and "/landscape.yla".
     */
    private fun shareAsLink(info: LandscapeInfo) {
        Analytics2.onShare()
        var subject = LocaleManager.getString("YoWindow Weather") + " | " + LocaleManager.getString("Landscape")
        val name = info.manifest.name
        if (name != null) {
            subject += " | " + name
        }
        val landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
        val id = LandscapeServer.getShortId(landscapeId)
        val link = LandscapeServer.LANDSCAPE_BASE_URL + "/" + id + "/landscape.yla"
        val body: String = LocaleManager.getString("YoWindow Weather app required to open the landscape.") + "\n" +
                LocaleManager.getString("Download YoWindow Weather") + " https://links.example/download\n" +
                LocaleManager.getString("Landscape file") + " " + link + "\n        \n"
        // trimIndent removes the blank first and last lines and the common leading indent, leaving
        // the HTML lines flush.
        val html = ("\n            " + LocaleManager.getString("YoWindow Weather app required to open the landscape.") + "\n            <br/><a href=\"https://links.example/download\">" + LocaleManager.getString("Download YoWindow Weather") + "</a>\n            <br/>\n            <br/><a href=\"" + link + "\">" + LocaleManager.getString("Landscape file") + "</a>\n            ").trimIndent()
        val share = LocaleManager.getString("Share")
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.putExtra("android.intent.extra.HTML_TEXT", html)
        intent.type = "text/plain"
        // ORs one more flag bit onto the intent's existing flags.
        intent.flags = intent.flags or 268435456
        val activityResultController = fragment.activityResultController
        activityResultController.resultEvent.addOnce(object : ObjectEventListener<ActivityResultController.Result> {
            override fun onEvent(value: ActivityResultController.Result) {
                val result = value.extras[0] as Boolean
                if (result) {
                    fragment.onAfterNativePopupClosed2()
                }
            }
        })
        val intentChooser = Intent.createChooser(intent, share)
        activityResultController.startWithDefaultCode(fragment, intentChooser)
    }

    /**
     * Exports a screenshot with the caller's subject and message, adding no forecast text or link.
     * The task is not stored in landscapeTask, and a cancelled export returns at once and shares
     * nothing.
     */
    fun shareScreenshot(subject: String, message: String) {
        val screenshotFileTask = fragment.win.getScreenshotController().createExportTask(screenshotUrl, shareMode,
            PaintScreenshotStage(this))
        screenshotFileTask.setForSharing(true)
        screenshotFileTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                val t = e.task as ExportScreenshotFileTask
                if (t.isCancelled) {
                    return
                }
                val error = t.error
                onScreenshotError(error)
                if (error != null) {
                    return
                }
                val imagePath = t.getResultUri() ?: throw IllegalStateException("Required value was null.")
                val imageUri = Uri.parse(imagePath)
                sendShareIntent(imageUri, subject, message)
            }

        }
        // Unlike share, this does not check the sharing flag before starting.
        startSharing()
        screenshotFileTask.start()
    }

    fun markCancelled() {
        cancelled = true
    }

    /**
     * A composite of forecast text, the image export and, optionally, a short link. Its children
     * are added in doInit, and the outer finish callback reads all three.
     */
    private inner class ExportLocationScreenshotTask(private val landscapeInfo: LandscapeInfo) : CompositeTask() {
        var shortLinkTask: ShortLinkTask? = null
            private set
        val forecastTextTask = ForecastTextTask()
        val exportTask: ExportScreenshotFileTask

        init {
            // Created in init, so the export task exists as soon as this task is constructed and
            // reads shareMode at that moment.
            exportTask = fragment.win.getScreenshotController().createExportTask(screenshotUrl, shareMode,
                this@ShareController::paintScreenshotStage)
            exportTask.setForSharing(true)
        }

        override fun doInit() {
            add(forecastTextTask)
            add(exportTask)
            // The link is skipped for one store type and for landscapes that are neither remote
            // nor native. shortLinkTask then stays null.
            if (StoreConfig.store != StoreType.HUAWEI) {
                val landscapeId = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
                if (LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)) {
                    val task = ShortLinkTask(landscapeInfo)
                    shortLinkTask = task
                    add(task, true)
                }
            }
        }

        /**
         * Goes to the GL thread to read the moment model and build the text there, then posts back
         * to the main thread to finish. Each hop checks for cancellation first.
         */
        inner class ForecastTextTask : Task2() {
            private var forecastText: String? = null

            val text: String?
                get() = forecastText

            private fun onForecastReady(x2: MainViewController) {
                if (isCancelled) {
                    return
                }
                val f = x2.getModel().momentModel
                forecastText = buildForecastText(f)
                Clock.getMainThread().post { onTextReady() }
            }

            private fun onTextReady() {
                if (isCancelled) {
                    return
                }
                done()
            }

            /**
             * A live moment gives just the name. A non-live moment today gives "Today in Paris
             * (forecast)". Another day inside the forecast range gives "Weather forecast for <day>
             * (<month> <day-of-month>) in Paris"; outside the range it gives "Paris, <month>
             * <day-of-month>".
             */
            private fun buildForecastText(f: MomentModel): String {
                val moment = f.moment
                val location = f.location
                var locationName = checkNotNull(location.getInfo()).name
                if (!moment.isLive) {
                    if (moment.isToday) {
                        locationName = LocaleManager.formatString("Today in {0} (forecast)", locationName)
                    } else if (moment.isTomorrow) {
                        locationName = LocaleManager.formatString("Tomorrow in {0} (forecast)", locationName)
                    } else {
                        val time = moment.localMs
                        val gmt = moment.currentGmt
                        val monthName = DateNames.getLongMonthNames().get(TimeUtils.getMonth(time))
                        val day = TimeUtils.getDayOfMonth(time)
                        val date = "$monthName $day"
                        val summerRange = location.weather.forecast.getRange()
                        val inSummer = summerRange != null && summerRange.contains(gmt)
                        if (inSummer) {
                            // One is subtracted from the day of week to index the day-name list.
                            val dayName = DateNames.getLongDayNames().get(TimeUtils.getDayOfWeek(time) - 1) as String
                            locationName = LocaleManager.formatString("Weather forecast for {0} in {1}", "$dayName ($date)", locationName)
                        } else {
                            locationName += ", " + date
                        }
                    }
                }
                val weather = f.momentWeather
                if (weather.hasData) {
                    val temperature = weather.temperature
                    // Temperature and sky description are each added only when provided, and the
                    // description is prefixed with ", ".
                    var text = ""
                    if (temperature.isProvided()) {
                        text += UnitSystemManager.formatAspectWithUnit("temperature", temperature.getValue(), true)
                    }
                    if (weather.sky.description.isProvided()) {
                        text += ", " + WeatherFormatter.formatDescription(weather)
                    }

                    // trimIndent drops the blank first and last lines and the indent, so the name
                    // is followed by a single newline and then the weather text.
                    locationName += "\n\n                $text\n                ".trimIndent()
                }

                return locationName
            }

            /**
             * Starts the text work on the GL thread.
             */
            override fun doStart() {
                val x2 = fragment.win
                val mainView = x2.getGlThread()
                mainView.post { onForecastReady(x2) }
            }

        }

    }

    /**
     * The link request is created in init, when doInit constructs this task, and only listened to
     * in doStart. The listener is bound to the host activity. A failed request ends the task with
     * a localized error.
     */
    inner class ShortLinkTask(info: LandscapeInfo) : Task2() {
        private val landscapeId: String
        private val landscapeInfo: LandscapeInfo
        private val linkTask: Task<ShortDynamicLink>
        var shortLink: String? = null

        init {
            this.landscapeInfo = info
            this.landscapeId = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
            linkTask = createShortLink(landscapeId)
        }

        override fun doStart() {
            linkTask.addOnCompleteListener(hostActivity, object : OnCompleteListener<ShortDynamicLink> {
                override fun onComplete(task: Task<ShortDynamicLink>) {
                    if (isCancelled) {
                        return
                    }
                    if (!task.isSuccessful) {
                        errorFinish(RsError("error", LocaleManager.getString("Error")))
                        return
                    }
                    val shortLink = task.result?.shortLink
                    if (DebugFlags.isDebug) {
                        task.result?.previewLink
                    }
                    this@ShortLinkTask.shortLink = shortLink.toString()
                    done()
                }
            })
        }
    }

    companion object {
        /** The landscape info of a landscape id, or null for an unknown id. */
        fun landscapeFor(landscapeId: String): LandscapeInfo? {
            return LandscapeInfoCollection.getOrNull(landscapeId)
        }

        /**
         * Builds the landscape bundle with the file provider authority and turns it into a share
         * intent.
         */
        fun createShareIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            return ShareIntents.createShareIntent(ShareIntents.createLandscapeBundle(context, landscapeInfo, "yo.app.fileprovider"))
        }

        /**
         * The landscape editor's result: the landscape's url is the intent's data, and the
         * editor's params tell whether the landscape was updated or newly made.
         */
        fun parseResult(intent: Intent): ValdeRoResult {
            return ValdeRoResult(
                newLandscape = intent.getBooleanExtra("param_new_landscape", false),
                landscapeUpdated = intent.getBooleanExtra("param_landscape_updated", false),
                landscapeId = intent.dataString
            )
        }

        /**
         * Runs on the main scope. A rendezvous channel suspends the coroutine until the completion
         * listener fires on the handler executor. Reading the result of a failed task throws, and
         * that exception is logged and turned into null.
         */
        fun fetchShortLink(landscapeId: String): Deferred<Uri?> {
            return MainScope().async {
                val task = createShortLink(landscapeId)
                val channel = Channel<Unit>(Channel.RENDEZVOUS)
                task.addOnCompleteListener(HandlerExecutor.getInstance(), OnCompleteListener<ShortDynamicLink> {
                    channel.trySend(Unit)
                })
                channel.receive()
                try {
                    return@async (task.result as ShortDynamicLink).shortLink
                } catch (e: Exception) {
                    Logger.logException(e)
                    return@async null
                }
            }
        }

        /**
         * Non-native ids are used directly as the deep link target; native ids are first mapped to
         * a server url.
         */
        fun createShortLink(landscapeId: String): Task<ShortDynamicLink> {
            var domainId = landscapeId
            if (LandscapeInfo.isNative(landscapeId)) {
                // Native landscapes are linked through their short id on the landscape server
                val shortId = NativeLandscapeIds.findShortId(landscapeId)
                domainId = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId
            }
            val linkTask = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(domainId))
                    .setDomainUriPrefix("https://links.example")
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder()
                            .setMinimumVersion(844).build())
                    .setIosParameters(DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").build())
                    .buildShortDynamicLink(2)
            return linkTask
        }

        /** A request to open a screen of this app by its uri, with the request's arguments as extras. */
        fun createIntent(context: Context, uri: Uri, extras: Bundle): Intent {
            return Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName).putExtras(extras)
        }

        /**
         * The returned task is started by onShareOptionSelected, and its shareIntent is read when
         * it finishes.
         */
        fun createShareTask(landscapeInfo: LandscapeInfo): ShareIntentTask {
            return ShareIntentTask(landscapeInfo)
        }
    }
}
