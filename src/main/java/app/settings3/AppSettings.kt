package app.settings3

import app.core.UnitSystemManager
import app.locale.LocaleManager
import billing.BillingServiceIds
import billing.Purchase
import device.DeviceInfo
import app.model.StoreConfig
import app.model.StoreType
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.ui.settings.core.ItemStream
import yo.ui.settings.core.SettingsGroup
import yo.ui.settings.core.SliderItem
import yo.ui.settings.core.SwitchItem

class AppSettings : SettingsScreen() {
    /**
     * A separate callback from the base onChange, which fires on every node change;
     * onCopyrightBarToggled uses it to ask for a refresh.
     */
    private var onChange2: (() -> Unit)? = null
    override val title: String = LocaleManager.getSettingsText()

    /**
     * Re-read from the billing model on every access. Null means no purchase, which shows the
     * subscription offer and hides the subscription-settings item.
     */
    private val purchase: Purchase?
        get() {
            return YoModel.billingModel.purchase
        }

    private val isSubscriptionPowered2: Boolean
        get() {
            return YoModel.licenseManager.isSubscriptionPowered
        }

    fun setOnChange(callback: (() -> Unit)?) {
        this.onChange2 = callback
    }

    /**
     * The order of addNode calls fixes the order of the top-level nodes. Items added to main later
     * in this method, such as subscription_for_people, still end up inside the main group.
     */
    override fun buildItems() {
        clear()
        val main = SettingsGroup("main", null)
        addNode(main)

        val licenseManager = YoModel.licenseManager

        if (DeviceInfo.isAndroid()) {
            val didntDownloadNewVersionItem = SwitchItem("download_new_version", LocaleManager.getString("Download new version!"))
            didntDownloadNewVersionItem.setSummary(LocaleManager.getString("You need to update YoWindow"))
            didntDownloadNewVersionItem.setDividerVisible(false)
            // Visible only when remote config reports a newer release and the store is not the one
            // excluded type. The item is still added to the group when hidden.
            didntDownloadNewVersionItem.setVisible(YoModel.remoteConfig.isNewReleaseAvailable && StoreConfig.store != StoreType.HUAWEI)
            didntDownloadNewVersionItem.setEnabled(true)
            main.addItem(didntDownloadNewVersionItem)
        }

        if (DeviceInfo.isAndroid()) {
            val subscriptionItem = SwitchItem("subscription", LocaleManager.getString("Subscription"))
            subscriptionItem.setDividerVisible(false)
            // Shown only when the license is subscription-powered, there is no purchase, and
            // either isTemporaryUnlimitedRu is off or the billing model reports a
            // temporary-unlimited user. It is added as its own top-level node, between main and
            // sound, not inside main.
            subscriptionItem.setVisible(isSubscriptionPowered2 && purchase == null && (!licenseManager.isTemporaryUnlimitedRu || YoModel.billingModel.isTemporaryUnlimitedUser()))
            subscriptionItem.setEnabled(!licenseManager.isTemporaryUnlimitedUnableToPayRu)
            // Because this is a top-level node, findNode matches its id directly instead of
            // through a group.
            addNode(subscriptionItem)

            val purchaseItem = SwitchItem("get_full_version", LocaleManager.getString("Get Full Version"))
            purchaseItem.setSummary(LocaleManager.getString("No ads") + ". " + LocaleManager.getString("Remove limitations") + ".")
            purchaseItem.setDividerVisible(false)
            purchaseItem.setVisible(licenseManager.isFree && StoreConfig.isMonetizationSupported())

            // A subscription-powered license hides the purchase item whatever the free and
            // monetization checks say. The item therefore shows only for a free license, with
            // monetization supported and no subscription power.
            if (isSubscriptionPowered2) {
                purchaseItem.setVisible(false)
            }

            purchaseItem.setEnabled(true)
            main.addItem(purchaseItem)
        }

        if (DeviceInfo.isAndroid()) {
            val notificationItem = SwitchItem("notification", LocaleManager.getString("Notifications"))
            notificationItem.setVisible(StoreConfig.isNotificationSupported())
            notificationItem.setSummary(LocaleManager.getString("Temperature in Status Bar"))
            notificationItem.setDividerVisible(false)
            notificationItem.setEnabled(true)
            main.addItem(notificationItem)

            val androidWallpaperItem = SwitchItem("wallpaper", "Android " + LocaleManager.getString("Wallpaper"))
            androidWallpaperItem.setDividerVisible(false)
            androidWallpaperItem.setVisible(StoreConfig.isWallpaperSupported())
            // Enabled mirrors visibility, so the item is disabled whenever the store does not
            // support wallpaper.
            androidWallpaperItem.setEnabled(androidWallpaperItem.isVisible())
            main.addItem(androidWallpaperItem)
        }

        if (DeviceInfo.isAndroid()) {
            val alarmClockItem = SwitchItem("alarm_clock", LocaleManager.getString("Alarm Clock"))
            alarmClockItem.setVisible(StoreConfig.isAlarmClockSupported())
            alarmClockItem.setSummary(LocaleManager.getString("Wake up with YoWindow"))
            alarmClockItem.setDividerVisible(false)
            alarmClockItem.setEnabled(true)
            main.addItem(alarmClockItem)
        }

        val soundGroup = SettingsGroup("sound_category", LocaleManager.getString("Sound"))
        addNode(soundGroup)
        val soundVolumeItem = SliderItem("sound")
        soundVolumeItem.setDividerVisible(false)
        // The slider works in whole percent. For example, volume 0.75 shows as 75, and 0.755 also
        // shows as 75 because toInt truncates.
        soundVolumeItem.getProgress().value = (SoundOptions.volume * 100).toInt()
        // The progress value arrives as Any and is cast to Int. setSoundVolume turns it back into
        // a fraction.
        soundVolumeItem.getProgress().addListener { volume: Any ->
            setSoundVolume(volume as Int)
        }
        soundGroup.addItem(soundVolumeItem)

        val weatherCategoryGroup = SettingsGroup("weather_category", LocaleManager.getString("Weather"))
        addNode(weatherCategoryGroup)
        val weatherItem = SwitchItem("weather", LocaleManager.getString("Weather"))
        weatherItem.setDividerVisible(false)
        weatherItem.setEnabled(true)
        weatherCategoryGroup.addItem(weatherItem)
        val unitsItem = UnitsItem(LocaleManager.getString("Units"))
        unitsItem.setDividerVisible(false)
        unitsItem.setEnabled(true)
        weatherCategoryGroup.addItem(unitsItem)

        val viewGroup = SettingsGroup("view", LocaleManager.getString("View"))
        addNode(viewGroup)

        run {
            val item = ItemStream("parallax_effect", LocaleManager.getString("Parallax effect"))
            item.setSummary(LocaleManager.getString("An illusion of 3D space when you tilt the device"))
            item.setDividerVisible(false)
            item.setVisible(StoreConfig.isParallaxSupported())
            val options = GeneralOptions
            // The initial state is read from the parallax options, and the listener writes changes
            // back through setParallaxEnabled.
            item.getChecked().value = options.parallaxOptions.isEnabled
            item.getChecked().addListener { isEnabled: Any ->
                setParallaxEnabled(isEnabled as Boolean)
            }
            viewGroup.addItem(item)
        }

        run {
            val item = ItemStream("show_copyright_bar", LocaleManager.getString("Show links bar at the bottom"))
            val licenseManager = YoModel.licenseManager
            val free = licenseManager.isFree
            // A free license only changes the summary text here. The toggle itself is undone in
            // onCopyrightBarToggled.
            if (free) {
                item.setSummary(LocaleManager.getString("Available in Full Version"))
            }
            item.getChecked().value = UiOptions.toShowCopyrightBar
            // The screen is passed in so the companion helper can reach its private onChange2
            // callback.
            item.getChecked().addListener { flag: Any ->
                onCopyrightBarToggled(item, this, (flag as Boolean))
            }
            viewGroup.addItem(item)
        }

        if (DeviceInfo.isAndroid()) {
            val item = ItemStream("full_screen", LocaleManager.getString("Full Screen"))
            // Hidden when the store reports full screen as unavailable. The listener still writes
            // the immersive-mode option whenever the switch changes.
            item.setVisible(!StoreConfig.isFullScreenUnavailable())
            item.setDividerVisible(false)
            val options = GeneralOptions
            item.getChecked().value = options.isImmersiveMode
            item.getChecked().addListener { flag: Any ->
                setFullScreen(item, (flag as Boolean))
            }
            viewGroup.addItem(item)
        }

        // The view group is shown when at least one of its items is visible
        var visible = false
        val iterator = viewGroup.getItems().iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (visible || item.isVisible()) {
                visible = true
            }
        }
        viewGroup.setVisible(visible)

        val moreGroup = SettingsGroup("more", LocaleManager.getString("More"))
        addNode(moreGroup)
        val advancedItem = SwitchItem("advanced", LocaleManager.getString("Advanced"))
        advancedItem.setDividerVisible(false)
        advancedItem.setEnabled(true)
        moreGroup.addItem(advancedItem)

        if (DeviceInfo.isAndroid()) {
            val item = SwitchItem("widgets", LocaleManager.getString("Widgets"))
            item.setDividerVisible(false)
            item.setVisible(StoreConfig.isWidgetSupported())
            item.setEnabled(item.isVisible())
            moreGroup.addItem(item)
        }

        if (DeviceInfo.isAndroid()) {
            val subscriptionSettingsItem = SwitchItem("subscription_settings", LocaleManager.getString("Subscription"))
            subscriptionSettingsItem.setDividerVisible(false)
            // Visible only with subscription power and a purchase whose serviceId differs from the
            // hidden service id, on neither of two excluded store types. Whether the item is
            // enabled is decided separately by isUnlimitedSubscribed.
            val enabled = isSubscriptionPowered2 && purchase != null && purchase?.serviceId != BillingServiceIds.getHiddenServiceId() && StoreConfig.store != StoreType.RUSTORE && StoreConfig.store != StoreType.APPBAZAR

            subscriptionSettingsItem.setVisible(enabled)
            subscriptionSettingsItem.setEnabled(YoModel.billingModel.isUnlimitedSubscribed)
            moreGroup.addItem(subscriptionSettingsItem)
        }

        if (DeviceInfo.isAndroid()) {
            val rateItem = SwitchItem("rate", LocaleManager.getString("Rate YoWindow"))
            rateItem.setVisible(StoreConfig.isRateSupported())
            rateItem.setDividerVisible(false)
            rateItem.setEnabled(true)
            moreGroup.addItem(rateItem)
        }

        val aboutItem = SwitchItem("about", LocaleManager.getString("About"))
        aboutItem.setDividerVisible(false)
        aboutItem.setEnabled(true)
        moreGroup.addItem(aboutItem)

        run {
            val item = SwitchItem("subscription_for_people", LocaleManager.getString("Get Full Version"))
            item.setSummary(LocaleManager.getString("No ads") + ". " + LocaleManager.getString("Remove limitations") + ".")
            item.setDividerVisible(false)
            val licenseManager = YoModel.licenseManager
            // This item takes the temporary-unlimited case that subscriptionItem leaves out. It
            // shows for a free, monetized license when isTemporaryUnlimitedRu is on but the user
            // is not a temporary-unlimited user.
            item.setVisible(licenseManager.isFree && StoreConfig.isMonetizationSupported() && licenseManager.isTemporaryUnlimitedRu && !YoModel.billingModel.isTemporaryUnlimitedUser())
            item.setDividerVisible(false)
            main.addItem(item)
        }

        run {
            // The item's visibility comes from DebugOptions.isDebugMode in doUpdate, not from
            // here.
            val item = DebugItem()
            item.setDividerVisible(false)
            item.setEnabled(true)
            moreGroup.addItem(item)
        }
    }

    override fun onDispose() {}

    /**
     * The summary is recomputed in doUpdate from the current unit system, so it follows changes
     * made on the units screen.
     */
    class UnitsItem(label: String) : SwitchItem("units", label) {
        override fun doUpdate() {
            setSummary(UnitSystemManager.unitSummary())
        }
    }

    class DebugItem : SwitchItem("debug", "Debug") {
        override fun doUpdate() {
            setVisible(DebugOptions.isDebugMode)
        }
    }

    companion object {
        /**
         * The companion helpers write straight into the option objects. None of them calls
         * saveOptions; persisting is left to whoever calls it.
         */
        private fun setParallaxEnabled(isEnabled: Boolean) {
            val options = GeneralOptions
            options.parallaxOptions.isEnabled = isEnabled
        }

        // In the free version the bar can't be hidden, so the switch is turned back on
        private fun onCopyrightBarToggled(item: ItemStream, screen: AppSettings, flag: Boolean) {
            val licenseManager = YoModel.licenseManager
            if (licenseManager.isFree) {
                // The option is left untouched for free licenses. The switch is forced back on,
                // and onChange2 lets the owner refresh what is shown.
                item.getChecked().value = true
                screen.onChange2?.invoke()
                return
            }
            // For other licenses, the toggle value becomes the stored option.
            UiOptions.toShowCopyrightBar = flag
        }

        private fun setFullScreen(item: ItemStream, flag: Boolean) {
            val options = GeneralOptions
            // The stored value is the switch's current checked value, read from the item.
            options.isImmersiveMode = item.getChecked().value as Boolean
        }

        private fun setSoundVolume(volume: Int) {
            // Converts percent back to a fraction, for example 40 becomes 0.4f.
            SoundOptions.volume = volume / 100.0f
        }
    }
}
