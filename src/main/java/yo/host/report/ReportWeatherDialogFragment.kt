/*
 * Shows a dialog where the user picks the current weather from a grid of seven icons and how long
 * the report should hold, then hands the report to a background worker. buildDialog restores an
 * earlier unexpired choice from AppSettings.locationSource, creates a FrameLayout root and calls
 * rebuildContent, which inflates the layout and wires the grid and the keep-for section.
 * rebuildContent runs again when orientation changes. A tap goes through onWeatherItemClick, which
 * selects or deselects and writes the choice into AppSettings.locationSource at once. Send builds
 * a WeatherData from geolocation or the selected location and enqueues ReportWeatherWorker, while
 * selectedIndex and keepWeatherIndex carry state across rebuilds.
 */
package yo.host.report

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.activity.BaseDialogFragment
import app.location2.LocationCache
import app.location2.LocationInfo
import yo.core.location.LocationManager
import astro.SolarPositionCalc
import app.locale.LocaleManager
import app.weather2.AppSettings
import app.weather2.UserWeather
import qj.WeatherItem
import qj.WeatherItemAdapter
import app.analytics.Analytics2
import app.time.TimeUtils
import app.analytics.Logger
import pelbevik.IconResources
import yo.app.R
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.WeatherData
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UserWeatherOptions

class ReportWeatherDialogFragment : BaseDialogFragment() {
    /**
     * Called after the fragment's own dismiss handling, so the owner hears of every close, whether
     * by Send or by cancel.
     */
    var dismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Set only by sendReport after enqueueing, so the owner can tell a sent report from a dialog
     * closed without sending.
     */
    var sendCompleted = false
    /**
     * Assigned in buildDialog before rebuildContent; every view getter below reads through it, so
     * none of them may run earlier.
     */
    private lateinit var rootView: ViewGroup
    private val sunCalculator = SolarPositionCalc()
    /**
     * Orientation at the last rebuild, compared in onConfigurationChanged so that other
     * configuration changes skip the rebuild.
     */
    private var orientation = 0

    private val weatherItems: List<WeatherItem>
    private val keepWeatherLabels: Array<String>
    private val keepWeatherMsValues: Array<Long>
    /**
     * Shared index into keepWeatherLabels and keepWeatherMsValues; both arrays must keep the same
     * length and order.
     */
    private var keepWeatherIndex = 0
    /**
     * Index into weatherItems, or -1 for no selection; it is kept across rebuildContent so a
     * rotation reselects the same icon.
     */
    private var selectedIndex = -1
    /**
     * Looked up on each access, so after rebuildContent replaces the layout it always returns the
     * button of the newest layout; the same holds for the other view getters.
     */
    private val sendButton: Button
        get() {
            return rootView.findViewById(R.id.button)
        }

    /**
     * Resolved on each read from the currently selected location id, with no caching.
     */
    private val locationInfo: LocationInfo
        get() {
            return LocationCache.getInfo(locationManager.resolveSelectedId())
        }

    private val keepWeatherMs: Long
        get() = keepWeatherMsValues[keepWeatherIndex]

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private val weatherReportSettings = UserWeather()

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    private val descriptionView: TextView?
        get() = rootView.findViewById(R.id.weather_description)

    private var itemSelected = false

    init {
        weatherItems = listOf(
            WeatherItem("rain"),
            WeatherItem("overcast"),
            WeatherItem("partlyCloudy"),
            WeatherItem("clear"),
            WeatherItem("thunderstorm").also { it.setIcon(IconResources.thunderstorm) },
            WeatherItem("snow"),
            WeatherItem("snowAndRain"),
        )
        keepWeatherLabels = arrayOf(
            "15 " + LocaleManager.translate("m"),
            "30 " + LocaleManager.translate("m"),
            "1 " + LocaleManager.translate("h")
        )
        // Milliseconds matching keepWeatherLabels by position: 900000 is 15 minutes, 1800000 is 30
        // minutes, and 360000 times 10 is 3600000, one hour.
        keepWeatherMsValues = arrayOf(
            900000L,
            1800000L,
            360000L * 10
        )
    }

    private fun doNothing() {

    }

    /**
     * Tapping the icon that is already selected turns it off: the selection is cleared, the stored
     * condition in AppSettings.locationSource is reset and queued ReportWeatherWorker work is
     * cancelled. Any other icon becomes the selection and is saved right away, before Send. For
     * example, with rain (index 0) selected, tapping rain gives selection 0, equal to
     * selectedIndex, so selected is false and the reset path runs.
     */
    private fun onWeatherItemClick(item: WeatherItem) {
        val selection = weatherItems.indexOf(item)
        val selected = selection != selectedIndex
        Logger.info(TAG, "onWeatherItemClick: $selection, selected=$selected")

        if (selected) {
            selectWeatherItem(item)
            saveSelection()
        } else {
            resetSelection()
            (AppSettings.locationSource.reset())
            val context: Context = requireContext()
            ReportWeatherWorker.cancelWork(context)
        }
    }

    /**
     * Returns the dialog to its opening prompt; Send is disabled because sendReport needs
     * selectedIndex to be 0 or more.
     */
    private fun resetSelection() {
        resetDescription()
        for (imageItem in weatherItems) {
            imageItem.isSelected = false
        }
        // The item flags are changed in place, so the adapter must be told to redraw every cell.
        recyclerView.adapter?.notifyDataSetChanged()
        itemSelected = false
        selectedIndex = -1
        sendButton.isEnabled = false
    }

    private fun resetDescription() {
        descriptionView?.text = LocaleManager.translate("What is the weather outside?")
        descriptionView?.setTypeface(null, Typeface.NORMAL)
        descriptionView?.gravity = GravityCompat.START
    }


    /**
     * rebuildContent also calls this to replay a kept selection on newly inflated views, which is
     * why it sets the description and the Send state as well as the flags.
     */
    private fun selectWeatherItem(item: WeatherItem) {
        descriptionView?.text = item.title

        descriptionView?.gravity = Gravity.CENTER_HORIZONTAL
        descriptionView?.setTypeface(null, Typeface.BOLD)
        val selection = weatherItems.indexOf(item)
        itemSelected = selection != selectedIndex
        selectedIndex = selection
        Logger.info(TAG, "selectWeatherItem: $selection")
        // The identity comparison marks only the given item and clears all others, so at most one
        // icon is highlighted.
        for (imageItem in weatherItems) {
            val selected = imageItem === item
            imageItem.isSelected = selected
            if (selected) {
                sendButton.isEnabled = true
            }
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * check throws IllegalStateException when selectedIndex is -1; the Send button is enabled only
     * after a selection is made.
     */
    private fun sendReport() {
        Analytics2.logEvent("ugc_weather_send", null)
        val selection = selectedIndex
        check(selection >= 0) { "Selection must me positive or 0" }
        Logger.info(TAG, "onSend: $selection")
        val context = requireActivity()
        val data = WeatherData()
        data.weather = (weatherItems[selection].id)
        data.holdForMs = keepWeatherMs
        UserWeatherOptions.reportCount++
        data.utcObserved = TimeUtils.getCurrentTime()
        val locationManager = locationManager
        // With geolocation on, the device fix supplies position, altitude and accuracy, and no
        // location id is sent. Otherwise the selected location's coordinates and server elevation
        // are used, accuracy is NaN because there is no measured fix, and the id names the place.
        if (locationManager.isGeoLocationEnabled) {
            val location = locationManager.myGeoLocation
            data.lat = location.latitude
            data.lon = location.longitude
            data.altitude = location.altitude
            data.accuracy = location.accuracy
            data.locationId = null
        } else {
            val locationId = locationManager.resolveSelectedId()
            val info = LocationCache.getInfo(locationId)
            data.lat = info.getEarthPosition().latitude
            data.lon = info.getEarthPosition().longitude
            data.altitude = info.requireServer().elevation
            data.accuracy = Float.NaN
            data.locationId = locationId
        }

        val gmt: String = TimeUtils.formatGmt(data.utcObserved)
        val format = LocationManager
        Logger.info(
            TAG,
            "\ngmt=$gmt" +
                "\nlat=${format.formatCoordinate(data.lat)}" +
                "\nlon=${format.formatCoordinate(data.lon)}" +
                "\naltitude=${format.formatCoordinate(data.altitude)}" +
                "\naccuracy=${data.accuracy}" +
                "\nlocationId=${data.locationId}"
        )
        // The Send click listener dismisses the dialog right after this returns.
        ReportWeatherWorker.enqueue(context, data)
        sendCompleted = true
    }

    /**
     * The current index is shown pre-checked. Picking an option stores its duration in
     * UserWeatherOptions, refreshes the section text and closes the chooser.
     */
    private fun showKeepWeatherDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setSingleChoiceItems(keepWeatherLabels, keepWeatherIndex) { dialog, which ->
            keepWeatherIndex = which
            UserWeatherOptions.keepWeatherMs = keepWeatherMsValues[which]
            updateKeepWeatherViews()
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Called after each inflation and after each choice, so the listener and both texts always
     * belong to the current layout.
     */
    private fun updateKeepWeatherViews() {
        rootView.findViewById<View>(R.id.keep_weather_section).setOnClickListener { showKeepWeatherDialog() }
        (rootView.findViewById<View>(R.id.keep_weather_label) as TextView).text = LocaleManager.translate("Keep the weather for")
        (rootView.findViewById<View>(R.id.keep_weather_interval) as TextView).text = keepWeatherLabels[keepWeatherIndex]
    }

    /**
     * Throws away the old layout, inflates a fresh one into rootView, then restores state from
     * fields: the kept selection, and the keep-for index from UserWeatherOptions.
     */
    private fun rebuildContent() {
        val context = requireActivity()
        orientation = context.resources.configuration.orientation
        rootView.removeAllViews()
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.report_weather_dialog, null, false)
        rootView.addView(view)

        // Starts disabled; selectWeatherItem below enables it again when a selection is restored.
        sendButton.isEnabled = false
        sendButton.text = LocaleManager.translate("Send")
        sendButton.setOnClickListener { v: View? ->
            sendReport()
            dialog?.dismiss()
        }
        (rootView.findViewById<View>(R.id.title) as TextView).text = LocaleManager.translate("Help YoWindow.")
        resetDescription()

        // Portrait uses 4 columns, so the seven icons wrap into rows of 4 and 3. Landscape uses
        // one column per item, which puts all seven in a single row.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            recyclerView.layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
        } else {
            recyclerView.layoutManager = StaggeredGridLayoutManager(weatherItems.size, StaggeredGridLayoutManager.VERTICAL)
        }
        recyclerView.adapter = WeatherItemAdapter(weatherItems).also {
            it.setOnItemClickListener { item ->
                onWeatherItemClick(item)
            }
        }
        if (selectedIndex != -1) {
            selectWeatherItem(weatherItems[selectedIndex])
        }

        // The index is found from the stored duration in milliseconds; for example, 1800000 gives
        // index 1 and the 30-minute label.
        val keepWeatherIndex = keepWeatherMsValues.indexOf(UserWeatherOptions.keepWeatherMs)
        this.keepWeatherIndex = keepWeatherIndex
        updateKeepWeatherViews()
    }

    /**
     * Stores the selected condition with the current keep-for duration as its expiry and notifies
     * listeners, so the choice takes effect before Send. Does nothing when there is no selection.
     */
    private fun saveSelection() {
        val selection = selectedIndex
        if (selection == -1) {
            return
        }
        val settings = AppSettings.locationSource
        val item = weatherItems[selection]
        settings.setExpirationAgeMs(keepWeatherMs)
        settings.setCondition(item.id)
        settings.notifyChanged()
    }

    val isNightNow: Boolean
        get() {
            val locationInfo = locationInfo
            return isNightAt(TimeUtils.getCurrentTime(), locationInfo)
        }

    /**
     * Night means the sun's computed elevation at that time and place is below zero. sunCalculator
     * is shared, so its time is set before each query.
     */
    fun isNightAt(time: Long, locationInfo: LocationInfo): Boolean {
        sunCalculator.setTime(time)
        val position = sunCalculator.getSunPosition(locationInfo.getEarthPosition())
        return position.elevation < 0
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.info(TAG, "onConfigurationChanged")
        // Only an orientation change rebuilds, because the grid's column count depends on it;
        // selectedIndex keeps the selection through the rebuild.
        if (orientation != newConfig.orientation) {
            rebuildContent()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        Logger.info(TAG, "onDestroy:")
        Handler(Looper.getMainLooper()).post { this.doNothing() }
        super.onDestroy()
    }

    override fun onDestroyView() {
        Logger.info(TAG, "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(dialog)
        Logger.info(TAG, "onDismiss")
    }


    /**
     * Order matters here. The night icons and the restored selectedIndex are set before
     * rebuildContent, which reads both, and rootView must exist before rebuildContent touches any
     * view getter. An expired earlier report restores nothing, and a weather id with no matching
     * item is ignored.
     */
    override fun buildDialog(bundle: Bundle?): Dialog {
        Analytics2.logEvent("ugc_weather_dialog_open", null)
        for (item in weatherItems) {
            // isNightNow recomputes the sun position on each pass of the loop.
            item.setNight(isNightNow)
        }
        val settings = AppSettings.locationSource
        if (!settings.isExpired()) {
            val weatherId: String? = settings.weatherId
            if (weatherId != null) {
                val item = weatherItems.firstOrNull { it.id == weatherId }
                if (item != null) {
                    selectedIndex = weatherItems.indexOf(item)
                }
            }
        }
        weatherReportSettings.copyFrom(settings)

        val context = requireActivity()
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        rootView = FrameLayout(context)
        rebuildContent()
        builder.setView(rootView)

        builder.setCancelable(true)
        val dialog = builder.create()
        // Keep the content behind the dialog undimmed
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog
    }

    companion object {
        private const val TAG = "ReportWeatherDialogFragment"
    }
}
