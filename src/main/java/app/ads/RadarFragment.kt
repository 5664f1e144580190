/*
 * Shows a map with animated radar tile overlays, a timeline seek bar carrying weather cells, and a
 * precipitation legend. onCreate reads the arguments to settle the user location, the resolved
 * location id, the region category, the API variant and the base URL. onViewCreated builds the
 * views, creates the map controller and starts the weather load; when the map reports ready,
 * onMapReady builds the tile overlay controller and wires its events. Weather-cell changes and
 * successful tile loads both feed updateTimeBarState, which folds the two load states into one
 * timeline state. Seek-bar drags and the play button drive the tile overlay controller, which
 * reports frame indexes back to move the timeline.
 */
package app.ads

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.activity.BaseFragment
import app.credentials.Credentials
import app.host.Host
import app.locale.LocaleManager
import app.location2.Location3
import app.location2.LocationCache
import app.platform.AppServices
import app.system.SystemContext
import app.time.TimeUtils
import app.ui.AnimationHelper
import app.util.BundleUtils
import app.util.ContextUtils
import app.util.DimenUtils2
import java.util.Objects
import debug.DebugFlags
import device.DeviceInfo
import app.device.info.LocationPermissions
import app.checker.CheckerDrawable
import rallelix.radar.AuthProvider
import rallelix.radar.RallelixWebClient
import rallelix.radar.RadarTileFetcher
import forecast.RallelixRequestFactory
import loading.LoadState
import app.analytics.Logger
import map.tiles.TileScreenBounds
import geo.GeoPoint
import geo.GeoRegion
import map.core.MapController
import map.core.MapProjection
import map.core.MarkerIcon
import map.core.ScreenPoint
import radar.tile.LocationCategory
import radar.tile.RadarSource
import radar.tile.RadarTimestamp
import radar.tile.RegionClassifier
import radar.tile.TileOverlayController
import radar.tile.TileParamsWithState
import app.res.BoolRes
import res.ColorRes
import res.DimenRes
import pelbevik.IconResources
import res.MapStyles
import rs.core.print
import support.ClockLayoutBuilder
import textformat.KeyValueFormatter
import tiles.TileState
import uikit.ProgressBarTint
import ui.ViewUtils
import weather.WeatherCellsController
import yo.app.R
import yo.app.view.ads.AndroidBannerController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.YoRadar
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar
import java.util.ArrayList
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

class RadarFragment : BaseFragment() {
    /**
     * Set true in onDestroyView and false again in onViewCreated; setTimelineProgress and
     * onTimelineProgressChanged check it so controller callbacks that arrive after the view is
     * gone do nothing.
     */
    private var destroyed = false
    /**
     * Makes setupPlayButton add its play and pause observers once per view even though
     * onTilesLoaded can run again; reset in onViewCreated because each new view has new buttons.
     */
    private var playObserversAdded = false

    /**
     * Camera target and home marker position. onCreate sets it from the arguments, from
     * geolocation or the home position, or from the resolved location's position.
     */
    lateinit var userLocation: GeoPoint
    private lateinit var controlBar: RadarTimeControlBar
    private lateinit var map: MapController
    /**
     * True from onMapReady until onDestroyView; onStart requests asynchronous map creation only
     * while it is false.
     */
    private var mapReady = false
    /**
     * The active play button: separatePlayButton in portrait, replaced by the control bar's own
     * button in landscape inside setupControls.
     */
    private lateinit var playButton: RadarPlayButton
    private lateinit var separatePlayButton: RadarPlayButton
    private lateinit var tileOverlayController: TileOverlayController
    private lateinit var mapProjection: MapProjection
    private lateinit var weatherCellsController: WeatherCellsController
    private lateinit var mapTouchInterceptView: MapTouchInterceptView
    /**
     * Starts true and is false only between onStart and onStop; read from outside through
     * isStopped.
     */
    private var stopped = true

    val isStopped: Boolean
        get() = stopped

    /**
     * Written by hasInterceptingTile when a touch lands on an error-state tile, then read and
     * cleared by the onTileClick handler wired in onMapReady.
     */
    private var selectedTile: TileParamsWithState? = null
    /**
     * Installed as the intercept view's hitTest in onMapReady and removed in onDestroyView, so the
     * lambda's reference to this fragment does not outlive the view.
     */
    private val touchFilter: (MotionEvent) -> Boolean = { ev -> hasInterceptingTile(this, ev) }

    private var bannerController: AndroidBannerController? = null
    private lateinit var apiBaseUrl: String
    private lateinit var resolvedLocationId: String
    /**
     * Passed as the variant of TileOverlayController; onCreate picks 0 or 1 from the region and
     * remote config.
     */
    private var radarApiVersion = 1
    /**
     * When true, onMapReady attaches an auth provider to the web client before any tile requests
     * are built.
     */
    private var authEnabled: Boolean = false
    /**
     * Holds UNITED_STATES until onCreate replaces it with the classifier's result for the chosen
     * location.
     */
    private var locationCat: LocationCategory
    private lateinit var timeBadge: TextView
    /**
     * Either the control bar's legend or the landscape bottom legend, chosen by orientation in
     * onViewCreated.
     */
    private lateinit var myLegendSection: View
    /**
     * Touch interceptor over the time controls; updateTimeControlLayout gives it the control
     * wrapper's height.
     */
    private lateinit var timeControlTouchInterceptor: View

    /**
     * Without instance retention, a configuration change builds a new fragment, so the
     * orientation-dependent views below are chosen afresh.
     */
    init {
        setRetainInstance(false)
        locationCat = LocationCategory.UNITED_STATES
        authEnabled = false
        logTag = "RadarFragment"
    }

    private fun hasUnlimitedLicense(): Boolean {
        return YoModel.licenseManager.isUnlimited
    }

    /**
     * Runs once per map, through the onMapReady.once subscription made in onViewCreated. Centres
     * the camera at zoom 6 on userLocation with a marker, builds the chain web client, tile
     * fetcher, request factory, TileOverlayController, subscribes to the controller's events and
     * only then calls showOverlays so no load result is missed.
     */
    private fun onMapReady(map: MapController) {
        this.map = map

        map.uiSettings.setZoomControlsEnabled(false)
        mapProjection = map.mapProjection
        // The radar style is applied only when the boolean resource enables it; otherwise the map
        // keeps its default style.
        if (resources.getBoolean(BoolRes.useRadarStyle)) {
            map.loadStyle(MapStyles.radar)
        }


        map.moveCamera(this.userLocation, 6)
        Logger.info("YoRadar::RadarFragment", "onMapReady: locationCat=%s", locationCat)
        mapReady = true
        val homeGeoPoint = GeoPoint(userLocation.latitude, userLocation.longitude)
        val markerOptions = MarkerIcon(
            IconResources.radarMarker,
            homeGeoPoint,
            0.9f
        )
        map.addMarkerFromResource(markerOptions)
        val webClient = RallelixWebClient(apiBaseUrl)
        // Each fetchAuth call builds fresh data: a random UUID as the access token, expiresIn of
        // 86400 (24*60*60) and the current time in milliseconds.
        if (authEnabled) {
            webClient.setAuthProvider(object : AuthProvider {
                override fun fetchAuth(): AuthenticationData {
                    val auth = AuthenticationData()
                    auth.accessToken = UUID.randomUUID().toString()
                    auth.expiresIn = 24 * 60 * 60
                    auth.timestamp = System.currentTimeMillis()
                    return auth
                }
            })
        }
        val tileFetcher = RadarTileFetcher(webClient)
        // The map's transparency setting is handed to the request factory as its compressed flag.
        val transparency = map.getApplyTransparencyToTiles()
        val radarRequestFactory = RallelixRequestFactory(
            rallelixClient = tileFetcher,
            compressed = transparency
        )
        tileOverlayController = TileOverlayController(
            map = map,
            locationCategory = locationCat,
            variant = radarApiVersion,
            requestFactory = radarRequestFactory
        )
        // Both restore calls get a checker PNG rendered by CheckerDrawable, with false for the
        // registry and true for the cache.
        tileOverlayController.restoreTileRegistry(CheckerDrawable.renderPng(requireActivity(), false))
        tileOverlayController.restoreTileCache(CheckerDrawable.renderPng(requireActivity(), true))
        // Moves the seek bar during playback; setTimelineProgress ignores frames after destruction
        // or before the control bar exists.
        tileOverlayController.frameIndexEvent.on { frameIndex: Int -> setTimelineProgress(frameIndex) }
        // On pause the time badge fades out and the button goes back to its play action.
        tileOverlayController.pauseEvent.observe {
            hideTimeBadge()
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        // On playback the badge shows the moment at the seek bar's current progress, not at an
        // index carried by the event.
        tileOverlayController.playbackEvent.observe {
            showTimeBadge(controlBar.timeLineSeekBar.seekBarWithLabel.progress)
        }
        tileOverlayController.setZoomListener { zoom: Int ->
            if (DebugFlags.zoomToast) {
                Toast.makeText(
                    activity,
                    "Zoom changed to $zoom",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Hit test and click work as a pair: touchFilter records selectedTile, then this handler
        // re-checks the raw touch point against that tile's screen rectangle before forwarding it.
        // checkNotNull throws if a click arrives without a preceding successful hit test, and
        // selectedTile is cleared whether or not the point matched.
        mapTouchInterceptView.hitTest = touchFilter
        mapTouchInterceptView.onTileClick.on { e: MotionEvent ->
            val tile = checkNotNull(selectedTile)
            val rect = TileScreenBounds.toScreenRect(mapProjection, tile.baseTileParams)
            if (rect.contains(e.rawX, e.rawY)) {
                tileOverlayController.onTileTouched(tile)
            }
            selectedTile = null
        }
        // The loading-started event shows the progress bar and the time-moment event hides it, as
        // the log lines mark.
        tileOverlayController.tilesEvent.on { event: Any? ->
            Logger.info("YoRadar::RadarFragment", "onLoadingStarted: %s", event)
            setProgressVisible(true)
        }
        tileOverlayController.timeMomentEvent.observe {
            Logger.info("YoRadar::RadarFragment", "onLoadingFinished")
            setProgressVisible(false)
        }
        // A loaded state continues in onTilesLoaded; an error state sets the timeline to ERROR,
        // which offers the retry handled in setupControls.
        tileOverlayController.loadStateEvent.observe { loadStateEvent ->
            if (loadStateEvent.isLoaded()) {
                onTilesLoaded()
                return@observe
            }
            if (loadStateEvent.isError()) {
                // A null activity means the fragment is detached, so no views or toasts are
                // touched.
                if (activity == null) return@observe
                setProgressVisible(false)
                controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.ERROR)

                // Posting to the control bar queues the toast on that view's message queue instead
                // of showing it inside the event callback.
                controlBar.post {
                    val toast = Toast.makeText(
                        activity,
                        LocaleManager.getString("Network error"),
                        Toast.LENGTH_SHORT
                    )
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }

        // Starts loading overlays; every handler above is already registered, so the first
        // load-state change is observed.
        tileOverlayController.showOverlays()

        // The buttons below drive the controller directly: reset, debug overlay toggle, zoom in
        // and out, cache disable and a state dump.
        findView(R.id.reset_tiles).setOnClickListener { tileOverlayController.resetCurrentOverlay() }
        val debugTilesToggle = findView(R.id.show_debug_tiles)
        debugTilesToggle.setOnClickListener { tileOverlayController.toggleDebugOverlay() }

        findView(R.id.zoom_in)
            .setOnClickListener { tileOverlayController.zoomIn() }

        findView(R.id.zoom_out)
            .setOnClickListener { tileOverlayController.zoomOut() }
        findView(R.id.test1)
            .setOnClickListener { tileOverlayController.requestFactory.cacheEnabled = false }

        findView(R.id.dump_state)
            .setOnClickListener { tileOverlayController.dumpState() }
    }

    /**
     * Playback needs at least two time moments, so with 0 or 1 this returns and the play button
     * stays disabled as onViewCreated left it. Otherwise it builds the timeline and play
     * observers, sizes the touch interceptor, enables play and recomputes the bar state.
     */
    private fun onTilesLoaded() {
        Objects.requireNonNull(tileOverlayController, "myTileOverlayController is null already")
        if (!::tileOverlayController.isInitialized) {
            val isMain = SystemContext.getInstance().isMainThread
            val message = String.format("%s, isMain=%b", "myTileOverlayController is null already", isMain)
            Logger.reportError(message)
            return
        }
        // For example, a single moment returns here and the timeline keeps whatever state it had.
        if (tileOverlayController.timeMoments.size <= 1) {
            return
        }
        setupPlayButton()
        updateTimeControlLayout()
        playButton.enable()
        updateTimeBarState()
        // While weather cells are still loading the progress bar stays visible, so it covers both
        // loads; it is hidden only when that load is not in progress.
        if (weatherCellsController.getChangeSignal().get() == LoadState.PROGRESS) {
            return
        }
        setProgressVisible(false)
    }

    /**
     * Reverses the array in place when the RTL resource flag is set, swapping from both ends
     * toward the middle. With 10 colours N is 5, so 0↔9 through 4↔5; with 2 colours one swap; an
     * odd middle element stays put. Because it mutates the caller's array, it relies on
     * setupLegend building fresh arrays each call.
     */
    private fun reverseIfRtl(colors: IntArray) {
        if (resources.getBoolean(BoolRes.reverseForRtl)) {
            val n = colors.size
            var i = 0
            val N = colors.size / 2
            while (i < N) {
                val k = colors[n - 1 - i]
                colors[n - 1 - i] = colors[i]
                colors[i] = k
                i++
            }
        }
    }

    /**
     * Views are looked up on every call; the tint and the accent background are reapplied each
     * time and only the visibility depends on the argument.
     */
    private fun setProgressVisible(visible: Boolean) {
        val progressBar = findView(R.id.progress_bar) as ProgressBar
        ProgressBarTint.setColor(progressBar, ColorRes.progressTint)
        ViewUtils.setVisible(progressBar, visible)
        // background
        val linearLayout = findView(R.id.horizontal_progress_section)
        linearLayout.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                ColorRes.accent
            )
        )
    }

    /**
     * For each of the three sections it builds a left-to-right gradient from that section's colour
     * stops, rounds its corners and sets the localized title. On tablets the middle section's
     * image is widened to fit its title.
     */
    private fun setupLegend(view: View) {
        var dp: Int
        val sectionIds = intArrayOf(R.id.section_1, R.id.section_2, R.id.section_3)
        // ARGB colour stops per section: ten for the first, two for each of the others. They are
        // created anew on every call, so reverseIfRtl never reverses an already reversed array.
        val colors = arrayOf(
            intArrayOf(
                0xFF00E182.toInt(),
                0xFF00C855.toInt(),
                0xFF00A541.toInt(),
                0xFF008737.toInt(),
                0xFF006E32.toInt(),
                0xFF005F28.toInt(),
                0xFFFFEB00.toInt(),
                0xFFF56400.toInt(),
                0xFFEB008C.toInt(),
                0xFF7C007C.toInt()
            ),
            intArrayOf(
                0xFFFFC8DE.toInt(),
                0xFF8C0A69.toInt()
            ),
            intArrayOf(
                0xFF3CF0FA.toInt(),
                0xFF050055.toInt()
            )
        )
        val titles = arrayOf<String?>(
            LocaleManager.getString("Rain"),
            LocaleManager.getString("Sleet"),
            LocaleManager.getString("Snow")
        )
        var i = 0
        val n = 3
        while (i < n) {
            val section = view.findViewById<View>(sectionIds[i])
            val image = section.findViewById<View>(R.id.image)
            val sectionColors = colors[i]
            reverseIfRtl(sectionColors)
            val drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, sectionColors)
            dp = resources.getDimensionPixelSize(R.dimen.radar_legend_corner_radius)
            drawable.setCornerRadius(dp.toFloat())
            image.setBackground(drawable)
            val title = section.findViewById<TextView>(R.id.title)
            title.setText(titles[i])
            if (i == 1 && DeviceInfo.isTablet()) {
                // Measuring with 0, 0 passes unspecified specs, which yields the title's natural
                // width for the calculation below.
                title.measure(0, 0)
                val textWidth = title.getMeasuredWidth()
                val params = image.getLayoutParams()
                val padding = resources.getDimensionPixelSize(DimenRes.legendPadding)

                dp = 60
                // The width is the larger of toPx(60) and the text width minus both paddings; for
                // example, text width 200 and padding 10 give 180, used unless toPx(60) is larger.
                params.width = max(
                    DimenUtils2.toPx(
                        requireActivity(),
                        dp
                    ), textWidth - padding * 2
                )
                image.setLayoutParams(params)
            }
            i++
        }
    }

    /**
     * Copies the control wrapper's current height, so it only gives a useful size after that
     * wrapper has been laid out; onTilesLoaded calls it once tiles are in.
     */
    private fun updateTimeControlLayout() {
        val barWrapper = findView(R.id.control_wrapper)
        val lp = timeControlTouchInterceptor.layoutParams
        lp.height = barWrapper.getHeight()
        timeControlTouchInterceptor.layoutParams = lp
        if (isLandscape) {
            myLegendSection.visibility = View.VISIBLE
        }
    }

    /**
     * Reached only from updateTimeBarState when tiles are loaded and weather succeeded. Hands a
     * copy of the time moments to the weather controller, then lays out and fills the
     * weather-cells bar; check throws if the bar is not ready.
     */
    private fun showWeatherCells() {
        print("YoRadar::RadarFragment", "showWeatherCells")
        controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADED)
        var timeMoments = ArrayList<RadarTimestamp>(tileOverlayController.timeMoments)
        weatherCellsController.setHourlyWeather(timeMoments)
        var weatherCellsBar = controlBar.timeLineSeekBar.weatherCellsBar
        check(weatherCellsBar.isReady())
        weatherCellsController.updateBarLayout(weatherCellsBar)
        weatherCellsBar.setWeatherCells(weatherCellsController.getWeatherCells())
    }

    /**
     * Maps the tile and weather load states to one timeline state; branch order matters because
     * weather progress is tested first. Weather in progress gives LOADING_WEATHER with tiles
     * loaded, else LOADING. Weather succeeded shows cells with tiles loaded, ERROR with tiles
     * failed, else LOADING. Weather failed gives ERROR_LOADING_WEATHER with tiles loaded, ERROR
     * with tiles failed, else LOADING. Before the map is ready the tile flags are both false, so a
     * weather success gives LOADING.
     */
    private fun updateTimeBarState() {
        val tilesLoaded = ::tileOverlayController.isInitialized &&
            tileOverlayController.loadStateEvent.get().isLoaded()
        val tilesLoadingFailed = ::tileOverlayController.isInitialized &&
            tileOverlayController.loadStateEvent.get().isError()
        val weatherCellsLoadState = weatherCellsController.getChangeSignal().get()
        val weatherCellsLoadInProgress = (weatherCellsLoadState == LoadState.PROGRESS)
        val weatherCellsLoadSucceeded = (weatherCellsLoadState == LoadState.SUCCESS)
        val weatherCellsLoadFailed = (weatherCellsLoadState == LoadState.ERROR)
        // Example: tiles loaded while weather is still in progress lands here, and the weather
        // change signal later calls this method again to move to the cells.
        if (tilesLoaded && weatherCellsLoadInProgress) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADING_WEATHER)
        } else if (weatherCellsLoadInProgress) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADING)
        } else if (tilesLoaded && weatherCellsLoadSucceeded) {
            showWeatherCells()
        } else if (tilesLoadingFailed && weatherCellsLoadSucceeded) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.ERROR)
        } else if (weatherCellsLoadSucceeded) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADING)
        } else if (tilesLoaded && weatherCellsLoadFailed) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.ERROR_LOADING_WEATHER)
        } else if (tilesLoadingFailed && weatherCellsLoadFailed) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.ERROR)
        } else if (weatherCellsLoadFailed) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADING)
        } else {
            print("YoRadar::RadarFragment", "updateTimeBarState: unexpected")
        }
    }

    /**
     * frameIndex must be a valid index into timeMoments. The moment's epoch millis are shifted
     * into the weather location's time zone and formatted; the moment marked isNow shows LIVE
     * instead, except for the NWS_RADAR source, which keeps the clock time.
     */
    private fun showTimeBadge(frameIndex: Int) {
        val momentList = tileOverlayController.timeMoments
        var timestamp = momentList[frameIndex]
        val epochMillis = timestamp.epochMillis
        // checkNotNull throws if the weather location has no info yet.
        val weatherInfo = checkNotNull(weatherCellsController.location.info)
        val timeZone = weatherInfo.getTimeZone()
        val time = TimeUtils.gmtToLocal(epochMillis, timeZone)
        var text = TimeLineSeekBar.formatTime(time)
        if (tileOverlayController.getRadarSource() != RadarSource.NWS_RADAR) {
            if (timestamp.isNow) {
                text = LocaleManager.getString("LIVE")
            }
        }
        timeBadge.text = text
        timeBadge.visibility = View.VISIBLE
    }

    /**
     * Returns with no change on an empty list. Initial progress is the first isNow index, or -1 if
     * none is marked. Each moment becomes a labelled point at i/(size-1); with 5 moments and now
     * at index 3 the max is 4, fractions are 0, 0.25, 0.5, 0.75, 1 and progress starts at 3.
     * onTilesLoaded only reaches here with at least two moments, so the divisor is never zero.
     */
    private fun setupTimeline() {
        val timeline = controlBar.timeLineSeekBar
        val moments = tileOverlayController.timeMoments
        if (moments.isEmpty()) return
        val nowLabel = LocaleManager.getString("LIVE")
        // set progress to timestamp moment with isNow == true
        var i = 0
        var maxProgress = -1
        for (moment in moments) {
            if (moment.isNow) {
                maxProgress = i
                break
            }
            i++
        }

        timeline.setMax(moments.size - 1)

        val datePoints = ArrayList<ClockLayoutBuilder>()

        i = 0
        val weatherInfo = checkNotNull(weatherCellsController.location.info)

        for (timestamp in moments) {
            val moment = timestamp
            val label: String
            if (moment.isNow) {
                label = nowLabel
            } else {
                val time = TimeUtils.gmtToLocal(moment.epochMillis, weatherInfo.getTimeZone())
                label = TimeLineSeekBar.formatTime(time)
            }
            val progressFraction = i.toFloat() / (moments.size - 1)
            datePoints.add(
                ClockLayoutBuilder(
                    label,
                    moment.isNow,
                    moment.epochMillis,
                    progressFraction
                )
            )
            i += 1
        }
        timeline.setValues(datePoints)
        timeline.setProgress(maxProgress)
        timeline.setProgressChangeListener(object : TimeLineSeekBar.ProgressChangeListener {
            // Drops callbacks that repeat the last value so switchTimeMoment is not called twice
            // for one position; it starts at 0, so a first callback with progress 0 is dropped
            // too.
            private var lastProgress = 0

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                onTimelineStartTracking()
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (lastProgress == progress) return

                lastProgress = progress
                onTimelineProgressChanged(progress, fromUser)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                onTimelineStopTracking()
            }
        })
    }

    /**
     * When the map service is unavailable the map's own error dialog is shown.
     */
    private fun checkMapService(): Boolean {
        if (map.isMapServiceAvailable()) {
            return true
        }
        map.showErrorDialog()
        return true
    }

    /**
     * Sets the timeline to LOADED and gives it the weather location's time zone before
     * setupTimeline formats labels with it.
     */
    private fun setupPlayButton() {
        val timeline = controlBar.timeLineSeekBar
        timeline.setState(TimeLineSeekBar.State.LOADED)
        val info = checkNotNull(weatherCellsController.location.info)
        timeline.timeZone = info.getTimeZone()
        setupTimeline()
        // onTilesLoaded can run again after a retry, so the flag keeps play and pause from being
        // subscribed twice on the same button.
        if (!playObserversAdded) {
            playObserversAdded = true
            playButton.playEvent.observe { tileOverlayController.play() }
            playButton.pauseEvent.observe { tileOverlayController.onPauseClick() }
        }

        val controlWrapper = findView(R.id.control_wrapper)

        // The timeline's content changed, so the wrapper is asked to measure again.
        controlWrapper.requestLayout()
    }

    /**
     * Fades only a visible badge, so repeated pause or stop-tracking calls do not restart the
     * animation.
     */
    private fun hideTimeBadge() {
        if (timeBadge.visibility == View.VISIBLE) {
            AnimationHelper.fadeOutAndHide(timeBadge)
        }
    }

    /**
     * Must run after onViewCreated has set playButton and separatePlayButton. Picks the badge for
     * the orientation; in landscape play moves into the control bar and the separate button is
     * hidden.
     */
    private fun setupControls() {
        controlBar = findView(R.id.control_bar) as RadarTimeControlBar
        val bottomSection = findView(R.id.bottom_section)
        bottomSection.visibility = View.VISIBLE
        timeBadge = findView(R.id.portrait_time_badge) as TextView

        if (isLandscape) {
            timeBadge = findView(R.id.landscape_time_badge) as TextView
        }
        val timeline = controlBar.timeLineSeekBar
        val isLand = isLandscape
        controlBar.setPlayVisible(isLand)
        if (isLand) {
            playButton = controlBar.playButton
        }

        ViewUtils.setVisible(separatePlayButton, !isLandscape)
        // The weather-cells bar is laid out on the next layout pass of the bottom section, when
        // its size is known; weatherCellsController is created right after this method, before
        // that pass.
        ViewUtils.onNextLayout(bottomSection) {
            val bar = timeline.weatherCellsBar
            weatherCellsController.updateBarLayout(bar)
            bar.refresh()
        }
        Logger.info("YoRadar::RadarFragment", "onRetry")
        // Retry reloads the overlays and recomputes the bar state; the weather retry only reloads
        // weather.
        timeline.retryEvent.observe {
            tileOverlayController.showOverlays()
            updateTimeBarState()
        }

        timeline.weatherRetryEvent.observe { weatherCellsController.loadWeather() }
    }

    /**
     * Compact mode follows landscape. The change-signal observer is registered before loadWeather,
     * so the first state change already updates the timeline.
     */
    private fun initWeatherCells() {
        weatherCellsController = WeatherCellsController()
        weatherCellsController.setCompact(isLandscape)
        val locationManager = Host.shared.model.locationManager
        val location = Location3(locationManager, "radar")
        // A named location object is bound to resolvedLocationId from onCreate; the completion
        // callback is empty.
        location.select(resolvedLocationId) {}
        weatherCellsController.location = location
        weatherCellsController.getChangeSignal().observe { updateTimeBarState() }
        weatherCellsController.loadWeather()
    }

    private val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val orientation: Int
        get() = resources.configuration.orientation

    /**
     * Ignored after destruction and before setupControls has assigned controlBar.
     */
    fun setTimelineProgress(frameIndex: Int) {
        if (destroyed) return
        if (!::controlBar.isInitialized) {
            return
        }
        controlBar.timeLineSeekBar.setProgress(frameIndex)
    }

    /**
     * A user move switches the controller to that moment and resets the button to its play action.
     * The badge shows for user moves and for any change while playing, which covers frames pushed
     * through setTimelineProgress.
     */
    fun onTimelineProgressChanged(progress: Int, fromUser: Boolean) {
        if (destroyed) return
        if (fromUser) {
            val moments = tileOverlayController.timeMoments
            val moment = moments[progress]
            tileOverlayController.switchTimeMoment(moment)
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }

        if (!::tileOverlayController.isInitialized) {
            return
        }
        val showTimeBadge = tileOverlayController.isPlaying() || fromUser
        if (showTimeBadge) {
            showTimeBadge(progress)
        }
    }

    /**
     * beginUserInteraction and endUserInteraction bracket a seek-bar drag; stopping also hides the
     * badge.
     */
    fun onTimelineStartTracking() {
        Logger.info("YoRadar::RadarFragment", "onStartTackingTouch")
        tileOverlayController.beginUserInteraction()
    }

    fun onTimelineStopTracking() {
        Logger.info("YoRadar::RadarFragment", "onStopTrackingTouch")
        hideTimeBadge()
        tileOverlayController.endUserInteraction()
    }

    fun setBannerController(bannerController: AndroidBannerController) {
        this.bannerController = bannerController
    }

    /**
     * Resolution order: userLocation from the arguments, with defaults; the home location's info
     * is required, else homeId is logged and it throws. With a resolved id in the arguments that
     * id is used; otherwise geolocation is used when enabled and permitted, then the home
     * position, and the id becomes the home id. The resolved location's info then replaces home
     * info for classification.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        String(ByteArray(0))

        val args = requireArguments()

        val model = YoModel
        val locationManager = model.locationManager
        userLocation = GeoPoint(
            requireArguments().getDouble("extra_lat", 40.705311),
            requireArguments().getDouble("extra_long", -74.2581954)
        )
        var info = LocationCache.findInfo(locationManager.getHomeLocationId())
        if (info == null) {
            Logger.setProperty("homeId", locationManager.getHomeLocationId())
            throw IllegalStateException("homeInfo not found")
        }

        val resolvedLocationIdFromArgs = args.getString("extra_resolved_location_id")
        if (resolvedLocationIdFromArgs != null) {
            resolvedLocationId = resolvedLocationIdFromArgs
        } else {
            var lat: Double
            var lon: Double

            if (locationManager.isGeoLocationEnabled && DeviceInfo.isAllowed() && LocationPermissions.isGranted()) {
                val geoLocation = locationManager.geoLocation
                lat = geoLocation.latitude
                lon = geoLocation.longitude
            } else {
                // NaN marks that geolocation was not available, so the check below falls back to
                // the home position; a NaN latitude from geolocation also falls back.
                lat = Double.NaN
                lon = Double.NaN
            }

            if (lat.isNaN()) {
                val point = info.position
                lat = point.latitude
                lon = point.longitude
            }
            resolvedLocationId = locationManager.getHomeLocationId()
            userLocation = GeoPoint(lat, lon)
        }

        val resolvedInfo = LocationCache.findInfo(resolvedLocationId)
        // If the resolved location is missing, the exception is recorded but not thrown, and
        // classification continues with the home info.
        if (resolvedInfo == null) {
            Logger.setProperty("EXTRA_RESOLVED_LOCATION_ID", args.getString("extra_resolved_location_id"))
            Logger.setProperty("resolvedLocationId", resolvedLocationId)
            Logger.recordException(IllegalStateException("location not found"))
        } else {
            info = resolvedInfo
            // buildArgs stores coordinates only when both are numbers, so a missing key means the
            // caller had none and the resolved location's own position is used.
            if (resolvedLocationIdFromArgs != null && !args.containsKey("extra_lat")) {
                userLocation = GeoPoint(resolvedInfo.position.latitude, resolvedInfo.position.longitude)
            }
        }

        // The region category chooses the API variant below and is passed to the tile overlay
        // controller.
        locationCat = RegionClassifier.classify(info)

        // Variant rule: 1 outside the United States; inside it 0, unless the remote config flag
        // enables 1.
        radarApiVersion = 1
        if (locationCat == LocationCategory.UNITED_STATES) {
            radarApiVersion = 0
            if (model.remoteConfig.getBoolean("rallelix_radar_us_enabled")) {
                radarApiVersion = 1
            }

        }

        val baseUrl = BundleUtils.getRequiredString(args, Companion.EXTRA_BASE_URL)
        var url = null as String?
        if (!model.remoteConfig.isHttpsBroken) {
            url = baseUrl
        }

        if (url == null) url = baseUrl.replace("https://", "http://")

        apiBaseUrl = url
        val networkId = BundleUtils.getRequiredString(args, Companion.EXTRA_NETWORK_ID)
        val contentProviderId = BundleUtils.getRequiredString(args, Companion.EXTRA_CONTENT_PROVIDER_ID)
        // Credentials are registered under the final URL, so a downgraded http URL is the one
        // used.
        Credentials.setCredentials(apiBaseUrl, networkId, contentProviderId)
        val summary = KeyValueFormatter.buildStringFromKeyValuePair(
            "radarApi=",
            radarApiVersion.toString(),
            "locationCat=",
            locationCat.toString(),
            "locationId=",
            resolvedLocationId
        )

        Logger.log(summary)
    }

    /**
     * destroyed is set first so callbacks arriving during teardown return early. Banner, tile
     * controller, map and weather controller are disposed, and the intercept view's click handler
     * and hitTest are cleared so they no longer reach this fragment. mapReady goes false because
     * the next onViewCreated creates a new map.
     */
    override fun onDestroyView() {
        Logger.info("YoRadar::RadarFragment", "onDestroyView")
        destroyed = true
        if (bannerController != null) {
            bannerController?.dispose()
        }
        bannerController = null
        Logger.setBoolKey("myIsDestroyed", true)
        if (::tileOverlayController.isInitialized) {
            tileOverlayController.dispose()
        }
        mapTouchInterceptView.onTileClick.clear()
        mapTouchInterceptView.hitTest = null
        if (::map.isInitialized) {
            map.dispose()
        }
        mapReady = false

        if (::weatherCellsController.isInitialized) {
            weatherCellsController.dispose()
        }

        super.onDestroyView()
    }

    /**
     * The map is created asynchronously only while not ready, so onMapReady follows; map exists
     * here because onViewCreated assigned it. The banner is told its window is active again.
     */
    override fun onStart() {
        super.onStart()
        val served = checkMapService()
        if (!mapReady && served) {
            map.createMapAndLoadAsync(R.id.map)
        }
        stopped = false

        if (bannerController != null) {
            bannerController!!.setWindowStopped(false)
        }
        map.onStart()
    }

    /**
     * Playback stops before the map is stopped; the button reset is skipped if controls were never
     * set up.
     */
    override fun onStop() {
        if (::tileOverlayController.isInitialized) {
            tileOverlayController.stop()
        }
        if (::controlBar.isInitialized) {
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }

        map.onStop()
        stopped = true
        if (bannerController != null) {
            bannerController!!.setWindowStopped(true)
        }
        super.onStop()
    }

    /**
     * Order matters: the map controller and its ready subscription come first, then the play
     * buttons, the legend, controls (which need both buttons), weather cells, then the badge tint,
     * since timeBadge is chosen in setupControls. Play stays disabled until onTilesLoaded enables
     * it, and in portrait without an unlimited license a layout listener places the banner.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        destroyed = false
        playObserversAdded = false
        ViewUtils.setVisible(findView(R.id.buy_button) as Button, false)
        val activity = requireActivity()
        map = AppServices.mapFactory.createMapController(requireActivity())
        map.onMapReady.once<Any?> { _ ->
            onMapReady(map)
        }

        mapTouchInterceptView = findView(R.id.map_toch_intercept_view) as MapTouchInterceptView

        Logger.enabled = true
        Logger.verbose = DebugFlags.debugEnabled
        // apiBaseUrl is already set because onCreate runs before this.
        Logger.info("YoRadar::RadarFragment", "onCreate: api url: %s", apiBaseUrl)
        if (DebugFlags.debugEnabled) {
            findView(R.id.debug_info).setVisibility(View.VISIBLE)
        }

        setProgressVisible(false)

        separatePlayButton = findView(R.id.top_button) as RadarPlayButton
        ViewUtils.setVisible(separatePlayButton, !isLandscape)
        playButton = separatePlayButton
        myLegendSection = findView(R.id.control_bar_legend)
        if (isLandscape) {
            myLegendSection = findView(R.id.landscape_mode_bottom_legend)
        }
        myLegendSection.setVisibility(View.VISIBLE)
        setupLegend(myLegendSection)
        setupControls()
        initWeatherCells()

        applyTint(
            timeBadge,
            ContextUtils.getDrawableOrThrow(activity, R.drawable.ic_round_rect),
            ContextCompat.getColor(activity, ColorRes.accent)
        )

        val timeline = controlBar.timeLineSeekBar

        val touchInterceptor = findView(R.id.touch_interceptor)
        // A gesture is claimed on ACTION_DOWN outside the play button and off any timeline label;
        // returning false there lets those views take it. Once tracking, later events come here:
        // if the timeline can drag, moves follow the finger; otherwise the gesture is swallowed.
        // ACTION_UP clears both flags.
        touchInterceptor.setOnTouchListener(object : View.OnTouchListener {
            private var dragging = false
            private var tracking = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN || tracking) {

                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (isTouchOutsidePlay(event)) {
                                if (controlBar.timeLineSeekBar.isTouchOnLabel(event)) {
                                    return false
                                }
                                tracking = true
                                dragging = timeline.canDrag()
                                if (timeline.canDrag()) {
                                    timeline.beginDrag()
                                    timeline.dragTo(event)
                                } else {
                                    return true
                                }
                            } else {
                                return false
                            }
                        }

                        MotionEvent.ACTION_UP -> {
                            tracking = false
                            dragging = false
                        }

                        MotionEvent.ACTION_MOVE -> if (dragging) {
                            timeline.dragTo(event)
                        }
                    }
                    return true
                }
                return false
            }
        })
        timeControlTouchInterceptor = touchInterceptor
        playButton.disable()

        if (!hasUnlimitedLicense() && !isLandscape) {
            val treeObserver = view.viewTreeObserver
            treeObserver.addOnGlobalLayoutListener(BannerLayoutListener(view, this))
        }
    }

    override fun createView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.radar_fragment, viewGroup, false)
    }

    /**
     * Compares the touch's raw coordinates with the play button's global visible rectangle.
     */
    private fun isTouchOutsidePlay(event: MotionEvent): Boolean {
        val playButtonBounds = Rect()
        playButton.getGlobalVisibleRect(playButtonBounds)
        return !playButtonBounds.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * Argument keys, argument builders and the static helpers used by the fragment.
     */
    companion object {
        private const val EXTRA_BASE_URL = "extra_base_url"
        private const val EXTRA_NETWORK_ID = "extra_network_id"
        private const val EXTRA_CONTENT_PROVIDER_ID = "extra_content_provider_id"

        /**
         * A new drawable from the constant state is mutated so the tint does not change other
         * users of the same resource. Only a GradientDrawable is tinted and applied; any other
         * type leaves the background unchanged, and checkNotNull throws if there is no constant
         * state.
         */
        private fun applyTint(v: View, original: Drawable, tint: Int) {
            val state = checkNotNull(original.constantState)
            val out = state.newDrawable().mutate()
            if (out is GradientDrawable) {
                out.setColor(tint)
                v.setBackground(out)
            }
        }

        /**
         * Collects the base URL and the parsed network and content-provider ids; a null at either
         * the config or the parsing step becomes an empty string.
         */
        fun buildBaseArgs(): Bundle {
            val args = Bundle()
            val model = YoModel

            val baseUrl: String = model.radar.baseUrl
            val networkId: String = YoRadar.parseConfigString(
                model.remoteConfig.getString("network_id_new") ?: ""
            ) ?: ""
            val contentProviderId: String = YoRadar.parseConfigString(
                model.remoteConfig.getString("content_provider_id_new") ?: ""
            ) ?: ""

            args.putString(EXTRA_BASE_URL, baseUrl)
            args.putString(EXTRA_NETWORK_ID, networkId)
            args.putString(EXTRA_CONTENT_PROVIDER_ID, contentProviderId)

            return args
        }

        /**
         * Coordinates are stored only when both are numbers, which is what onCreate's containsKey
         * check relies on. A null locationId is stored as null, and onCreate then takes the
         * geolocation or home path.
         */
        fun buildArgs(
            lat: Double,
            lon: Double,
            locationId: String?
        ): Bundle {
            val args = buildBaseArgs()
            if (!(lat.isNaN() || lon.isNaN())) {
                args.putDouble("extra_lat", lat)
                args.putDouble("extra_long", lon)
            }

            args.putString("extra_resolved_location_id", locationId)
            return args
        }

        // Claims the touch when it lands on a tile that failed to load, so the tile can be retried.
        private fun hasInterceptingTile(myFragment: RadarFragment, ev: MotionEvent): Boolean {
            // Converts the touch's view coordinates to a geo point and looks up the tile there
            // within the visible region. Only an error-state tile whose screen rectangle contains
            // the raw touch point is claimed; it is stored in selectedTile for the click handler.
            val point = Point()
            point.set(ev.x.roundToInt(), ev.y.roundToInt())

            val geoPoint = myFragment.mapProjection.fromScreenLocation(
                ScreenPoint(point.x, point.y)
            )

            val myRegion: GeoRegion = myFragment.map.visibleRegion.bounds
            val tile = myFragment.tileOverlayController.findTileAt(
                geoPoint,
                myRegion
            )

            if (tile != null && tile.state == TileState.STATE_ERROR) {
                Logger.debug("YoRadar::RadarFragment", "hasInterceptingTile: tile=\${params}")
                val bounds = TileScreenBounds.toScreenRect(
                    myFragment.mapProjection,
                    tile.baseTileParams
                )
                if (bounds.contains(ev.rawX, ev.rawY)) {
                    myFragment.selectedTile = tile
                    Logger.debug("YoRadar::RadarFragment", "intercepting tile touch")
                    return true
                }
            }

            return false
        }
    }
}
