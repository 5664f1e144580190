/*
 * Builds the surprise submenu entries for the owning MenuViewModel, which calls loadItems on each
 * of its refreshes. Entries from the selected landscape's manifest come first. A fixed football
 * entry follows, then the entries switched on by the owner's fiesta and amelie flags. Advertising
 * entries come last and appear only for free users on supported devices.
 */
package app.activity

import debug.DebugFlags
import app.model.StoreConfig
import app.model.StoreType
import app.locale.LocaleManager
import rs.lib.mp.ui.ScopedViewModel
import device.DeviceInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SurpriseMenu(private val menuViewModel: MenuViewModel): ScopedViewModel() {
    val items = ArrayList<ListItem>()

    override fun onDispose() {

    }

    fun loadItems() {
        // Cleared first, so repeated calls rebuild the list rather than appending to it.
        items.clear()
        // Throws IllegalStateException when no location is selected. The error call below throws
        // when the resolved landscape has no info.
        val locationId = checkNotNull(YoModel.locationManager.selectedLocationId)
        val resolvedLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val landscapeInfo = LandscapeInfoCollection.getOrNull(resolvedLandscapeId) ?: error("Landscape info not found for $resolvedLandscapeId")
        if (landscapeInfo.hasManifest) {
            val surpriseMenuUi = landscapeInfo.manifest.surpriseMenuUi
            // Manifest entries keep their own id and emoji and get their label translated; a
            // missing submenu or child list adds nothing.
            surpriseMenuUi?.children?.let { children ->
                for (item in children) {
                    val menuItem = ListItem(item.id, null, LocaleManager.getString(item.label)).apply {
                        summary = item.emoji
                    }
                    this.items.add(menuItem)
                }
            }
        }

        items.add(ListItem("football", null, LocaleManager.getString("Football")).apply {
            summary = "\u26BD"
        })

        // The owner's flags are read at call time, so they must be set before the owner refreshes.
        if (menuViewModel.fiestaEnabled) {
            items.add(ListItem("fiesta", null, LocaleManager.getString("Fiesta")).apply {
                summary = "\uD83C\uDF88"
            })
        }

        if (menuViewModel.amelieEnabled) {
            items.add(ListItem("amelie", null, LocaleManager.getString("Amelie")).apply {
                summary = "\u2601"
            })
        }

        // Ad entries require a supported device, a free non-trial license, promo allowed, a store
        // other than the one excluded here, and neither store-shot nor video capture mode.
        if (DeviceInfo.isSupportedDevice() && YoModel.licenseManager.isFree && StoreConfig.isPromoAllowed() && !YoModel.licenseManager.isTrial && StoreConfig.store !== StoreType.HUAWEI && !DebugFlags.storeShots && !DebugFlags.videoCapture) {
            // Throws if no locale name is set. The label choice depends only on whether the
            // lowercased language code equals "ru".
            val language = checkNotNull(LocaleManager.getLocaleName())
            var langCode = LocaleManager.toLanguageCode(language)
            langCode = langCode.lowercase()
            val isRussian = (langCode == "ru")
            var snowGlobusLabel = if (isRussian) "\u0421\u043d\u043e\u0443 \u0413\u043b\u043e\u0431\u0443\u0441" else "Snow Globus"
            snowGlobusLabel += " - " + LocaleManager.getString("Ad")
            items.add(ListItem("snow_globus", null, snowGlobusLabel).apply {
                summary = "\uD83C\uDF84"
            })

            // Added only when remote config enables it, and marked selected.
            if (YoModel.remoteConfig.getBoolean("fillwords_show_menu_item")) {
                var label = "\u0418\u0433\u0440\u0430 \u0432 \u0441\u043b\u043e\u0432\u0430"
                label += " - " + LocaleManager.getString("Ad")
                items.add(ListItem("fillwords", null, label).apply {
                   title = "fillwords"
                    selected = true
                })
            }
        }
    }

    companion object {
    }
}
