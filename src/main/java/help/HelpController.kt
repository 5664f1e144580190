/*
 * Shows a small help flow as a chain of AlertDialogs, each one a node of a page tree that is
 * rebuilt on every show call. show loads the weather settings helper, builds the tree, locks
 * phones to portrait and opens the root list; picking a row opens that child, and Back climbs to
 * the parent. Only one dialog is live at a time: openPage first dismisses the previous one with
 * its dismiss listener removed, so only a user-driven dismiss or dismissAndNotify unlocks
 * orientation and fires the events signal. The settings buttons close the dialog without firing
 * events and apply the settings later from a deferred activity-result listener.
 */
package help

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.activity.ActivityResultController
import app.debug.MainFragment
import app.locale.LocaleManager
import app.location2.Location3
import app.weather.settings.WeatherSettingsUtil
import app.weather2.AppSettings
import text.StringUtils
import app.model.StoreConfig
import app.intents.IntentFactory
import controller.ControllerArguments
import app.analytics.Analytics2
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import device.DeviceInfo
import pelbevik.IconResources
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.AndroidImages
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

class HelpController(private val fragment: MainFragment) {
    /**
     * Assigned in show; the settings result listeners read it, so reaching them before show has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var weatherSettingsContext: WeatherSettingsUtil
    /**
     * The dialog currently on screen; dismissDialog resets it to null.
     */
    private var dialog: AlertDialog? = null
    /**
     * Emits null when the help flow ends, either through dismissListener or through
     * dismissAndNotify.
     */
    private val events = FunctionSignal()
    /**
     * Page of the last dialog shown; goBack sets it to null when Back is pressed on the root.
     */
    private var currentPage: HelpPage? = null
    private lateinit var rootPage: HelpPage

    fun getEvents(): FunctionSignal {
        return events
    }

    /**
     * We support ordered children list only!
     *
     */
    class HelpPage() {
        /**
         * Appends in call order, which is the row order in the list, and is the only place parent
         * is set because its setter is private.
         */
        fun addChild(page: HelpPage) {
            children.add(page)
            page.parent = this
        }

        /**
         * Appends type and title to the default identity string for the openPage and onDismiss log
         * lines.
         */
        override fun toString(): String {
            return super.toString() + String.format(": type=%d, title=%s", this.type, this.title)
        }

        /**
         * openPage branches on this: 2 current weather, 3 forecast, 4 wrong location, 5 external
         * page; the root uses 100.
         */
        var id = 0
        var parent: HelpPage? = null
            private set
        /**
         * Type 1 makes openPage render the children as a list, but only for ids that none of the
         * id branches claim.
         */
        var type = 0
        var label: String? = null
        var title: String? = null
        /**
         * 0 means no icon; PageListAdapter then hides the icon view.
         */
        var iconResId: Int = 0
        val children = ArrayList<HelpPage>()
    }


    /**
     * Order matters: the settings helper must exist before any settings listener fires, and the
     * tree is rebuilt on each call so the locale and auto-location checks are current.
     */
    fun show() {
        Analytics2.logEvent("help_open", null)
        weatherSettingsContext = WeatherSettingsUtil()
        weatherSettingsContext.loadLocation()
        createPages()
        lockOrientation()
        openPage(rootPage)
    }

    fun release() {

    }

    /**
     * On the root, parent is null, so only currentPage is cleared and the dialog stays; handleKey
     * returns false, leaving the dialog's own Back handling to close it and run dismissListener.
     * Otherwise openPage(parent) replaces the dialog.
     */
    private fun goBack() {
        var page = currentPage
        val parent = page?.parent
        if (parent == null) {
            currentPage = null
            return
        }
        openPage(parent)
    }

    private fun getLocationName(): String {
        // checkNotNull throws IllegalStateException when the location has no info.
        return checkNotNull(fragment.win.getModel().location.getInfo()).name
    }

    private fun getCurrentLocation(): Location3 {
        return fragment.win.getModel().location
    }

    /**
     * For example, with auto-location off and a locale that is not East Slavic, the root gets two
     * children, ids 2 and 3, in that order.
     */
    private fun createPages() {
        rootPage = HelpPage()
        rootPage.id = 100
        rootPage.type = 1
        rootPage.title = LocaleManager.getString("What happened?")
        run {
            val label = LocaleManager.getString("Weather on screen doesn't match weather outside")
            val page = HelpPage()
            page.id = 2
            page.type = 2
            page.title = label
            page.label = label
            page.iconResId = yo.lib.mp.model.mp.R.drawable.ic_cloud_queue_grey_24dp
            rootPage.addChild(page)
        }

        run {
            val label = LocaleManager.getString("Forecast doesn't come true")
            val page = HelpPage()
            page.id = 3
            page.type = 2
            page.title = label
            page.label = label
            page.iconResId = yo.lib.mp.model.mp.R.drawable.ic_cloud_queue_grey_24dp
            rootPage.addChild(page)
        }

        // The wrong-location page is offered only while the location is detected automatically.
        if (YoModel.locationManager.isAutoLocation) {
            val label = LocaleManager.getString("Location is wrong")
            val page = HelpPage()
            page.id = 4
            page.type = 2
            page.title = label
            page.label = label
            page.iconResId = IconResources.locationWrong
            rootPage.addChild(page)
        }

        // This label is a fixed literal rather than a LocaleManager lookup, and the page has no
        // icon, so its row shows an empty icon slot.
        if (LocaleManager.isEastSlavic()) {
            run {
                val label = "Виджет не обновляется"
                val page = HelpPage()
                page.id = 5
                page.type = 2
                page.title = label
                page.label = label
                rootPage.addChild(page)
            }
        }
    }

    /**
     * Open page in a helper dialog.
     * Hide previous dialog if opened.
     */
    private fun openPage(page: HelpPage) {
        print("HelpController", "openPage: " + page)
        // Dismissing with the listener removed keeps page-to-page navigation from unlocking
        // orientation or emitting events.
        dismissDialog()

        // Page 5 never becomes a dialog: it opens a web page through DeviceInfo and then ends the
        // flow as if it were closed.
        if (page.id == 5) {
            Analytics2.logEvent("help_widget_update_problem", null)
            DeviceInfo.openUrl("https://help.example/widget-not-updating")
            dismissAndNotify()
            return
        }
        val builder = AlertDialog.Builder(fragment.requireActivity())
        if (!TextUtils.isEmpty(page.title)) {
            builder.setTitle(page.title)
        }
        // The id checks run before the type check, so list rendering is reached only by other ids
        // such as the root's 100.
        if (page.id == 2) {
            Analytics2.logEvent("help_current", null)
            buildCurrentPage(builder)
        } else if (page.id == 3) {
            Analytics2.logEvent("help_forecast", null)
            buildForecastPage(builder)
        } else if (page.id == 4) {
            Analytics2.logEvent("help_wrong_location", null)
            buildWrongLocationPage(builder)
        } else if (page.type == 1) {
            buildListPage(builder, page)
        }
        // handleKey returns false, so after goBack the key still reaches the dialog's default
        // handling.
        builder.setOnKeyListener(DialogInterface.OnKeyListener(){ dialog, keyCode, event ->
            handleKey(dialog, keyCode, event)
        })
        val dialog = builder.create()
        // ORs the immersive flag into the decor view's existing visibility flags, so the other
        // flags stay set.
        if (StoreConfig.useImmersiveMode()) {
            val window = checkNotNull(dialog.window)
            val decorView = window.decorView
            val uiVisibility = decorView.systemUiVisibility
            decorView.systemUiVisibility = uiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
        dialog.setOnDismissListener(DialogInterface.OnDismissListener { dismissInterface ->
            print("HelpController", "onDismiss: " + page)
            if (currentPage === page || currentPage === null) {
                unlockOrientation()
            }
        })
        // This replaces the listener set just above, so dismissListener unlocks the orientation
        // and emits the events signal on dismiss.
        dialog.setOnDismissListener(dismissListener)
        // Set before show so that goBack and the dismiss listener see the new page.
        currentPage = page
        dialog.show()
        this.dialog = dialog
    }

    private fun handleKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-up is acted on, so one press of Back moves back exactly one level.
        if (event.action == KeyEvent.ACTION_UP) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                goBack()
            }
        }
        return false
    }

    private fun lockOrientation() {
        // Only phones are locked; unlockOrientation resets to unspecified on every device.
        if (DeviceInfo.isPhone()) {
            print("HelpController", "lockOrientation:")
            val activity = fragment.requireActivity()
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
    }

    private fun unlockOrientation() {
        print("HelpController", "unlockOrientationIfPossible:")
        fragment.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Runs when the user closes a dialog, for example with Back on the root; dismissDialog clears
     * it first for programmatic dismissals.
     */
    private val dismissListener: DialogInterface.OnDismissListener = DialogInterface.OnDismissListener { dismissInterface ->
        unlockOrientation()
        events.emit(null)
    }


    private fun buildCurrentPage(builder: AlertDialog.Builder) {
        val location = getCurrentLocation()
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_weather_provider, null)
        val textView = view.findViewById<TextView>(R.id.text)
        val advice = StringUtils.compactText("""
            ${LocaleManager.getString("Usually, the weather doesn't match when:")}
            • ${LocaleManager.getString("The closest weather station is far away.")}
            • ${LocaleManager.getString("The weather often changes during the day.")}
            """)
        val station = location.getInfo()?.getStation()
        // A missing station counts as not a network station, so the general advice text is shown.
        val isNetworkStation = station?.isNetworkStation() ?: false
        val text: String?
        if (isNetworkStation) {
            val tail = "\n\n${LocaleManager.getString("We strongly advise you to change the weather source.")}"
            text = LocaleManager.getString("The weather is reported from a Private Weather Station.") + " " + LocaleManager.getString("This station may not be reliable.") + tail
        }
        else {
            text = advice
        }
        textView.text = text

        // Resolves the current-weather provider for the location id; the id may be null when there
        // is no location info.
        var current = AppSettings.getProviderNameFor("current", AppSettings.resolveProviderForLocation(location.getLocationInfo()?.id, "current"))
        if (isNetworkStation) {
            // checkNotNull cannot throw here because isNetworkStation is true only when station is
            // non-null.
            current = checkNotNull(station).name
        }

        val locationView = view.findViewById<TextView>(R.id.location)
        // Html.fromHtml renders the b tag, so the provider or station name shows in bold after the
        // location name.
        locationView.text = Html.fromHtml(getLocationName() + ". " + LocaleManager.getString("Current weather") + ": <b>" + current + "</b>")
        val forecastProviderView = view.findViewById<TextView>(R.id.provider)
        // The layout's provider view is not used on this page.
        forecastProviderView.visibility = View.GONE
        val button = view.findViewById<Button>(R.id.button)
        button.text = LocaleManager.getString("Change")
        button.setOnClickListener(changeCurrentClickListener)
        builder.setView(view)
    }

    private fun buildForecastPage(builder: AlertDialog.Builder) {
        val location = getCurrentLocation()
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_weather_provider, null)
        val textView = view.findViewById<TextView>(R.id.text)
        val text = """
            ${LocaleManager.getString("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.")}
            
            ${LocaleManager.getString("If the weather forecast is constantly wrong, try to change the weather service.")}
            """
        textView.text = StringUtils.compactText(text)
        // Same resolution as the current page, but for the forecast slot.
        val forecast = AppSettings.getProviderNameFor("forecast", AppSettings.resolveProviderForLocation(location.getLocationInfo()?.id, "forecast"))
        val locationView = view.findViewById<TextView>(R.id.location)
        locationView.text = Html.fromHtml(getLocationName() + ". " + LocaleManager.getString("Weather forecast") + ": <b>" + forecast + "</b>")
        val forecastProviderView = view.findViewById<TextView>(R.id.provider)
        forecastProviderView.visibility = View.GONE
        val button = view.findViewById<Button>(R.id.button)
        button.text = LocaleManager.getString("Change")
        button.setOnClickListener(changeForecastClickListener)
        builder.setView(view)
    }

    private fun buildListPage(builder: AlertDialog.Builder, page: HelpPage) {
        val items = ArrayList<String?>()
        for (myPage in page.children) {
            items.add(myPage.title)
        }
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_list, null)
        // The adapter reads page.children directly, so row order and click positions both follow
        // the order of addChild calls.
        val adapter = PageListAdapter(page, this)
        val listView = view.findViewById<ListView>(R.id.list)
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val myPage = page.children[position]
            openPage(myPage)
        }
        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        builder.setView(view)
        // Only the root list shows the report action section.
        if (page.id == 100) {
            val actionSection: View = view.findViewById(R.id.action_section)
            // Hidden when reporting is disabled; the click listener is still attached but cannot
            // be reached.
            actionSection.visibility = if (StoreConfig.isReportEnabled()) View.VISIBLE else View.GONE
            actionSection.setOnClickListener { v -> onReportIssueClick(v) }
            val icon = view.findViewById<ImageView>(R.id.icon)
            icon.setImageResource(AndroidImages.get("send"))
            val title = view.findViewById<TextView>(R.id.title)
            title.text = LocaleManager.getString("Report issue")
        }
    }

    private fun buildWrongLocationPage(builder: AlertDialog.Builder) {
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_text_with_action, null)
        val textView = view.findViewById<TextView>(R.id.text)
        val text = """
            ${LocaleManager.getString("Unfortunately, automatic location search may be incorrect.")}
            
            ${LocaleManager.getString("Try to find your place manually.")}
            """
        textView.text = StringUtils.compactText(text)
        val button = view.findViewById<Button>(R.id.button)
        button.text = LocaleManager.getString("Find your location")
        button.setOnClickListener(findLocationClickListener)
        builder.setView(view)
    }

    /**
     * Unlike dismissDialog alone, this also ends the flow for listeners of events.
     */
    private fun dismissAndNotify() {
        dismissDialog()
        unlockOrientation()
        events.emit(null)
    }

    private fun dismissDialog() {
        // Copied to a local so the null check smart-casts the mutable property.
        val dialog = dialog
        if (dialog != null) {
            // The listener is removed before dismiss so a programmatic close does not unlock
            // orientation or emit events.
            dialog.setOnDismissListener(null)
            dialog.dismiss()
            this.dialog = null
        }
    }

    /**
     * Lists the child pages of one page, showing each label with an optional icon.
     */
    class PageListAdapter(private val page: HelpPage, private val controller: HelpController) : BaseAdapter() {
        override fun getItem(position: Int): HelpPage {
            return page.children[position]
        }

        override fun getCount(): Int {
            return page.children.size
        }

        /**
         * The position doubles as the id because children are never reordered while shown.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
            var convertView = convertView
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(controller.fragment.requireActivity())
                    .inflate(R.layout.help_page_list_item, viewGroup, false)
            }
            val item = getItem(position)
            var titleView = convertView!!.findViewById<TextView>(R.id.title)
            titleView.text = item.label
            val iconView = convertView.findViewById<ImageView>(R.id.icon)
            // Visibility is set on every call because recycled rows keep the previous row's state;
            // INVISIBLE keeps the slot's space so labels stay aligned.
            iconView.visibility = if (item.iconResId == 0) View.INVISIBLE else View.VISIBLE
            if (item.iconResId > 0) {
                iconView.setImageResource(item.iconResId)
            }
            return convertView
        }
    }

    private val changeCurrentClickListener = OnClickListener { v -> onCurrentChangeClicked(v) }

    /**
     * Closes the dialog without emitting events; the flow continues in CurrentSettingsListener
     * once the settings activity returns.
     */
    private fun onCurrentChangeClicked(v: View?) {
        Analytics2.logEvent("help_current_change", null)
        dismissDialog()
        unlockOrientation()
        val intent = Intent(fragment.context, CurrentWeatherSettingsActivity::class.java)
        // Opens the settings screen with station settings turned off.
        intent.putExtra("allow_station_settings", false)
        val resultController = fragment.activityResultController
        // Registered before the activity starts so that its result reaches the listener.
        resultController.resultEvent.addListenerDeferred(CurrentSettingsListener(this))
        resultController.startWithDefaultCode(fragment, intent)
    }

    class CurrentSettingsListener(
        private val controller: HelpController
    ) : ObjectEventListener<Any?> {

        /**
         * Notifies the fragment that the external screen closed, then applies settings through the
         * helper loaded in show.
         */
        fun onSettingsChanged(value: ActivityResultController.Result) {
            controller.fragment.onAfterNativePopupClosed2()
            val weatherSettingsContext = controller.weatherSettingsContext
            weatherSettingsContext.applySettings()
        }

        override fun onEvent(e: Any?) {
            // Any payload that is not an ActivityResultController.Result throws
            // ClassCastException.
            onSettingsChanged(e as ActivityResultController.Result)
        }
    }

    private val changeForecastClickListener = OnClickListener { v -> onForecastChangeClicked(v) }

    /**
     * Same flow as onCurrentChangeClicked, but it opens the alternate settings intent and applies
     * the result through ForecastSettingsListener.
     */
    private fun onForecastChangeClicked(v: View?) {
        Analytics2.logEvent("help_forecast_change", null)
        dismissDialog()
        unlockOrientation()
        val settingsFragmentIntent: Intent = IntentFactory.createAlternateIntent(ControllerArguments())
        val resultController = fragment.activityResultController
        resultController.resultEvent.addListenerDeferred(ForecastSettingsListener(this))
        resultController.startWithDefaultCode(fragment, settingsFragmentIntent)
    }


    class ForecastSettingsListener(
        private val controller: HelpController
    ) : ObjectEventListener<Any?> {

        /**
         * Same steps as CurrentSettingsListener.onSettingsChanged.
         */
        fun onSettingsChanged(value: ActivityResultController.Result) {
            controller.fragment.onAfterNativePopupClosed2()
            val weatherSettingsContext = controller.weatherSettingsContext
            weatherSettingsContext.applySettings()
        }

        override fun onEvent(e: Any?) {
            // The payload must be an ActivityResultController.Result, or the cast throws.
            onSettingsChanged(e as ActivityResultController.Result)
        }
    }

    private val findLocationClickListener = OnClickListener { view: View? -> onFindLocationClicked(view) }


    /**
     * Ends the flow first, so events fire before the location search opens.
     */
    private fun onFindLocationClicked(view: View?) {
        Analytics2.logEvent("help_wrong_location_search_home", null)
        dismissAndNotify()
        fragment.openLocationSearch(true)
    }

    /**
     * Closes help and notifies listeners before opening the window's issue reporter.
     */
    private fun onReportIssueClick(view: View?) {
        Analytics2.logEvent("report_issue", null)

        dismissAndNotify()
        fragment.win.getIssueReporter().open()
    }

    companion object

}
