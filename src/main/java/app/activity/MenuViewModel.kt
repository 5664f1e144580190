/*
 * Builds the ordered entries of the main overflow menu in items from device capabilities, store
 * configuration, license state, debug flags, the current location and remote config. refreshItems
 * rebuilds the whole list on each call. It first reloads the surprise submenu, which reads
 * amelieEnabled and fiestaEnabled from this object. Setting menuMode triggers a rebuild, so
 * locationInfo must be assigned before menuMode is set or refreshItems is called; otherwise the
 * lateinit access throws.
 */
package app.activity

import app.layers.RandomUtils
import app.location2.LocationInfo
import debug.DebugFlags
import app.model.StoreConfig
import app.locale.LocaleManager
import rs.lib.mp.ui.ScopedViewModel
import device.DeviceInfo
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.radar.YoRadar

class MenuViewModel: ScopedViewModel() {
    /**
     * Submenu that reads this model's amelieEnabled and fiestaEnabled flags whenever refreshItems
     * reloads it.
     */
    val surpriseMenu = SurpriseMenu(this)
    var wallpaperSupported: Boolean = false

    var amelieEnabled: Boolean = false
    var fiestaEnabled: Boolean = false

    /**
     * Refilled on every refresh with the update weather and surprises entries. On a supported
     * device with the alarm clock enabled, it also gets the alarm clock entry.
     */
    private val actionItems = ArrayList<ListItem>()
    /**
     * Menu entries in display order, cleared and refilled by each refreshItems call.
     */
    val items = ArrayList<ListItem>()

    lateinit var locationInfo: LocationInfo

    /**
     * Any assignment, even of the current value, rebuilds items. Mode 2 is the only value that can
     * add the report weather entry.
     */
    var menuMode: Int = 1
        set(value) {
            field = value
            refreshItems()
        }

    override fun onDispose() {
    }

    fun refreshItems() {
        val surpriseMenu: SurpriseMenu = surpriseMenu
        // Reloaded first so the surprise entries reflect the current flags and selected location.
        surpriseMenu.loadItems()
        actionItems.clear()
        actionItems.add(ListItem("update_weather", "refresh", LocaleManager.getString("Update Weather")))
        actionItems.add(ListItem("surprises", "cake", LocaleManager.getString("Surprises")))
        val mobile = DeviceInfo.isSupportedDevice()
        if (mobile && StoreConfig.isAlarmClockEnabled()) {
            actionItems.add(ListItem("alarm_clock", null, LocaleManager.getString("Alarm Clock")))
        }

        this.items.clear()
        val items = this.items
        // && binds tighter than ||, so the license part passes for a free user not flagged
        // isTemporaryUnlimitedRu, or for a billing temporary-unlimited user. In either case it
        // also requires the user not to be flagged isTemporaryUnlimitedUnableToPayRu. Example: a
        // free user with isTemporaryUnlimitedRu set who is not a billing temporary-unlimited user
        // gets no purchase entry.
        if (mobile
                && YoModel.licenseManager.let {
                    (it.isFree && !it.isTemporaryUnlimitedRu || YoModel.billingModel.isTemporaryUnlimitedUser()) &&
                            !it.isTemporaryUnlimitedUnableToPayRu
                }
                && StoreConfig.isPromoAllowed()
                && !YoModel.licenseManager.isTrial
                && !DebugFlags.storeShots
                && !DebugFlags.videoCapture) {
            // One of four English labels is picked at random on each refresh. untranslatedLabel
            // keeps the English text while the shown label is translated.
            val label = arrayOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version").let { it[RandomUtils.randomIndexOf(
                    it
            )] }
            items.add(ListItem("buy_unlimited", 3, "yowindow_circle",
                    LocaleManager.getString(label)).apply {
                selected = true
                untranslatedLabel = label
                val discountPercent = YoModel.licenseManager.discountPercent
                // The sale subtitle appears only while sale mode is on and the user has not tried
                // the introductory subscription. For example, a discountPercent of 30 fills {0}
                // with 30.
                if (YoModel.licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
                    this.subtitle = LocaleManager.formatString("Sale! {0}% off", "" + discountPercent)
                    this.updatedTime = 0xff2fa900
                    this.createdTime = 0xffffffff
                    enabled = true
                }
            })
        }

        if (DebugFlags.developerMode || DebugOptions.isDebugMode) {
            val menuItem = ListItem("test", null, "Test").apply {
                summary = "\uD83D\uDE80"
            }
            this.items.add(menuItem)
        }

        if (DebugOptions.isDebugMode || DebugFlags.developerMode) {
            val menuItem = ListItem("debug", null, "Debug").apply {
                summary = "\uD83C\uDF5E"
            }
            this.items.add(menuItem)
        }

        if (DebugFlags.debugFeatures) {
            if (DebugFlags.storeShots) {
                this.items.add(ListItem("store_shots", null, LocaleManager.getString("Store shots")))
            }
            if (DebugFlags.videoCapture) {
                this.items.add(ListItem("video_capture", null, LocaleManager.getString("Video capture")))
            }
        }

        var optionsLabel = LocaleManager.getString("Options")
        // When the lookup yields the literal "Options", the entry is labelled "Settings"; any
        // other translation is kept.
        if (optionsLabel == "Options") {
            optionsLabel = "Settings"
        }

        this.items.add(ListItem("settings", "settings", optionsLabel))
        if (menuMode == 2 && DeviceInfo.isWeatherReportAvailable() && !StoreConfig.isReportEnabled()) {
            this.items.add(ListItem("report_weather", "report_weater", LocaleManager.getString("Report Weather")))
        }
        this.items.add(ListItem("weather", "cloud_queue_grey", LocaleManager.getString("Weather")))

        this.items.add(ListItem("landscape", "landscape", LocaleManager.getString("Landscape")))

        // Label and icon are looked up from locationInfo on every refresh. The radar entry is
        // added only when radar is available there and the store supports it.
        val isRadarAvailable = locationInfo.let {o -> YoRadar.isRadarAvailable(o) && StoreConfig.isRadarSupported() }
        val label = locationInfo.let { o -> YoRadar.findRadarLabel(o) }
        val iconId = locationInfo.let { YoRadar.findRadarIconId(it) }
        if (isRadarAvailable) {
            items.add(ListItem("radar", iconId, label))
        }

        if (mobile && StoreConfig.isShareSupported()) {
            // The separator is added only together with the share entry.
            this.items.add(ListItem.createSeparator())
            this.items.add(ListItem("share", "share", LocaleManager.getString("Share")))
        }

        if (wallpaperSupported && StoreConfig.isWallpaperSupported()) {
            this.items.add(ListItem("wallpaper", "wallpaper", LocaleManager.getString("Set As Wallpaper")))
        }

        // Shown on supported devices where rating is supported, when either the rating was seen
        // long ago or no reminder is due.
        if (mobile && StoreConfig.isRateSupported()
                && (GeneralOptions.isRateSeenLongAgo || !GeneralOptions.isRateReminderDue)) {
            this.items.add(ListItem("rate", "heart", LocaleManager.getString("Rate YoWindow")))
        }

        if (StoreConfig.isReportEnabled()) {
            this.items.add(ListItem("help", "send", LocaleManager.getString("Report issue")))
        } else {
            this.items.add(ListItem("help", "ambulance", LocaleManager.getString("Problem?")))
        }

        val notificationText = YoModel.remoteConfig.getString("overflow_notification_text")
        // The notification entry is the last one built, so returning early here drops only that
        // entry.
        if ("" == notificationText || notificationText == null) return
        val isAd = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
        // Ad notifications go only to free users; non-ad ones are added for everyone.
        if (isAd && !YoModel.licenseManager.isFree) return
        this.items.add(ListItem("notification", if (isAd) 3 else 0, "yowindow_square", LocaleManager.getString(notificationText)))

    }

    companion object {
    }
}
