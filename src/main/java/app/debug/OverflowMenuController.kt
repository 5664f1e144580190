/*
 * Builds and shows the main screen's overflow popup menu and routes each tap in it to the matching
 * action on the fragment, its window or a helper. Before showing, open refreshes the MenuViewModel
 * from the window's landscape, location and surprise state. It then inflates the layout, binds a
 * list adapter over the view model's items and sizes the list to its widest row. The open
 * PopupWindow is held in one field that dismissPopup clears, and a configuration listener
 * registered on MainActivity in init closes the popup when orientation changes. stop must be
 * called to unregister that listener.
 */
package app.debug

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import c8.PopupWindowUtil

import app.activity.ListItem
import app.activity.MenuViewModel

import app.store.StoreLauncher

import runtime.Clock
import util.DirectionUtil

import buildinfo.BuildInfo
import app.location2.GeoIdUtils

import app.locale.LocaleManager

import app.analytics.Analytics2
import app.analytics.Logger

import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.core.thread.ThreadController

import device.DeviceInfo
import app.time.TimeUtils

import yo.activity.MainActivity
import yo.app.R
import yo.core.options.GeneralOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/**
 * Acts as click listener for the popup's three header views. The fragment must already be attached
 * to an activity when this is constructed, since init calls requireActivity.
 */
class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener {

    fun getActivity(): Activity {
        return fragment.requireActivity()
    }

    /**
     * Non-null only while the menu is shown. open refuses to show a second popup while this is
     * set, and dismissPopup resets it to null.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Cleared by stop; after that the video_capture item does nothing, because its call goes
     * through a null-checked access.
     */
    private var backgroundExecutor: ThreadController? = Clock.mainThread()

    /**
     * Last orientation seen from a configuration event. It starts at 0, so the first event with
     * any nonzero orientation counts as a change and closes an open popup.
     */
    private var currentOrientation = 0

    private val debugController = DebugMenuController(this)
    private val surpriseController = SurpriseController(this)

    /**
     * Obtained in init from a ViewModelProvider scoped to the fragment; its items list backs both
     * the adapter and the item click handler.
     */
    val menuViewModel: MenuViewModel

    private val orientationListener = object : ObjectEventListener<ConfigurationEvent> {
        override fun onEvent(value: ConfigurationEvent) {
            val orientation = value.payload.orientation
            // Only an actual change of orientation closes the popup, so other configuration events
            // leave it open.
            if (currentOrientation != orientation) {
                currentOrientation = orientation
                if (popupWindow != null) {
                    dismissPopup()
                }
            }
        }
    }

    val fragmentInternal: MainFragment
        get() = fragment

    init {
        val host = fragment.requireActivity()
        // Only a MainActivity host exposes configChangeEvents; with any other host the popup is
        // not closed on rotation.
        if (host is MainActivity) {
            host.configChangeEvents.add(orientationListener)
        }
        val vmViewModel = ViewModelProvider(fragment).get(MenuViewModel::class.java)
        this.menuViewModel = vmViewModel
    }

    /**
     * Copies the current scene state into the view model and then rebuilds its items. Wallpaper is
     * offered only when a landscape is loaded and its manifest type is not "picture". The fiesta
     * and amelie flags come from the window's surprise checks, and menuMode receives the raw
     * configuration orientation.
     */
    private fun updateMenuData() {
        val x = fragment.win
        val landscapeInfo = x.glView.getScreen().getLandscape().info
        this.menuViewModel.wallpaperSupported = landscapeInfo != null && landscapeInfo.manifest.type != "picture"
        this.menuViewModel.locationInfo = fragment.getLocationInfo()
        val fiestaSupported = x.hasSurprise("fiesta")
        this.menuViewModel.fiestaEnabled = fiestaSupported
        this.menuViewModel.amelieEnabled = x.hasSurprise("amelie")
        val orientation = fragment.requireActivity().resources.configuration.orientation
        this.menuViewModel.menuMode = orientation
        this.menuViewModel.refreshItems()
    }

    /**
     * Undoes the registration made in init and leaves any open popup as it is.
     */
    fun stop() {
        val e = fragment.requireActivity()
        if (e is MainActivity) {
            e.configChangeEvents.unsubscribe(orientationListener)
        }
        backgroundExecutor = null
    }

    /**
     * Also works with no popup open: the dismiss is skipped by the null-checked call, yet
     * updateSystemUi still runs.
     */
    private fun dismissPopup() {
        this.popupWindow?.dismiss()
        this.popupWindow = null
        this.fragment.updateSystemUi()
    }

    /**
     * Each of the three header views closes the popup before acting; any other id is ignored.
     */
    override fun onClick(view: View) {
        val v = view
        val id = v.id
        if (id == R.id.refresh) {
            dismissPopup()
            updateWeather()
        } else if (id == R.id.alarm) {
            dismissPopup()
            openAlarmSettings()
        } else if (id == R.id.surprise) {
            dismissPopup()
            surpriseController.show()
        }
    }

    /**
     * Resolves the current location's id and strips its prefix, then looks up a chat invite link.
     * Locations outside the three listed ids get null. Throws if the window's model has no
     * location id.
     */
    private fun getChatUrl(): String? {
        val locationId = checkNotNull(fragment.win.getModel().location.id)
        val stripped = GeoIdUtils.stripPrefix(YoModel.locationManager.resolveId(locationId))
        return when (stripped) {
            "524901" -> "https://t.me/joinchat/INVITE_CODE_1"
            "703448" -> "https://t.me/joinchat/INVITE_CODE_2"
            "498817" -> "https://t.me/joinchat/INVITE_CODE_3"
            else -> null
        }
    }

    private fun startVideoCapture(x: MainViewController) {
        x.takePicture().capture()
    }

    private fun shareApp() {
        val eventName = "menu_share"
        Analytics2.logEvent("action", HashMap<String, Any>().apply {
            put("name", eventName)
        })
        this.fragment.share()
    }

    /**
     * Shared by the header refresh button and the update_weather list item. It logs an action
     * event, then asks the GL view to start loading.
     */
    private fun updateWeather() {
        print("OverflowMenuController.onUpdateWeather()")
        val eventName = "menu_update_weather"
        Analytics2.logEvent("action", HashMap<String, Any>().apply {
            put("name", eventName)
        })
        fragment.win.glView.startLoading()
    }

    /**
     * A null link is recorded as an exception rather than shown to the user, and nothing is
     * opened.
     */
    private fun openChat() {
        val chatUrl = this.getChatUrl()
        if (chatUrl == null) {
            Logger.recordException(IllegalStateException("chat url is null"))
            return
        }
        DeviceInfo.openUrl(chatUrl)
    }

    /**
     * Menu data is refreshed before the already-open check, so a second call still updates the
     * view model even though it shows nothing.
     */
    fun open(gravity: Int) {
        print("OverflowMenuController.open()")
        updateMenuData()
        if (this.popupWindow != null) {
            Logger.recordException(IllegalStateException("Popup menu is already open"))
            return
        }
        Clock.mainThread().start()
        val inflater = fragment.layoutInflater
        val root = inflater.inflate(R.layout.overflow_menu_layout, null)

        val refresh = root.findViewById<View>(R.id.refresh)
        refresh.setOnClickListener(this)
        val alarm = root.findViewById<View>(R.id.alarm)
        // The alarm button is hidden entirely on builds without alarm support.
        alarm.visibility = if (BuildInfo.isAlarmSupported()) View.VISIBLE else View.GONE
        alarm.setOnClickListener(this)
        val surprise = root.findViewById<View>(R.id.surprise)
        surprise.setOnClickListener(this)

        val overflowMenuList = root.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = OverflowMenuAdapter(getActivity(), menuViewModel.items)
        overflowMenuList.adapter = adapter
        // The item is read again from the view model by position, so the adapter and
        // menuViewModel.items must stay in the same order.
        overflowMenuList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = menuViewModel.items[position] as ListItem
            if (item.type == 1) {
                // This is divider
                return@OnItemClickListener
            }

            // Each id is tested in turn without else branches. Since the ids differ, at most one
            // branch runs. Every path except the divider return and the non-trick rate return ends
            // by dismissing the popup.
            val itemId = item.itemId
            val x = fragment.win
            if (itemId == "radar") {
                Analytics2.logEvent("radar_menu_action", null)
                fragment.openRadarActivity()
            }
            if (itemId == "store_shots") {
                x.getStoreShotsController().showMenu()
            }
            if (itemId == "video_capture") {
                // The capture is passed as a block to the executor's cancel call, and only while
                // stop has not cleared the executor.
                this@OverflowMenuController.backgroundExecutor?.cancel {
                    startVideoCapture(x)
                }
            }
            if (itemId == "chat") {
                openChat()
            }
            if (itemId == "location_search") {
                fragment.openLocationSearch()
            }
            if (itemId == "weather") {
                fragment.openWeatherSettings()
            }
            if (itemId == "landscape") {
                val eventName = "menu_open_landscape"
                Analytics2.logEvent("action", HashMap<String, Any>().apply {
                    put("name", eventName)
                })
                Analytics2.logEvent("landscape_menu_action", null)
                x.openLandscapeOrganizer()
            }
            if (itemId == "report_weather") {
                fragment.openSendWeatherDialog()
            }
            if (itemId == "settings") {
                fragment.openOptionsActivity()
            }
            if (itemId == "help") {
                fragment.openHelp()
            }
            if (itemId == "rate") {
                val eventName = "menu_rate"
                Analytics2.logEvent("action", HashMap<String, Any>().apply {
                    put("name", eventName)
                })
                // The click time is stored before either review path is taken.
                GeneralOptions.rateClickedGmt = TimeUtils.getCurrentTime()
                // With the five_star_trick remote flag off, the fragment's review request runs and
                // the handler returns before dismissPopup, leaving the menu open. With the flag
                // on, the five-star dialog is shown and the popup is then dismissed.
                if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                    fragment.requestReview()
                    return@OnItemClickListener
                }
                fragment.fiveStarDialogController.show()
            }
            if (itemId == "update_weather") {
                updateWeather()
            }
            if (itemId == "share") {
                shareApp()
            }
            if (itemId == "wallpaper") {
                val eventName = "menu_open_wallpaper"
                Analytics2.logEvent("action", HashMap<String, Any>().apply {
                    put("name", eventName)
                })
                fragment.openLiveWallpaper()
            }
            if (itemId == "buy_unlimited") {
                val licenseManager = YoModel.licenseManager
                // In sale mode the purchase flow starts directly. Otherwise a click event labelled
                // with the item tag, or an empty label when the tag is null, is logged, and the
                // store opens for a result with the arguments 0 and 22.
                if (licenseManager.isSaleMode) {
                    StoreLauncher.startPurchase(fragment.requireActivity(), false)
                } else {
                    val params = HashMap<String, Any>()
                    params.put("label", item.tag ?: "")
                    Analytics2.logEvent("menu_buy_unlimited_click", params)
                    StoreLauncher.openStoreForResult(fragment.requireActivity(), 0, 22)
                }
            }
            if (itemId == "notification") {
                val url = YoModel.remoteConfig.getString("overflow_notification_url")
                // Nothing happens when the remote config has no URL. When no activity can handle
                // the URL, a localized error toast is shown instead of crashing.
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(url))
                    try {
                        this@OverflowMenuController.getActivity().startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this@OverflowMenuController.getActivity(), LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            if (itemId == "test") {
                fragment.testController.runTests()
            }
            if (itemId == "debug") {
                debugController.show5()
            }
            this@OverflowMenuController.dismissPopup()
        }

        // The list width is the widest measured row plus 5 percent; for example, a widest row of
        // 400 px gives 420.
        val measured = PopupWidthMeasurer.measureMaxWidth(fragment.requireActivity(), adapter)
        val params = overflowMenuList.layoutParams
        params.width = (1.05f * measured).toInt()

        val popupWindow = PopupWindow(fragment.getActivity())
        popupWindow.contentView = root
        popupWindow.width = 500
        popupWindow.height = 500
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        popupWindow.isOutsideTouchable = true
        PopupWindowUtil.setElevation(popupWindow, 8f)
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Closing by an outside touch or back also goes through dismissPopup, so the field is
        // cleared and the system UI refreshed whichever way the popup closes.
        popupWindow.setOnDismissListener { this@OverflowMenuController.dismissPopup() }

        val mainContent = fragment.requireActivity().findViewById<View>(R.id.main_content)
        // Both offsets are 4 times the stage's DPI scale; for example, a scale of 2.5 gives 10 px
        // from the top and from the side.
        val offset = (fragment.win.glView.getStage().getUiManager().getDpiScale() * 4).toInt()
        try {
            // In RTL layouts the requested gravity is mirrored first, so the same argument opens
            // the popup on the opposite side.
            val effectiveGravity = if (LocaleManager.rtlLayout) {
                DirectionUtil.mirror(gravity)
            } else {
                gravity
            }
            // 1 opens the popup on the left side, anything else on the right
            val horizontalGravity = if (effectiveGravity == 1) Gravity.LEFT else Gravity.RIGHT
            // The slide animation is chosen to match the side the popup opens on.
            if (horizontalGravity == Gravity.RIGHT) {
                popupWindow.animationStyle = R.style.RightPopupAnimation
            } else {
                popupWindow.animationStyle = R.style.LeftPopupAnimation
            }
            popupWindow.showAtLocation(mainContent, Gravity.TOP or horizontalGravity, offset, offset)
        } catch (e: Exception) {
            severe(e)
            return
        }
        // The popup is stored only after a successful show, and only then are the ad owners asked
        // to load.
        this.popupWindow = popupWindow
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
    }

    fun openAlarmSettings() {
        print("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.start(this.getActivity())
    }

    /**
     * Measures every row the adapter can produce, reusing one view as convertView and a throwaway
     * FrameLayout as parent. Returns the largest width, or 0 for an empty adapter.
     */
    companion object PopupWidthMeasurer {
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            var maxWidth = 0
            val parent: ViewGroup = FrameLayout(context)
            var view: View? = null
            val count = adapter.getCount()
            for (i in 0 until count) {
                view = adapter.getView(i, view, parent)
                // measure(0, 0) passes UNSPECIFIED for both axes, so each row reports its natural,
                // unconstrained width.
                view.measure(0, 0)
                val width = view.measuredWidth
                if (width > maxWidth) {
                    maxWidth = width
                }
            }
            return maxWidth
        }
    }

}
