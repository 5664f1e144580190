/*
 * Builds a screen titled "Debug" with a single main group of extra options. Switches are first set
 * from GeneralOptions and then linked to companion setters that write the new value back.
 * Visibility depends on license state, store support, remote config flags, the locale language and
 * the home location. Plain SwitchItem entries carry only an id and a label and have no listener
 * here.
 */
package app.settings3

import app.locale.LocaleManager
import app.location2.LocationCache
import debug.DebugFlags
import app.model.StoreConfig
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.ui.settings.core.ItemStream
import yo.ui.settings.core.SettingsGroup
import yo.ui.settings.core.SwitchItem

/**
 * Each item is wrapped in run so it gets its own local names. The items appear in the main group
 * in the order they are built.
 */
class MainSettings : SettingsScreen() {
    override val title: String = LocaleManager.getString("Debug")

    override fun buildItems() {
        clear()
        val main = SettingsGroup("main", null)
        addNode(main)

        run {
            val item = ItemStream("fun", LocaleManager.getString("I want to have fun"))
            item.setSummary(LocaleManager.getString("Enable surprises"))
            val options = GeneralOptions
            item.getChecked().value = options.funOptions.isEnabled
            item.getChecked().addListener { isFunEnabled: Any ->
                setFunEnabled(isFunEnabled as Boolean)
            }
            main.addItem(item)
        }

        run {
            val item = ItemStream("exit_confirmation", LocaleManager.getString("Exit confirmation"))
            val options = GeneralOptions
            val licenseManager = YoModel.licenseManager
            // Shown only for a free license where the store supports monetization.
            item.setVisible(licenseManager.isFree && StoreConfig.isMonetizationSupported())
            item.getChecked().value = options.isShowExitConfirmation
            item.getChecked().addListener { showConfirmation: Any ->
                setExitConfirmation(showConfirmation as Boolean)
            }
            main.addItem(item)
        }

        run {
            val item = ItemStream("no_ads_on_launch", LocaleManager.getString("Disable ads on app launch"))
            val options = GeneralOptions
            val licenseManager = YoModel.licenseManager
            val isFree = licenseManager.isFree
            // Needs a free, monetized license and remote config asking for the post-splash
            // interstitial. All three must hold.
            item.setVisible(isFree && StoreConfig.isMonetizationSupported() && YoModel.remoteConfig.toShowPostSplashInterstitial())
            item.getChecked().value = options.isSkipPsi
            item.getChecked().addListener { skipPsi: Any ->
                setNoAdsOnLaunch(skipPsi as Boolean)
            }
            main.addItem(item)
        }

        run {
            val item = ItemStream("animate_photo_landscapes", LocaleManager.getString("Animate photo-landscapes"))
            val options = GeneralOptions
            val remoteConfig = YoModel.remoteConfig
            // Visibility is controlled only by the photo_landscape_magic_parallax remote config
            // boolean.
            item.setVisible(remoteConfig.getBoolean("photo_landscape_magic_parallax"))
            item.getChecked().value = options.isAnimatePhotoLandscapes
            item.getChecked().addListener { animate: Any ->
                setAnimatePhotoLandscapes(animate as Boolean)
            }
            main.addItem(item)
        }

        run {
            val item = SwitchItem("root_domain", LocaleManager.getString("Server"))
            // Shown only when the language code taken from the current locale name is "ru".
            item.setVisible(LocaleManager.toLanguageCode(LocaleManager.getLocaleName()) == "ru")
            main.addItem(item)
        }

        run {
            val item = SwitchItem("advertising", LocaleManager.getString("Advertising"))
            val licenseManager = YoModel.licenseManager
            if (licenseManager.isFree) {
                if (StoreConfig.isMonetizationSupported()) {
                    YoModel.ad.consentController
                }
            }
            // This item is always hidden, whatever the license checks above find.
            item.setVisible(false)
            main.addItem(item)
        }

        run {
            val item = SwitchItem("blocked_accounts", LocaleManager.getString("Blocked accounts"))
            item.setVisible(StoreConfig.isAccountsSupported())
            main.addItem(item)
        }

        run {
            val item = SwitchItem("banned_accounts", LocaleManager.getString("Shadow-banned accounts"))
            // Requires both the debug flag and account support. The blocked-accounts item above
            // needs only account support.
            item.setVisible(DebugFlags.isDebug && StoreConfig.isAccountsSupported())
            main.addItem(item)
        }
        run {
            val item = SwitchItem("send_report", LocaleManager.getString("Send report"))
            // The only item here that is always visible.
            item.setVisible(true)
            main.addItem(item)
        }

        run {
            val item = ItemStream("show_device_time_for_home", LocaleManager.getString("Show device time for home location"))
            val options = GeneralOptions
            val homeId = YoModel.locationManager.resolveHomeId()
            val homeLocationInfo = LocationCache.getInfo(homeId)
            // The default follows whether the home location is automatic. A stored non-null
            // preference then replaces it.
            item.getChecked().value = homeLocationInfo.isAuto()
            val deviceTimeZoneForHome = options.isShowDeviceTimeZoneForHome()
            if (deviceTimeZoneForHome != null) {
                item.getChecked().value = deviceTimeZoneForHome
            }
            item.getChecked().addListener { showDeviceTime: Any ->
                setShowDeviceTime(showDeviceTime as Boolean)
            }
            // Hidden unless home is automatic or a preference was stored. For example, a manual
            // home with no stored value shows nothing, while a manual home with a stored true
            // shows the item checked.
            item.setVisible(homeLocationInfo.isAuto() || options.isShowDeviceTimeZoneForHome() != null)
            main.addItem(item)
        }
    }

    companion object {
        /**
         * Each setter only updates GeneralOptions in memory; none of them saves.
         */
        private fun setFunEnabled(isEnabled: Boolean) {
            val options = GeneralOptions
            options.funOptions.isEnabled = isEnabled
        }

        private fun setShowDeviceTime(showDeviceTime: Boolean) {
            val options = GeneralOptions
            options.setShowDeviceTimeZoneForHome(showDeviceTime)
        }

        private fun setExitConfirmation(showConfirmation: Boolean) {
            val options = GeneralOptions
            options.isShowExitConfirmation = showConfirmation
        }

        private fun setNoAdsOnLaunch(skipPsi: Boolean) {
            val options = GeneralOptions
            options.isSkipPsi = skipPsi
        }

        private fun setAnimatePhotoLandscapes(animate: Boolean) {
            val options = GeneralOptions
            options.isAnimatePhotoLandscapes = animate
        }
    }
}
