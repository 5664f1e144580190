/*
 * Supplies device text for ReportBuilder reports. getLogSection returns newline-ended key=value
 * lines about screen size and TV detection, and getExtraInfo returns short status flags.
 */
package base

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import app.device.info.DeviceUtils
import app.host.Host
import app.settings2.NotificationOptions
import app.system.AppBootstrap
import app.window.ReportBuilder

class DebugInfoProvider(awin: AndroidWindow) : ReportBuilder(awin) {
    private val window3 = awin

    private fun getActivity(): Activity {
        return window3.fragment.requireActivity()
    }

    override fun getLogSection(): String {
        var result: String
        // Masking with 15 keeps the low four bits of screenLayout, which hold the screen size
        // class (Configuration.SCREENLAYOUT_SIZE_MASK).
        result = "screenLayoutSize=" + (getActivity().resources.configuration.screenLayout and 15) + "\n"
        result = result + "DeviceProfile.isTv=" + AppBootstrap.isTv + "\n"
        result = result + "RsAndroidUtil.isTv=" + DeviceUtils.isTv(window3.context) + "\n"
        val uiModeManager = window3.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        result = result + "uiModeManager.currentModeType=" + uiModeManager.currentModeType + "\n"
        return result
    }

    override fun getExtraInfo(): String {
        val isScreenOff = !DeviceUtils.isScreenOn(getActivity())
        // Each flag starts with a space; for example, screen off, notifications and temperature
        // on, and no resumed activity gives " SD".
        var s = ""
        if (isScreenOff) s += " SD"
        if (!NotificationOptions.enable || !NotificationOptions.temperature.isEnabled) s += " !t"
        if (Host.hasResumedActivities()) s += " w"
        return s
    }
}
