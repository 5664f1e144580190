/*
 * Asks the launcher to pin a shortcut that opens RadarActivity for the selected location, but only
 * when YoRadar reports radar available there. The label and icon come from YoRadar for that
 * location. The intent carries RadarFragment's base arguments.
 */
package app.host

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.ads.RadarFragment
import app.location2.LocationCache
import app.location2.LocationInfo
import platform.AppContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.ui.AndroidImages
import yo.radar.RadarActivity

class RadarShortcutCreator {
    private fun pinRadarShortcut(locationInfo: LocationInfo) {
        val context = AppContext.instance.context
        val yoRadar = YoRadar
        val label = yoRadar.findRadarLabel(locationInfo)
        val iconId = yoRadar.findRadarIconId(locationInfo)
        val icon = AndroidImages.get(iconId)
        val intent = Intent(context, RadarActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        val arguments = RadarFragment.buildBaseArgs()
        intent.putExtras(arguments)
        // CLEAR_TOP is added to the existing flags, so opening from the shortcut brings an
        // existing RadarActivity forward and closes the activities above it.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP

        // The fixed id "radar" makes every pin request refer to the same shortcut.
        val builder = ShortcutInfoCompat.Builder(context, "radar")
        val shortcutInfo = builder
            .setShortLabel(label)
            .setIcon(IconCompat.createWithResource(context, icon))
            .setIntent(intent)
            .build()

        try {
            ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, null)
        } catch (e: IllegalStateException) {
            // ignored
        }
    }

    fun pinRadarShortcutIfAvailable() {
        // The selected location id is resolved first, and its info is then read from
        // LocationCache.
        val locationInfo = LocationCache.infoFor(YoModel.locationManager.resolveLocationId(YoModel.locationManager.selectedLocationId))
        if (!YoRadar.isRadarAvailable(locationInfo)) return
        pinRadarShortcut(locationInfo)
    }
}
