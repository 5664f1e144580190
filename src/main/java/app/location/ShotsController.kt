/*
 * Drives store screenshots of preset landscape scenes: a shot fixes the clock and moment time,
 * loads current and forecast weather from bundled JSON files, opens the shot's landscape, and sets
 * the location name for each locale bundle in turn. loadShot starts a shot: once both weather
 * files are loaded, startShot refreshes the model and inspector and runs runShotTasks. For a
 * capture run, processNextShot runs the same tasks and then takeScreenshot, captureToFile and
 * onCaptureFinished, which calls advanceShot to go on to the next locale. Work hops between the GL
 * thread (glThreadController) and the main thread (Clock.mainThread), and all of it shares
 * currentShotId, shotIndex and the override flags.
 */
package app.location

import app.model.StoreConfig
import device.DeviceInfo
import app.json.JsonDiskLoadTask
import app.locale.LocaleManager
import app.location2.Location3
import graphics.math.Vec2
import rs.core.event.ObjectEventListener
import rs.core.file.DirectoryPath
import rs.core.file.StorageRoots
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ListDialog
import rs.lib.mp.ui.ListMenuItem
import rs.lib.mp.ui.MessageDialog
import runtime.Clock
import app.time.TimeUtils
import app.window.AppWindow
import app.window.ScreenPresenter
import app.winter.WinterDecorations
import yo.lib.mp.model.debug.DebugWeatherUtil
import app.guide.TutorialTimeSwipeController
import app.location2.LocationInfo
import app.tablet.InspectorController
import app.tablet.LandscapeHudScreen
import app.time.Moment
import app.waitscreen.WaitScreenController
import app.weather.CurrentWeather
import app.weather.LocationWeather
import app.window.ExportScreenshotFileTask
import controller.LandscapeController
import kotlinx.serialization.json.JsonObject
import landscape2.Landscape
import landscape2.LandscapeTouchController
import landscape2.LandscapeView
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.task.Task2
import sky.SkyModel
import xd.YoGlView

/**
 * Holds all per-shot state for one window; the menu, the capture run and shot loading all read
 * currentShotId and shotIndex, so only one shot or run can be active at a time.
 */
class ShotsController(win: AppWindow) {

    private val window: AppWindow = win
    /**
     * Built once on first access, so the WinterDecorations.forceVisible value at that moment
     * decides the "1" and "2" entries for every later lookup here; loadShot builds its own fresh
     * map instead.
     */
    private val shots: Map<String, ShotInfo> by lazy { buildShotMap() }
    /**
     * Path of the next capture, relative to StorageRoots.rootPath(); captureToFile joins the two
     * with "/".
     */
    private var filePath: String? = null
    /**
     * Set by showProgress before each capture; onCaptureFinished requires it to hide the dialog.
     */
    private var progressDialog: MessageDialog? = null
    private var shotMenu: ListDialog? = null
    /**
     * This flag and the next two record overrides the current shot turned on, so that
     * restoreOverrides can undo only those before another shot or a reset.
     */
    private var timeFrozen = false
    private var overlayActive = false
    private var shotOverlayActive = false
    /**
     * Whether the landscape was playing when the menu opened; restorePlay writes it back, and
     * togglePlay flips it.
     */
    private var playing = false
    /**
     * Index into Localization.getCities(): it picks the locale bundle for names, file folder and
     * photo postcodes, and advanceShot steps it through the list.
     */
    private var shotIndex = 0
    /**
     * True from processNextShot until advanceShot, so a second request during a capture is dropped
     * with a toast instead of overlapping.
     */
    private var shotInProgress = false
    /**
     * Only while true does advanceShot start the next locale; it is cleared after the last one.
     */
    private var processRunning = false
    /**
     * Key into the shot map, set by loadShot before any lookup; startShot, runShotTasks and the
     * file name all use it, so it must name a loaded shot.
     */
    private var currentShotId = ""

    /**
     * Times are built with TimeUtils.createTime; a zero endTime means the shot keeps the real local time
     * instead of a fixed one.
     */
    private class ShotInfo {
        var weatherState: String? = null
        var forecastState: String? = null
        /**
         * Start of the fixed clock, before loadShot shifts it by the time zone offset.
         */
        var startTime: Long = 0
        var forecastStartTime: Long = 0
        var endTime: Long = 0
        var forecastEndTime: Long = 0
        /**
         * On phones, whether the inspector opens in full mode for this shot; see startShot.
         */
        var forecastVisible: Boolean = false
        /**
         * On tablets, whether the inspector opens in full mode for this shot; TV always uses full
         * mode.
         */
        var ambientEnabled: Boolean = false
        /**
         * Landscape id that loadAndShow opens; "photo_lansdcape" is turned into a photo landscape
         * URL, and null keeps the current landscape.
         */
        var assetPackage: String? = null
        /**
         * Name given to the location when the locale bundle has none for this shot; with neither,
         * the custom name is cleared.
         */
        var cityName: String? = null
    }

    fun switchToShot(shotId: String) {
        val model = window.landscapeSession.momentModel
        val location = model.location
        // Every shot starts from the same fixed location id; the shot then replaces its weather
        // and name.
        location.setLocationId("2640729")
        // The shot itself is loaded on the GL thread, after the location is selected on the
        // calling thread.
        window.glThreadController.post { showShot(shotId) }
    }

    private fun showShot(shotId: String) {
        loadShot(shotId)
    }

    /**
     * Resets to the first locale; advanceShot moves through the rest and clears processRunning
     * after the last. The process shoots the loaded shot, so with none loaded it only says so.
     */
    fun startShotsProcess() {
        // A run shoots whatever loadShot last set up, so with no valid current shot it only shows
        // a toast on the main thread.
        if (shots[currentShotId] == null) {
            Clock.mainThread().post {
                window.nativeUi.showToast("Shot not found, id=$currentShotId", ScreenPresenter.ClipLength.SHORT)
            }
            return
        }
        // The run always begins at the first locale bundle.
        processRunning = true
        shotIndex = 0
        processNextShot()
    }

    fun setFilePath(path: String?) {
        // Setting the path triggers the capture at once; takeScreenshot calls this on the main
        // thread.
        filePath = path
        captureToFile()
    }

    private fun captureToFile() {
        showProgress()

        // The file path is relative to the storage root, e.g. root + "/" +
        // "store_shots/<tag>/p5.png".
        val fullPath = StorageRoots.rootPath() + "/" + filePath
        val lastSlash = fullPath.lastIndexOf("/")
        if (lastSlash == -1) throw RuntimeException("Unexpected path, \"/\" missing")
        // The directory part is everything before the last slash, e.g. "<root>/store_shots/<tag>",
        // so it can be created before the file is written.
        val dirPath = fullPath.substring(0, lastSlash)

        val dir = DirectoryPath(dirPath)
        // The capture task writes into this directory, so it is created first, together with any
        // missing parents.
        dir.mkdirs()

        // Starts the export of the screen to fullPath; 0 is passed through to the export task
        // unchanged.
        val task = window.nativeUi.captureScreen(fullPath, 0)
        // The finish callback closes the progress dialog and moves the run on.
        task.setOnFinishCallbackFun { event -> onCaptureFinished(event) }
        task.start()
    }

    fun processNextShot() {
        // A capture is still in progress (shotInProgress is cleared only in advanceShot), so this
        // request is skipped and the user is told on the main thread.
        if (shotInProgress) {
            Clock.mainThread().post { logSkipped() }
            return
        }

        shotInProgress = true
        // Same tasks as startShot, but with the screenshot as the success listener, so the capture
        // waits until locale names and landscape are both ready.
        runShotTasks(shotIndex) { runScreenshot() }
    }

    fun clearRuler() {
        overlayActive = false

        val hud = window.glView.hud
        val landscape = hud.landscape
        val view = landscape.requireView()
        val sky = view.sky
        // Removing the cached moon position lets the sky place the moon itself again.
        sky.cachedMoonPosition = null
    }

    fun loadShot(id: String) {
        // A fresh map is built here, so it follows the current WinterDecorations.forceVisible,
        // unlike the lazy shots field.
        val shots = buildShotMap()
        currentShotId = id
        // Undoes the time freeze and moon overlays of the previous shot before the new one sets
        // its own.
        restoreOverrides()

        val shot = shots[id]
        // An unknown id still leaves currentShotId set and the overrides cleared, but loads
        // nothing.
        if (shot == null) {
            window.nativeUi.showToast("Shot not found, id=$id", ScreenPresenter.ClipLength.SHORT)
            return
        }

        val model = window.landscapeSession.momentModel
        val location = model.location
        val moment = model.moment
        // Offset in hours as a Float; it converts the shot's clock times into fixed times and
        // shifts the forecast.
        val timeOffset = moment.getTimeZoneOffset()

        // Shot times are stored as if local, so the offset is subtracted in ms: with offset 2.0,
        // start T becomes T − 7,200,000; with −5.0, it becomes T + 18,000,000.
        var shiftedStart = shot.startTime - (3600000.0 * timeOffset).toLong()
        TimeUtils.setFixedTime(shiftedStart)

        // A nonzero endTime pins the moment's local time with the same shift; zero puts the moment
        // back on its live time.
        if (shot.endTime != 0L) {
            shiftedStart = shot.endTime - (3600000.0 * timeOffset).toLong()
            moment.setLocalTime(shiftedStart)
        } else {
            moment.resetLocalTime()
        }

        // Names the location on the main thread; applyShotOptions may later override it with the
        // locale bundle's name.
        Clock.mainThread().post { applyShotName(location, shot) }

        // The current weather is shifted relative to this time when its task finishes
        shiftedStart = TimeUtils.now()
        // Both weather files load in one composite, so the shot starts only after its current
        // weather and forecast have been set.
        val shotTasks = CompositeTask()

        val currentTask = JsonDiskLoadTask("assets://weather/" + shot.weatherState + ".js")
        // The lambda reads shiftedStart when it runs, which is the TimeUtils.now() value assigned
        // just above.
        currentTask.setOnFinishCallbackFun { event -> adjustCurrentTime(shiftedStart, location, event) }
        shotTasks.add(currentTask)

        val forecastTask = JsonDiskLoadTask("assets://weather/" + shot.forecastState + ".js")
        // The forecast is shifted by the time zone offset rather than by a start time.
        forecastTask.setOnFinishCallbackFun { event -> adjustForecastTime(timeOffset, location, event) }
        shotTasks.add(forecastTask)

        // When both loads are done, startShot refreshes the model and opens the landscape.
        shotTasks.setOnFinishCallbackFun { event -> onLoaded(event) }
        shotTasks.start()
    }

    private fun adjustCurrentTime(startAt: Long, location: Location3, event: TaskEvent) {
        val task = event.task as JsonDiskLoadTask
        // Throws if the task finished with no JSON, so a missing weather file stops here rather
        // than clearing the weather.
        val sourceJson = checkNotNull(task.loadedJson)
        // The weather JSON is moved to start at startAt before it becomes the location's current
        // weather.
        val json = DebugWeatherUtil.adjustCurrentDomStartTime(sourceJson, startAt)
        location.dom.current.setJson(json)
    }

    private fun adjustForecastTime(timeOffset: Float, location: Location3, event: TaskEvent) {
        val task = event.task as JsonDiskLoadTask
        val sourceJson = checkNotNull(task.loadedJson)
        // Sets the forecast from the shifted JSON, which replaces any forecast loaded before.
        val json = DebugWeatherUtil.adjustForecastDomStartTime(sourceJson, timeOffset)
        location.dom.forecast.setJson(json)
    }

    private fun onLoaded(event: TaskEvent) {
        startShot()
    }

    fun showNewYearShot() {
        switchToShot("village_new_year")
    }

    fun showMenu() {
        // The landscape is paused on the GL thread while the menu is up; the state it had is saved
        // for restorePlay.
        window.glThreadController.post { pausePlaybackSaving() }

        var menu = shotMenu
        // The item list is built here; menu item ids are either keys of the shot map or the
        // command ids handled in handleEvent.
        if (menu == null) {
            val list = mutableListOf<ListMenuItem>()
            list.add(ListMenuItem("Village, summer", "village_summer"))
            list.add(ListMenuItem("Village, New Year", "village_new_year"))
            // With forced winter decorations, ids "1" and "2" name the New Year variants that
            // buildShotMap then creates under the same ids.
            if (WinterDecorations.forceVisible) {
                list.add(ListMenuItem("New Year, night", "1"))
                list.add(ListMenuItem("New Year, day", "2"))
            } else {
                list.add(ListMenuItem("Classic, Current, Summer, day", "1"))
                list.add(ListMenuItem("Classic, Summer, night", "2"))
            }
            list.add(ListMenuItem("Ocean, sunrise", "ocean_sunrise"))
            list.add(ListMenuItem("Classic, Autumn, rain", "11"))
            list.add(ListMenuItem("Classic, New Year, night", "12"))
            list.add(ListMenuItem("Town, New Year night", "13"))
            list.add(ListMenuItem("Airport, Summer, night", "airport"))
            list.add(ListMenuItem("Seaside, nice weather", "seaside"))
            list.add(ListMenuItem("Oriental, Winter", "5"))
            list.add(ListMenuItem("Town, Rain", "6"))
            list.add(ListMenuItem("Americana, Winter", "americana"))
            list.add(ListMenuItem("Valley, Autumn", "8"))
            list.add(ListMenuItem("Photo, fair", "9"))
            list.add(ListMenuItem("Station", "10"))
            list.add(ListMenuItem("Reset landscape context", "resetLandscapeContext"))
            list.add(ListMenuItem("Play/Pause", "pause"))
            list.add(ListMenuItem("Start shots process", "shotsProcess"))

            // The dismiss callback puts playback back, and the item callback routes the id to
            // onLandscapeEvent.
            menu = window.nativeUi.createMenu(list)
            menu.setOnShown { event -> onMenuShown(event) }
            menu.setOnItemSelected { event -> onItemSelected(event) }
        }

        // menu.show() is called whether the menu was found in shotMenu or built just above.
        menu.show()
    }

    private fun onMenuShown(menu: ListDialog) {
        // Runs when the menu closes (setOnShown sets dismissCallback), putting back the play state
        // saved by pausePlaybackSaving.
        window.glThreadController.execute { restorePlay() }
    }

    private fun pausePlaybackSaving() {
        val view = window.glView
        val hud = view.hud
        val player = hud.landscapeController.player()
        // Saved before stopping, so restorePlay can restart only a landscape that was playing.
        playing = player.isPlay
        if (player.isPlay) {
            player.isPlay = false
        }
    }

    private fun restorePlay() {
        val view = window.glView
        val hud = view.hud
        val player = hud.landscapeController.player()
        player.isPlay = playing
    }

    private fun togglePlay() {
        // Flips the saved state and applies it, so a later restorePlay keeps the new choice.
        playing = !playing
        window.glView.hud.landscapeController.player().isPlay = playing
    }

    private fun onItemSelected(item: ListMenuItem) {
        onLandscapeEvent(item.id)
    }

    private fun showProgress() {
        // The dialog is kept in progressDialog so onCaptureFinished can hide it.
        val progress = window.nativeUi.createProgress()
        progressDialog = progress

        progress.setTitle("Taking screenshot")
        progress.setMessage(LocaleManager.getString("Please wait..."))
        progress.show()
    }

    private fun onCaptureFinished(event: TaskEvent) {
        val progress = progressDialog
        // Without a dialog from showProgress the run cannot go on, so this fails loudly instead.
        if (progress == null) throw IllegalStateException("Required value was null.")
        progress.hide()
        advanceShot()
    }

    private fun onLandscapeEvent(id: String) {
        // Shot ids load the shot; other ids are not in the map and only reach handleEvent.
        val shot = shots[id]
        if (shot != null) {
            switchToShot(id)
        }
        // Commands run on the GL thread; for a shot id no branch in handleEvent matches, so
        // nothing more happens.
        window.glThreadController.post {
            handleEvent(id)
        }
    }

    private fun handleEvent(id: String) {
        // Only the three command ids from the menu's last items are handled; any other id is
        // ignored.
        when (id) {
            "resetLandscapeContext" -> resetLandscape()
            "pause" -> togglePlay()
            "shotsProcess" -> startShotsProcess()
        }
    }

    private fun logSkipped() {
        window.nativeUi.showToast(
            "take skipped because screenshot is being taken",
            ScreenPresenter.ClipLength.SHORT,
        )
    }

    private fun runScreenshot() {
        takeScreenshot()
    }

    private fun takeScreenshot() {
        // The bundle for the current step of the run; its locale tag becomes the folder name.
        val bundle = Localization.getCities()[shotIndex]
        var path = "store_shots"
        path = "store_shots/" + bundle.id
        val device = DeviceInfo
        // The prefix is "tv" on TV; otherwise "t" on tablets and "p" on phones.
        val formFactor = if (device.isTablet()) "t" else "p"
        val prefix = if (device.isTv()) "tv" else formFactor
        val suffix = if (WinterDecorations.forceVisible) "_ny" else ""
        val shotId = currentShotId
        // Numeric ids join the prefix directly and others get an underscore: on a phone, "5" gives
        // "p5", while "airport" gives "p_airport".
        val name = if (shotId.toIntOrNull() == null) "_$shotId" else shotId
        // For example, a tablet in a winter build shooting "1" writes
        // "store_shots/<tag>/t1_ny.png".
        path = "$path/$prefix$name$suffix.png"
        // The capture and its dialogs run on the main thread.
        Clock.mainThread().execute { setFilePath(path) }
    }

    private fun startShot() {
        val hud = window.glView.hud
        val model = window.landscapeSession.momentModel
        // Marks the location and moment as changed and asks for validation, so the loaded weather
        // and times are applied together.
        model.markLocationChanged()
        model.moment.invalidate()
        model.requestValidate()
        model.moment.apply()

        // Only shot "2", and not on TV, freezes the time swipe tutorial without animation;
        // restoreOverrides undoes it.
        if (currentShotId == "2" && !DeviceInfo.isTv()) {
            freezeTime()
        }

        val folder = hud.inspectorFolderController.folder()
        val shot = shots.getValue(currentShotId)
        // TV always shows the full inspector; a tablet follows ambientEnabled and a phone follows
        // forecastVisible.
        val mode = if (DeviceInfo.isTv()) true
        else if (DeviceInfo.isTablet()) shot.ambientEnabled
        else shot.forecastVisible
        folder.setFullMode(mode)

        // Opens the landscape and sets the locale names for the current bundle with nothing to run
        // after; processNextShot calls the same step with the screenshot.
        runShotTasks(shotIndex) { }
    }

    private fun runShotTasks(index: Int, successListener: () -> Unit) {
        val momentModel = window.landscapeSession.momentModel
        val location = momentModel.location

        // currentShotId must name a shot here; loadShot and startShotsProcess check that before
        // the tasks run.
        val shot = shots[currentShotId]
        if (shot == null) throw IllegalStateException("Required value was null.")

        // Placeholder tasks that are marked done by hand: the locale task after names are set, the
        // landscape task after the landscape and its shot context are ready.
        val localeTask = NoopTask()
        localeTask.name = "locale"

        val landscapeTask = NoopTask()
        landscapeTask.name = "landscape"

        val composite = CompositeTask()
        composite.name = "asyncShot"
        composite.add(localeTask)
        composite.add(landscapeTask)
        // The success listener runs from the composite's finish callback, after both child tasks
        // are done.
        composite.setOnFinishCallbackFun { invokeAction(successListener) }
        composite.start()

        // Locale names are set on the main thread, while the landscape is opened from the current
        // thread.
        Clock.mainThread().post {
            runShotLoad(index, location, shot, localeTask)
        }

        // Ends the landscape task once the landscape, its season and the shot context are in
        // place.
        loadAndShow(shot.assetPackage) { finishTask(landscapeTask) }
    }

    private fun loadAndShow(id: String?, continuation: (() -> Unit)?) {
        var actualId = id
        // When the wanted landscape is already shown, nothing is opened; its controls and shot
        // context are still reset and loaded.
        if (actualId == window.glView.hud.landscape.requireInfo().id) {
            runAfterLandscapeReady(continuation)
            return
        }
        // A null id also keeps the current landscape and goes straight on.
        if (actualId != null) {
            // The photo id becomes a landscape URL built from the bundle's postcode for this shot,
            // or a fixed default when the bundle has none.
            if ("photo_lansdcape" == actualId) {
                val bundle = Localization.getCities()[shotIndex]
                // Postcodes depend on both the current locale bundle and the shot id.
                var postcode = bundle.postcodes[currentShotId]
                if (postcode == null) postcode = "640"
                actualId = "http://landscape." + StoreConfig.domain() + "/l/" + postcode
            }
            // With a null task nothing is opening, so the code falls through and goes on at once.
            val task = window.openLandscapeTask2(actualId, true)
            // After the open finishes, a running wait screen is waited out too, so the shot
            // context is not loaded under it.
            if (task != null) {
                task.onFinishSignal.listen(object : ObjectEventListener<TaskEvent> {
                    override fun onEvent(value: TaskEvent) {
                        val waitScreen = window.glView.waitScreen
                        if (waitScreen.isRunning) {
                            waitScreen.finishSignal.listen(object : ObjectEventListener<Any?> {
                                override fun onEvent(value: Any?) {
                                    runAfterLandscapeReady(continuation)
                                }
                            })
                        } else {
                            runAfterLandscapeReady(continuation)
                        }
                    }
                })
                return
            }
        }
        // Reached for a null id and when no open task was returned.
        runAfterLandscapeReady(continuation)
    }

    private fun applyShotName(location: Location3, shot: ShotInfo) {
        val info = checkNotNull(location.locationInfo)
        val cityName = shot.cityName
        // Without a cityName the location keeps its current name, but listeners are still
        // notified.
        if (cityName != null) {
            info.setName(cityName)
        }
        val manager = location.locationManager
        // Tells the location's listeners of the new name and wakes the location worker.
        manager.notifyLocationChanged()
        manager.pulseWorker()
    }

    private fun resetLandscape() {
        // Undoes the freeze and overlays, then returns the moment and weather to the location's
        // own data.
        restoreOverrides()
        TimeUtils.setFixedTime(0L)
        val model = window.landscapeSession.momentModel
        val location = model.location
        val moment = model.moment

        moment.resetLocalTime()
        moment.invalidate()
        // Dropping both JSON objects removes the shot's weather before the loader runs again.
        location.dom.current.setJson(null)
        location.dom.forecast.setJson(null)
        // Restarts the location's weather loading, so real weather replaces what the shot set.
        location.loader().reset()
        model.markLocationChanged()
        model.requestValidate()
    }

    fun enableOverlay() {
        shotOverlayActive = true
        val landscape = window.glView.hud.landscape
        val sky = landscape.requireView().sky
        // Moon at 58% of the sky width and 200 scaled units above the bottom: width 1000, height
        // 800 and scale 2 give (580, 400).
        sky.cachedMoonPosition = Vec2(sky.getWidth() * 0.58f, sky.height - 200 * landscape.requireView().scale)
        sky.invalidate()
        sky.validate()
    }

    private fun clearOverlay() {
        shotOverlayActive = false
        val hud = window.glView.hud
        val landscape = hud.landscape
        val view = landscape.requireView()
        val sky = view.sky
        sky.cachedMoonPosition = null
    }

    private fun freezeTime() {
        timeFrozen = true

        val controller = window.timeFreezeController
        // Skipping the animation makes the tutorial finger and label stand still in the
        // screenshot.
        controller.setSkipAnimation(true)
        controller.start()
    }

    private fun resetTimeFreeze() {
        timeFrozen = false
        val controller = window.timeFreezeController
        controller.setSkipAnimation(false)
        controller.stop()
    }

    private fun invokeAction(callback: () -> Unit) {
        callback.invoke()
    }

    private fun runShotLoad(index: Int, location: Location3, shot: ShotInfo, localeReady: NoopTask) {
        val bundle = Localization.getCities()[index]
        // The names are applied while the bundle's locale is active, so they match the
        // screenshot's language.
        Localization.withBundle(bundle) { applyShotOptions(shot, location, bundle, localeReady) }
    }

    private fun applyShotOptions(
        shot: ShotInfo,
        location: Location3,
        bundle: Localization.LocaleBundle,
        localeReady: NoopTask,
    ) {
        // With no current shot, no names are set, but the locale task is still marked done.
        if (currentShotId != "") {
            // Shot "2" uses the location names of shot "1"
            val cityCode = if (currentShotId == "2") "1" else currentShotId
            val locationInfo = location.locationInfo
            if (locationInfo == null) {
                throw IllegalStateException("Required value was null.")
            }
            // The bundle's name for the shot comes first, then the shot's own cityName; with
            // neither, the custom name is removed.
            val name = bundle.names[cityCode] ?: shot.cityName
            if (name != null) {
                locationInfo.setName(name)
            } else {
                locationInfo.clearName()
            }
            // The name change is applied before listeners are told, so they see the new name.
            locationInfo.apply()
            val manager = location.locationManager
            manager.notifyLocationChanged()
            manager.pulseWorker()
        }

        // Always reached unless locationInfo is null; runShotTasks waits for this before its
        // success listener.
        localeReady.done()
    }

    private fun finishTask(task: NoopTask) {
        task.done()
    }

    private fun runAfterLandscapeReady(continuation: (() -> Unit)?) {
        val hud = window.glView.hud
        val landscape = hud.landscape
        val landscapeController = hud.landscapeController
        // Stops any fling so the landscape stands still before the shot context is captured.
        landscapeController.controls().reset()

        // While a season is still loading, the context waits for the season signal, which fires
        // once.
        if (landscape.isSeasonLoading()) {
            landscape.seasonSignal.add(object : ObjectEventListener<Any?> {
                override fun onEvent(value: Any?) {
                    loadShotContext(continuation)
                }
            })
            return
        }
        loadShotContext(continuation)
    }

    /** Waits until the landscape's season is loaded, then loads the shot context (ShotLandscapeListener). */
    fun scheduleWaitForLandscape(callback: () -> Unit) {
        runAfterLandscapeReady(callback)
    }

    /** Loads the shot context now that the season is in (ShotSeasonListener). */
    fun scheduleLoadContext(callback: () -> Unit) {
        loadShotContext(callback)
    }

    private fun loadShotContext(callback: (() -> Unit)?) {
        val hud = window.glView.hud
        val landscape = hud.landscape
        // The landscape loads the context for the shot id; the callback runs when it has finished.
        landscape.captureShot("" + currentShotId) { finishLoadContext(callback) }
    }

    private fun finishLoadContext(callback: (() -> Unit)?) {
        // Only the airport shot puts the moon at a fixed place; restoreOverrides removes it for
        // the next shot.
        if (currentShotId == "airport") {
            enableOverlay()
        }
        callback?.invoke()
    }

    private fun advanceShot() {
        shotInProgress = false
        // One capture is done, so the guard is cleared and the run moves to the next locale
        // bundle.
        shotIndex += 1
        // After the last bundle the run ends: with 3 bundles, the index goes 0, 1, 2, then 3
        // equals the size, so it returns to 0 and stops.
        if (shotIndex == Localization.getCities().size) {
            shotIndex = 0
            processRunning = false
            return
        }
        // Single captures outside a run stop here; only a running process takes the next bundle.
        if (processRunning) {
            processNextShot()
        }
    }

    private fun restoreOverrides() {
        // Each override is undone only if its flag is set, so calling this with nothing active
        // does nothing.
        if (timeFrozen) {
            resetTimeFreeze()
        }
        if (overlayActive) {
            clearRuler()
        }
        if (shotOverlayActive) {
            clearOverlay()
        }
    }

    private fun buildShotMap(): Map<String, ShotInfo> {
        val map = mutableMapOf<String, ShotInfo>()
        // Ids "1" and "2" are built in one of two sets, depending on forced winter decorations;
        // all other shots are the same in both.
        if (WinterDecorations.forceVisible) {
            run {
                val shot = ShotInfo()
                shot.weatherState = "currentWinter"
                shot.forecastState = "forecastWinter"
                shot.startTime = TimeUtils.createTime(2017, 1, 11, 10, 30, 0)
                shot.endTime = TimeUtils.createTime(2017, 1, 11, 18, 30, 0)
                shot.ambientEnabled = true
                shot.assetPackage = "com.yowindow.village"
                map["1"] = shot
            }
            run {
                val shot = ShotInfo()
                shot.weatherState = "currentWinter"
                shot.forecastState = "forecastWinter"
                shot.startTime = TimeUtils.createTime(2017, 1, 11, 10, 30, 0)
                shot.ambientEnabled = false
                shot.assetPackage = "com.yowindow.village"
                map["2"] = shot
            }
        } else {
            run {
                val shot = ShotInfo()
                shot.weatherState = "currentSummerDay"
                shot.forecastState = "forecastSummer"
                shot.startTime = TimeUtils.createTime(2015, 6, 10, 6, 20, 0)
                shot.forecastStartTime = TimeUtils.createTime(2015, 1, 10, 9, 30, 0)
                shot.ambientEnabled = true
                shot.forecastVisible = true
                shot.assetPackage = "com.yowindow.village"
                map["1"] = shot
            }
            run {
                val shot = ShotInfo()
                shot.weatherState = "currentSummerDay"
                shot.forecastState = "forecastSummer"
                shot.startTime = TimeUtils.createTime(2015, 6, 10, 6, 20, 0)
                shot.forecastStartTime = TimeUtils.createTime(2015, 6, 10, 9, 30, 0)
                shot.endTime = TimeUtils.createTime(2015, 6, 10, 20, 0, 0)
                shot.forecastEndTime = TimeUtils.createTime(2015, 6, 10, 21, 0, 0)
                shot.forecastVisible = true
                shot.ambientEnabled = false
                shot.assetPackage = "com.yowindow.village"
                map["2"] = shot
            }
        }

        // The shots from here on are added in both cases.
        run {
            val shot = ShotInfo()
            shot.weatherState = "currentSummerNight"
            shot.forecastState = "forecastSummer"
            shot.startTime = TimeUtils.createTime(2015, 6, 2, 0, 35, 0)
            shot.ambientEnabled = false
            shot.assetPackage = "com.yowindow.airport"
            shot.cityName = "New York"
            map["airport"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.ambientEnabled = true
            shot.assetPackage = "com.yowindow.seaside"
            shot.cityName = "Bali"
            shot.weatherState = "currentSummerDay"
            shot.forecastState = "forecastSummer"
            shot.startTime = TimeUtils.createTime(2015, 5, 10, 9, 15, 0)
            shot.endTime = TimeUtils.createTime(2015, 5, 11, 18, 54, 0)
            map["seaside"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentWinter"
            shot.forecastState = "forecastWinter"
            shot.startTime = TimeUtils.createTime(2015, 12, 25, 11, 12, 0)
            shot.ambientEnabled = true
            shot.assetPackage = "com.yowindow.oriental"
            shot.cityName = "Tokyo"
            map["5"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentThunderstorm"
            shot.forecastState = "forecastThunderstorm"
            shot.startTime = TimeUtils.createTime(2014, 7, 22, 14, 5, 0)
            shot.forecastStartTime = TimeUtils.createTime(2014, 2, 10, 8, 30, 0)
            shot.forecastVisible = true
            shot.ambientEnabled = true
            shot.assetPackage = "com.yowindow.town"
            shot.cityName = "Prague"
            map["6"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentWinter"
            shot.forecastState = "forecastWinter"
            shot.startTime = TimeUtils.createTime(2015, 1, 1, 11, 12, 0)
            shot.assetPackage = "com.yowindow.americana"
            shot.forecastVisible = true
            shot.ambientEnabled = true
            shot.cityName = "Mansfield"
            map["americana"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentAutumnDay"
            shot.forecastState = "forecastAutumn"
            shot.startTime = TimeUtils.createTime(2015, 10, 10, 17, 15, 0)
            shot.assetPackage = "com.yowindow.valley"
            shot.forecastVisible = false
            shot.ambientEnabled = true
            shot.cityName = "Innsbruck"
            map["8"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentFair"
            shot.forecastState = "forecastThunderstorm"
            shot.startTime = TimeUtils.createTime(2015, 10, 10, 16, 30, 0)
            shot.assetPackage = "photo_lansdcape"
            shot.forecastVisible = false
            shot.ambientEnabled = true
            shot.cityName = "New York"
            map["9"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentSummerDay"
            shot.forecastState = "forecastSummer"
            shot.startTime = TimeUtils.createTime(2015, 5, 10, 9, 15, 0)
            shot.endTime = TimeUtils.createTime(2015, 5, 12, 15, 0, 0)
            shot.assetPackage = "com.yowindow.station"
            shot.forecastVisible = false
            shot.ambientEnabled = false
            shot.cityName = "Budapest"
            map["10"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentThunderstorm"
            shot.forecastState = "forecastThunderstorm"
            shot.cityName = "Atlantic ocean"
            shot.startTime = TimeUtils.createTime(2021, 7, 22, 14, 5, 0)
            shot.endTime = TimeUtils.createTime(2021, 7, 23, 6, 4, 0)
            shot.forecastStartTime = TimeUtils.createTime(2021, 2, 10, 8, 30, 0)
            shot.ambientEnabled = true
            shot.assetPackage = "com.yowindow.ocean"
            map["ocean_sunrise"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentAutumnDay"
            shot.forecastState = "forecastAutumn"
            shot.startTime = TimeUtils.createTime(2017, 10, 11, 10, 30, 0)
            shot.endTime = TimeUtils.createTime(2017, 10, 14, 14, 15, 0)
            shot.ambientEnabled = true
            shot.assetPackage = "com.yowindow.village"
            map["11"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentWinter"
            shot.forecastState = "forecastWinter"
            shot.startTime = TimeUtils.createTime(2017, 1, 11, 18, 30, 0)
            shot.endTime = TimeUtils.createTime(2017, 1, 13, 19, 0, 0)
            shot.ambientEnabled = false
            shot.assetPackage = "com.yowindow.village"
            map["12"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentWinter"
            shot.forecastState = "forecastWinter"
            shot.startTime = TimeUtils.createTime(2017, 1, 11, 18, 30, 0)
            shot.endTime = TimeUtils.createTime(2017, 1, 13, 20, 27, 0)
            shot.ambientEnabled = false
            shot.assetPackage = "com.yowindow.town"
            shot.cityName = "Prague"
            map["13"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentSummerDay"
            shot.forecastState = "forecastSummer"
            shot.startTime = TimeUtils.createTime(2015, 7, 10, 6, 20, 0)
            shot.forecastStartTime = TimeUtils.createTime(2015, 1, 10, 9, 30, 0)
            shot.ambientEnabled = true
            shot.forecastVisible = true
            shot.assetPackage = "com.yowindow.village2"
            map["village_summer"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentThunderstorm"
            shot.forecastState = "forecastSummer"
            shot.startTime = TimeUtils.createTime(2015, 7, 10, 12, 20, 0)
            shot.forecastVisible = false
            shot.assetPackage = "com.yowindow.village2"
            map["village_disaster"] = shot
        }

        run {
            val shot = ShotInfo()
            shot.weatherState = "currentFrost"
            shot.forecastState = "forecastFrost"
            shot.startTime = TimeUtils.createTime(2017, 1, 11, 10, 30, 0)
            shot.endTime = TimeUtils.createTime(2017, 1, 11, 18, 30, 0)
            shot.assetPackage = "com.yowindow.village2"
            map["village_new_year"] = shot
        }

        return map
    }

    companion object
}

/** Shows the location of the id (selected on the main thread; the GL side follows by its own post). */
private fun Location3.setLocationId(id: String) = select(id) {}

/** The location's weather: its current weather and forecast, as loaded or as a shot sets them. */
private val Location3.dom: LocationWeather
    get() = weather

/**
 * Null when the location has no info; applyShotName and applyShotOptions both require it.
 */
private val Location3.locationInfo: LocationInfo?
    get() = getLocationInfo()

/**
 * The location's weather loader, which resetLandscape restarts.
 */
private fun Location3.loader(): LocationWeather = locationLoader

/** Loads the location's real weather again, after a shot's weather is dropped. */
private fun LocationWeather.reset() = start()

/** The current weather from a weather file, read as a METAR record of the location. */
private fun CurrentWeather.setJson(json: JsonObject?) = setMetar(json)

/**
 * Removes a name set by a shot, so the location's own name shows.
 */
private fun LocationInfo.clearName() = clearCustomName()

/** The moment's time zone, in hours. */
private fun Moment.getTimeZoneOffset(): Float = getTimeZone()

/** The moment follows the clock again. */
private fun Moment.resetLocalTime() = setLive()

/**
 * Clears the moment's cache so its values are computed again on the next validation.
 */
private fun Moment.invalidate() = resetCache()

/** Tells the moment's listeners of the change. */
private fun Moment.apply() {
    notifyChanged()
}

/** Saves the screen to the file at the path: what MainWizardHost's createExportTask gives. */
private fun ScreenPresenter.captureScreen(path: String, mode: Int): ExportScreenshotFileTask =
    createExportTask(path, mode, null)

/**
 * Shows the text as a short message on the screen, for the given length.
 */
private fun ScreenPresenter.showToast(text: String, length: ScreenPresenter.ClipLength) = setClipLength(text, length)

/** A list of the items, by MainWizardHost's createListAdapter. */
private fun ScreenPresenter.createMenu(items: List<ListMenuItem>): ListDialog = createListAdapter(ArrayList(items))

/** A message with no buttons, hidden when the work is done. */
private fun ScreenPresenter.createProgress(): MessageDialog = getView()

/**
 * The progress dialog's text under its title.
 */
private fun MessageDialog.setMessage(value: String) = setText(value)

/** The menu has been shown and is closed again. */
private fun ListDialog.setOnShown(callback: (ListDialog) -> Unit) {
    dismissCallback = callback
}

/**
 * Called with the chosen item; the menu hands it to onLandscapeEvent.
 */
private fun ListDialog.setOnItemSelected(callback: (ListMenuItem) -> Unit) {
    itemClickCallback = callback
}

/** The HUD screen of the view. */
private val YoGlView.hud: LandscapeHudScreen
    get() = screen

/**
 * The wait screen shown while a landscape opens.
 */
private val YoGlView.waitScreen: WaitScreenController
    get() = waitScreenController

/**
 * True while the wait screen is still shown; loadAndShow then waits for finishSignal.
 */
private val WaitScreenController.isRunning: Boolean
    get() = isRunning()

/**
 * Emitted when the wait screen finishes; loadAndShow goes on from there.
 */
private val WaitScreenController.finishSignal: FunctionSignal
    get() = onFinishSignal

/** The landscape shown: its isPlay runs and stops its animation. */
private fun LandscapeController.player(): Landscape = screen.landscape

/** The touch controls of the landscape (pan and zoom). */
private fun LandscapeController.controls(): LandscapeTouchController = screen.controller

/** The landscape stands still: a fling's inertia stops. */
private fun LandscapeTouchController.reset() = stopInertia()

/**
 * True once a season load has been asked for and is still pending, so the shot context has to
 * wait.
 */
private fun Landscape.isSeasonLoading(): Boolean = isSeasonLoadRequested

/** The listener hears the next emit only (the season finishes loading once). */
private fun ActionSignal.add(listener: ObjectEventListener<Any?>) = addActionDeferred { listener.onEvent(null) }

/**
 * The sky of the landscape view, whose moon position the overlays set and clear.
 */
private val LandscapeView.sky: SkyModel
    get() = getSkyModel()

/** The moon's place has changed: the sky sends out its changes on its next validation. */
private fun SkyModel.invalidate() {
    getPendingChanges()
}

/**
 * The controller is its own folder; the function only gives startShot a name for the call.
 */
private fun InspectorController.folder(): InspectorController = this

/** Shows the inspector folder full (with the forecast) or mini, at once, without animation. */
private fun InspectorController.setFullMode(full: Boolean) {
    inspectorPanel.fullMode = full
    setOpenProgress(if (full) 1f else 0f)
}

/** The time swipe tutorial, whose finger and label stand still with skipAnimation. */
private val AppWindow.timeFreezeController: TutorialTimeSwipeController
    get() = timeSwipeTutorialController

/** Runs the block with the bundle's locale, units and time format applied. */
private fun Localization.withBundle(bundle: Localization.LocaleBundle, block: () -> Unit) = setupLocale(bundle, block)

/** The folder name of the bundle's shots: its locale tag. */
private val Localization.LocaleBundle.id: String?
    get() = localeTag
