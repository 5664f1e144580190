/*
 * Runs a widget setup screen: it reads the shared widget settings from the host model, clones them
 * into a preview copy that every control edits, and draws that copy through a paused, non-updating
 * widget controller into an on-screen preview frame. The owning activity must call the setters for
 * id, type, mode, finish action and state first, then initViews, and must forward
 * onActivityResult, onRequestPermissionsResult, onPause and onDestroy. Edits stay on the preview
 * copy until saveWidgetInfos writes them back to the shared settings. Finishing either runs the
 * supplied finish action in preview mode or returns the widget id and options to the caller as
 * RESULT_OK.
 */
package yo.widget

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.device.info.DeviceUtils
import app.widget.forecast.ForecastWidgetController
import app.host.BackgroundLocationPermission
import app.host.Host
import app.locale.LocaleManager
import app.location2.GeoIdUtils
import app.location2.LocationCache
import app.analytics.Logger
import permission.PermissionHelper
import res.DimenRes
import pelbevik.IconResources
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.log
import app.util.DimenUtils2
import ui.ViewUtils
import tj.EventStream
import tj.WidgetConfigActivity
import tj.WidgetSizes
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationPickerActivity
import yo.ui.view.YoSwitch

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class WidgetConfigurationScreen(activity: FragmentActivity) {
    private val activity: Activity = activity
    /**
     * Shared settings from the host model, assigned in initViews; writes here are the ones that
     * persist.
     */
    private lateinit var widgetInfos: WidgetInfos
    /**
     * Clone of widgetInfos with this widget's info added; the controls edit only this copy, so
     * nothing persists until saveWidgetInfos copies it back.
     */
    private lateinit var previewWidgetInfos: WidgetInfos
    private val previewHelper: ThemeEditor
    /**
     * Created in setupPreview, so initViews must run before onDestroy or any redraw, or the
     * lateinit access throws.
     */
    private lateinit var widgetController: WidgetController
    private lateinit var toShowControls: YoSwitch
    private lateinit var backgroundAlphaSeekBar: SeekBar
    private lateinit var locationName: TextView
    private lateinit var toShowLocation: YoSwitch
    /**
     * Hides the location controls, skips location name updates and sends finishing to finishAction
     * instead of the activity result.
     */
    private var isPreviewMode = false
    /**
     * "#home" stands for the home location; finishing requires this to be non-null and non-empty
     * after stripping.
     */
    private var locationId: String? = null
    private var widgetType = 0
    /**
     * Supplies the showFontSection, showLocation and showControls flags; it must be replaced
     * through the setter before initViews for those flags to apply.
     */
    private var configurationState = EventStream()
    private var isExistingWidget = false
    private lateinit var boldFont: YoSwitch
    private var appWidgetId = 0
    /**
     * Required in preview mode: createWidgetAndFinish runs it through checkNotNull.
     */
    private var finishAction: Runnable? = null
    /**
     * Held from requestLocationPermission until its finished callback; handlePermissionResult
     * requires it to be set.
     */
    private var permissionDialog: BackgroundLocationPermission? = null
    private lateinit var isRoundedCorners: YoSwitch
    private val permissionHelper: PermissionHelper = PermissionHelper(activity)
    /**
     * Subscribed to the editor's icon set event in initViews; copies the chosen icon set into the
     * preview settings and redraws.
     */
    private val locationListener = object : ObjectEventListener<String> {
        override fun onEvent(value: String) {
            previewWidgetInfos.setIconSet(value)
            updatePreview()
        }
    }

    /**
     * On API 29+ the permission dialog is shown first only when background location is not
     * granted, the widget follows "#home", and home is geo-located or not fixed; finishing then
     * happens in handlePermissionResult. Example: a fixed home with geolocation off makes the last
     * clause false, so the widget is created at once.
     */
    private fun tryCreateWidget() {
        val locationManager = YoModel.locationManager
        if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && "#home" == locationId && (locationManager.isGeoLocationEnabled || !locationManager.hasFixedHome())
        ) {
            requestLocationPermission()
            return
        }

        createWidgetAndFinish()
    }

    /**
     * Clears the dialog before deciding, so a later request starts fresh; a result of 3 stops
     * without creating the widget, any other value creates it.
     */
    private fun handlePermissionResult() {
        val dialog = checkNotNull(permissionDialog)
        val result = dialog.result
        permissionDialog = null
        if (result == 3) return
        createWidgetAndFinish()
    }

    private val permissionCallback: () -> Unit = {
        handlePermissionResult()
    }

    /**
     * Called with the picker's result: writes the id onto the preview widget info, makes the
     * controller reload its location, asks that location's weather to refresh, then updates the
     * label; a null id throws at checkNotNull.
     */
    private fun onLocationSelected(locationId: String?) {
        Logger.print("$locationId tapped")
        this.locationId = locationId
        val widgetInfo = previewWidgetInfos.getWidgetInfo(appWidgetId) as WidgetInfo
        widgetInfo.locationId = checkNotNull(this.locationId)
        widgetController.updateLocationAndRefresh()
        val location = widgetController.locationHolder.model
        location.weather.refresh(false, 0, false)
        updateLocationName()
    }

    /**
     * For every theme except custom, the seek bar is reset from the theme's alpha as (1 - alpha) *
     * 100, e.g. alpha 0.75 gives progress 25; changing progress also fires the seek bar listener,
     * which redraws.
     */
    private val themeListener = object : ObjectEventListener<WidgetInfos.Theme> {
        override fun onEvent(value: WidgetInfos.Theme) {
            if (WidgetInfos.Theme.THEME_CUSTOM.code != value.code) {
                backgroundAlphaSeekBar.progress = ((1 - previewWidgetInfos.getBackgroundAlpha()) * 100).toInt()
            }
            refreshWidget()
            updatePreview()
            updateFontSectionVisibility(value)
        }
    }

    /**
     * Only forecast controllers are reset; controllers of other types are left as they are.
     */
    private fun refreshWidget() {
        val controller = widgetController
        if (controller is ForecastWidgetController) {
            controller.onReset()
        }
    }

    /**
     * Same reset for the live controller the host holds for this widget id, so the placed widget
     * picks up the saved settings.
     */
    private fun refreshHostWidget() {
        val controller = Host.shared.mainWidgetController.getController(appWidgetId)
        if (controller is ForecastWidgetController) {
            controller.onReset()
        }
    }

    /**
     * Any exception while reading the wallpaper yields null, and setupPreview then leaves the
     * background view unchanged.
     */
    private val wallpaperDrawable: Drawable?
        get() {
            val wallpaperManager = WallpaperManager.getInstance(activity)
            return try {
                wallpaperManager.drawable
            } catch (e: Exception) {
                null
            }
        }

    /**
     * True only for the device theme on location-supported types; used to hide the font section.
     */
    private fun isDeviceThemeAllowed(theme: WidgetInfos.Theme): Boolean {
        return theme == WidgetInfos.Theme.THEME_DEVICE && isLocationSupported
    }

    private fun openLocationPicker() {
        val intent = Intent(activity, LocationPickerActivity::class.java)
        // Request code 2 matches the branch in onActivityResult.
        activity.startActivityForResult(intent, 2)
        // Zero resources turn off the open transition animation.
        activity.overridePendingTransition(0, 0)
    }

    private fun requestLocationPermission() {
        // The answer reaches this dialog through onRequestPermissionsResult forwarding to
        // permissionHelper, after which finishedEvent fires permissionCallback.
        val dialog = BackgroundLocationPermission(permissionHelper, 2)
        dialog.appName = LocaleManager.getString("YoWindow widgets are not able to display your current location.")
        dialog.finishedEvent.addCallback(permissionCallback)
        dialog.requestBackgroundLocation()
        permissionDialog = dialog
    }

    /**
     * True for exactly the types 2, 1, 6 and 5; also drives dark mode in initViews.
     */
    private val isLocationSupported: Boolean
        get() = (widgetType == 2
                || widgetType == 1
                || widgetType == 6
                || widgetType == 5)

    /**
     * Shown only when the state allows it and the theme is not a permitted device theme.
     */
    private fun updateFontSectionVisibility(theme: WidgetInfos.Theme) {
        val fontSection = activity.findViewById<View>(R.id.font_section)!!
        ViewUtils.setVisible(
            fontSection,
            configurationState.showFontSection && !isDeviceThemeAllowed(theme)
        )
    }

    /**
     * Unknown ids give an empty name. For "#home" the label becomes the localized "Home" plus the
     * home location's name in brackets, e.g. "Home (Oslo)", or just "Home" when that info is
     * missing.
     */
    private fun updateLocationName() {
        if (isPreviewMode) {
            return
        }
        val locationManager = YoModel.locationManager
        var info = LocationCache.findInfo(locationId)
        var name = (info?.displayName ?: "")
        val isHome = locationId == "#home"
        if (isHome) {
            name = LocaleManager.getString("Home")
            info = LocationCache.findInfo(locationManager.homeLocationId)
            val homeName = info?.displayName
            if (homeName != null) {
                name += " (" + homeName + ")"
            }
        }
        locationName.text = name
    }

    /**
     * Rebuilds the whole preview on every call: builds remote views from the controller, chooses a
     * size, inflates the views and resizes the frames to match the current orientation.
     */
    private fun updatePreview() {
        val holder = activity.findViewById<ViewGroup>(R.id.preview)
        val frame: ViewGroup = activity.findViewById(R.id.preview_holder)
        val remoteViews = widgetController.createRemoteViews()
            ?: throw IllegalStateException("remoteViews is null")
        val widgetHost = Host.shared.mainWidgetController
        var widgetSize: WidgetSizes? = null
        val appWidgetManager = AppWidgetManager.getInstance(activity)
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        if (options != null) {
            widgetSize = WidgetSizes(options)
        }

        // The launcher's options are used only when they carry a minimum width; otherwise the
        // host's default size for this widget type applies.
        if (widgetSize == null || !widgetSize.hasMinWidth) {
            widgetSize = widgetHost.getWidgetSize(widgetType)
        }

        checkNotNull(widgetSize)
        widgetController.setWidgetData(widgetSize)
        // Inflates the remote views with the application context, using the frame as parent.
        val view = remoteViews.apply(activity.applicationContext, frame)

        val orientation = activity.resources.configuration.orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
        val width = DimenUtils2.toPixels(
            activity,
            if (isPortrait) widgetSize.portraitWidth else widgetSize.landscapeWidth
        )
        val height = DimenUtils2.toPixels(
            activity,
            if (isPortrait) widgetSize.portraitHeight else widgetSize.landscapeHeight
        )

        // Resize holder frames to widget view size
        val frameParams = frame.layoutParams as FrameLayout.LayoutParams
        frameParams.width = width
        frameParams.height = height
        frame.layoutParams = frameParams

        // Resize widget outside frames
        val holderParams = holder.layoutParams as RelativeLayout.LayoutParams
        val previewInset = DimenRes.previewInset
        // The holder is taller than the widget by one inset above and one below, e.g. a 300 px
        // widget with a 16 px inset gives 332 px.
        holderParams.height = height + activity.resources.getDimensionPixelSize(previewInset) * 2
        holder.layoutParams = holderParams

        // clear previous view before adding
        frame.removeAllViews()

        // On API 31+ the frame is clipped to a rounded background using the system's inner widget
        // radius; mutate keeps the radius change off other users of the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val background: GradientDrawable = (checkNotNull(
                ContextCompat.getDrawable(
                    activity,
                    IconResources.roundedBackground
                )
            )
                .mutate() as GradientDrawable)
            val radius =
                activity.resources.getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius)
                    .toFloat()
            background.cornerRadius = radius
            frame.background = background
            frame.clipToOutline = true
        }

        // add generated view now
        frame.addView(view)
    }

    /**
     * Updates both the preview model and the theme editor so they stay in step, then redraws.
     */
    private fun setBackgroundColor(backgroundColor: Int) {
        previewWidgetInfos.backgroundColor = backgroundColor
        previewHelper.setBackgroundColor(backgroundColor)
        updatePreview()
    }

    /**
     * Same pattern as setBackgroundColor, for the text colour.
     */
    private fun setIconColor(textColor: Int) {
        previewWidgetInfos.textColor = textColor
        previewHelper.setTextColor(textColor)
        updatePreview()
    }

    /**
     * The preview controller is given the preview settings as its theme, with updates and the
     * widget disabled and the controller paused. Its listener is added before start3, so views it
     * emits while starting also trigger a redraw.
     */
    private fun setupPreview() {
        val preview = activity.findViewById<ImageView>(R.id.preview_background)
        val wallpaper = wallpaperDrawable
        if (wallpaper != null) {
            preview.setImageDrawable(wallpaper)
        }
        val widgetInfo = checkNotNull(previewWidgetInfos.getWidgetInfo(appWidgetId))
        widgetController = Host.shared.mainWidgetController.createController(activity, widgetType, widgetInfo)
        widgetController.viewTheme = previewWidgetInfos
        widgetController.setUpdatesEnabled(false)
        widgetController.setWidgetEnabled(false)
        widgetController.remoteViewsEvent.addListener(object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                updatePreview()
            }
        })
        widgetController.setPaused(true)
        widgetController.start3()
        updatePreview()
    }

    /**
     * Carries the widget id, chosen location and both switch states to WidgetConfigActivity.
     */
    private fun buildResultIntent(): Intent {
        val result = Intent()
        result.setClass(activity, WidgetConfigActivity::class.java)
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        result.putExtra("selectedId", locationId)
        result.putExtra("showControls", toShowControls.isChecked)
        result.putExtra("showLocation", toShowLocation.isChecked)
        return result
    }

    /**
     * Saves first, so settings persist in both modes, then rejects a null or empty stripped
     * location id. Preview mode ends in finishAction; otherwise the host is notified again and the
     * activity returns RESULT_OK.
     */
    private fun createWidgetAndFinish() {
        if (Logger.debugEnabled) {
            Logger.print("createWidgetAndFinish(), widgetId=" + appWidgetId)
        }
        saveWidgetInfos()
        val locationId: String = checkNotNull(this.locationId)
        if (GeoIdUtils.requireStrippedId(locationId).isEmpty()) {
            throw IllegalArgumentException("locationId is an empty string")
        }
        if (isPreviewMode) {
            checkNotNull(finishAction).run()
            return
        }
        Host.shared.mainWidgetController.onConfigFinished(
            widgetType,
            appWidgetId,
            locationId,
            toShowControls.isChecked
        )
        val result = buildResultIntent()
        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }

    /**
     * Existing widgets start at "#home"; new ones take the location already on the preview widget
     * info, which initViews seeded with "#home" when none was stored.
     */
    private fun setupControls() {
        locationId = "#home"
        if (!isExistingWidget) {
            val widgetInfo = previewWidgetInfos.getWidgetInfo(appWidgetId) as WidgetInfo
            locationId = widgetInfo.locationId
        }
        updateLocationName()
        val host = Host.shared
        val appData = host.model
        val widgetInfos = appData.widgetInfos
        // Progress is the inverse of alpha: alpha 0.6 gives progress 40.
        backgroundAlphaSeekBar.progress = ((1 - widgetInfos.getBackgroundAlpha()) * 100).toInt()
        previewWidgetInfos.setBackgroundAlpha(widgetInfos.getBackgroundAlpha())
        backgroundAlphaSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Maps back the other way, progress 40 giving alpha 0.6; since fromUser is not
                // checked, programmatic changes redraw too.
                previewWidgetInfos.setBackgroundAlpha(1 - seekBar.progress / 100f)
                refreshWidget()
                updatePreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val button = activity.findViewById<Button>(R.id.create_widget_button)
        button.text = LocaleManager.getDoneText()
        if (isPreviewMode) {
            button.text = LocaleManager.getString("Create Widget")
        }
        button.setOnClickListener { tryCreateWidget() }
    }

    /**
     * Alpha comes from the seek bar and the icon set from the editor; the other fields come from
     * the preview copy or the switches. The device theme is rejected below API 31, both preview
     * and live forecast controllers are reset, and the host is told the current location, which
     * must be non-null.
     */
    private fun saveWidgetInfos() {
        val host = Host.shared
        val widgetInfos = host.model.widgetInfos
        widgetInfos.setBackgroundAlpha(1 - backgroundAlphaSeekBar.progress / 100f)
        widgetInfos.setIconSet(previewHelper.iconSetForTheme)
        widgetInfos.showControls = toShowControls.isChecked
        widgetInfos.backgroundColor = previewWidgetInfos.backgroundColor
        widgetInfos.textColor = previewWidgetInfos.textColor

        if (previewWidgetInfos.theme === WidgetInfos.Theme.THEME_DEVICE && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw IllegalArgumentException("Old devices can not have DEVICE theme")
        }
        widgetInfos.theme = previewWidgetInfos.theme
        widgetInfos.roundedCorners = previewWidgetInfos.roundedCorners
        widgetInfos.boldFont = boldFont.isChecked

        refreshWidget()
        refreshHostWidget()
        val widgetHost = host.mainWidgetController
        widgetHost.onConfigFinished(
            widgetType,
            appWidgetId,
            checkNotNull(locationId),
            toShowControls.isChecked
        )
    }

    /**
     * Only the background_color id sets the background; any other id is treated as the icon and
     * text colour.
     */
    fun onColorSelected(id: Int, color: Int) {
        refreshWidget()
        if (id == R.id.background_color) {
            setBackgroundColor(color)
        } else {
            setIconColor(color)
        }
    }

    /**
     * Requests the helper does not own are ignored, leaving them to other handlers.
     */
    fun onRequestPermissionsResult(request: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (!permissionHelper.ownsRequest(request)) return
        permissionHelper.handleResult(request, permissions, grantResults)
    }

    /**
     * New widgets have no visible done button, so their settings are saved on every pause instead.
     */
    fun onPause() {
        if (!isExistingWidget) {
            saveWidgetInfos()
        }
    }

    init {
        previewHelper = ThemeEditor(activity)
    }

    fun setConfigurationState(configurationState: EventStream) {
        this.configurationState = configurationState
    }

    fun setFinishAction(action: Runnable?) {
        this.finishAction = action
    }

    fun setExistingWidget(existingWidget: Boolean) {
        isExistingWidget = existingWidget
    }

    fun setWidgetType(type: Int) {
        widgetType = type
    }

    fun setPreviewMode(previewMode: Boolean) {
        isPreviewMode = previewMode
    }

    fun setAppWidgetId(appWidgetId: Int) {
        this.appWidgetId = appWidgetId
    }

    /**
     * Releases what initViews set up: the preview controller, the editor's icon set, the loaded
     * wallpaper and the permission helper.
     */
    fun onDestroy() {
        if (Logger.debugEnabled)
            log("WidgetConfigurationActivity.onDestroy()");
        widgetController.dispose()
        previewHelper.resetIconSet()
        val wallpaperManager: WallpaperManager? = WallpaperManager.getInstance(activity)
        wallpaperManager?.let {
            wallpaperManager.forgetLoadedWallpaper()
        }

        permissionHelper.release()
    }

    /**
     * Order matters: the preview copy and editor are built before setupControls and setupPreview
     * read them, and the icon set and theme listeners are attached last, so the initial setup does
     * not trigger them.
     */
    fun initViews() {
        val locationTitle = activity.findViewById<View>(R.id.location_title) as TextView
        locationTitle.text = LocaleManager.getString("Location")
        locationTitle.visibility = if (isPreviewMode) View.GONE else View.VISIBLE
        locationName = activity.findViewById(R.id.location_name)
        locationName.setOnClickListener { openLocationPicker() }
        activity.findViewById<View>(R.id.location_property).visibility =
            if (isPreviewMode) View.GONE else View.VISIBLE
        boldFont = activity.findViewById<YoSwitch>(R.id.bold_font)
        boldFont.text = LocaleManager.getString("Bold font")

        toShowLocation = activity.findViewById<YoSwitch>(R.id.show_location)
        toShowLocation.visibility = if (configurationState.showLocation) View.VISIBLE else View.GONE
        if (!isPreviewMode) {
            toShowLocation.text = LocaleManager.getString("Show Location")
            toShowLocation.isChecked = true
        }

        toShowControls = activity.findViewById<YoSwitch>(R.id.show_controls_switch)
        toShowControls.text = LocaleManager.getString("Show controls")
        toShowControls.visibility = if (configurationState.showControls) View.VISIBLE else View.GONE
        if (isPreviewMode) {
            toShowControls.visibility = View.GONE
        }

        val weatherIconsLabel = activity.findViewById<View>(R.id.weather_icons_label) as TextView
        weatherIconsLabel.text = LocaleManager.getString("Weather icons")

        val themeLabel = activity.findViewById<TextView>(R.id.theme_label)
        themeLabel.text = LocaleManager.getString("Theme")

        val host = Host.shared
        val appData = host.model
        widgetInfos = appData.widgetInfos

        // A widget with no stored info gets a new one that follows "#home".
        var widgetInfo = widgetInfos.getWidgetInfo(appWidgetId)
        if (widgetInfo == null) {
            widgetInfo = WidgetInfo(appWidgetId, widgetType, "#home")
        }
        // Checked before its listener is attached, so this initial value does not touch the
        // preview copy, which is assigned only below.
        boldFont.isChecked = widgetInfos.boldFont
        boldFont.setOnCheckedChangeListener { _, isChecked ->
            previewWidgetInfos.boldFont = isChecked
            updatePreview()
        }
        previewWidgetInfos = (widgetInfos.clone() as WidgetInfos)
        previewWidgetInfos.addWidgetInfo(widgetInfo)

        previewHelper.setWidgetInfos(widgetInfos)
        previewHelper.setPreviewWidgetInfos(previewWidgetInfos)
        // Dark mode is on for the location-supported types and for type 3.
        previewHelper.setDarkMode(isLocationSupported || widgetType == 3)
        previewHelper.bind()

        // Existing widgets take showControls from the shared settings, forced off for type 3; new
        // ones take it from their own widget info.
        if (isExistingWidget) {
            var showControls = widgetInfos.showControls
            if (widgetType == 3) {
                showControls = false
            }
            toShowControls.isChecked = showControls
            widgetInfo.setShowControls(showControls)
        } else {
            toShowControls.isChecked = widgetInfo.isShowControls()
        }
        toShowControls.setOnCheckedChangeListener { _, isChecked ->
            val info = checkNotNull(previewWidgetInfos.getWidgetInfo(appWidgetId))
            info.setShowControls(isChecked)
            updatePreview()
        }

        backgroundAlphaSeekBar = activity.findViewById<View>(R.id.background_alpha_seekBar) as SeekBar
        val iconSet = widgetInfos.getIconSet()
        previewHelper.setIconSet(iconSet)

        val alphaLabel = activity.findViewById<TextView>(R.id.background_alpha_label)
        alphaLabel.text = LocaleManager.getString("Transparency")

        isRoundedCorners = activity.findViewById(R.id.rounded_corners)
        val atLeastSDK31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ViewUtils.setVisible(isRoundedCorners, !atLeastSDK31)
        if (atLeastSDK31) {
            // For devices Android 12+ set default(and final) value of 'roundedCorners'
            // system provided corner radius is applied for widget instead
            widgetInfos.roundedCorners = true
            previewWidgetInfos.roundedCorners = true
        }

        isRoundedCorners.isChecked = widgetInfos.roundedCorners
        isRoundedCorners.text = LocaleManager.getString("Rounded corners")
        isRoundedCorners.setOnCheckedChangeListener { button, isChecked ->
            previewWidgetInfos.roundedCorners = isChecked
            refreshWidget()
            updatePreview()
        }

        val doneButton: View = activity.findViewById(R.id.create_widget_button)
        // Visible only for existing widgets; new widgets rely on onPause saving.
        doneButton.visibility = if (isExistingWidget) View.VISIBLE else View.GONE

        setupControls()
        setupPreview()
        previewHelper.getIconSetEvent().addListener(locationListener)
        previewHelper.themeEvent.addListener(themeListener)
        updateFontSectionVisibility(previewHelper.getTheme())
    }

    fun onActivityResult(request: Int, result: Int, data: Intent?) {
        // Non-OK results are ignored entirely.
        if (result != Activity.RESULT_OK) return
        when (request) {
            2 -> {
                val locationId = data?.getStringExtra("locationId")
                // The intent goes into the message when the location extra is missing;
                // onLocationSelected also rejects null.
                DeviceUtils.requireNonNull(
                    locationId,
                    "locationId is null, intent=$data"
                )
                onLocationSelected(locationId)
            }
        }
    }
}
