package system

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import app.device.info.DeviceUtils
import platform.AppContext

/** The installed app as the system sees it. */
object AppInfo {
    /** The Host follows SCREEN_ON/SCREEN_OFF broadcasts (Host.onScreenOn/onScreenOff). */
    @JvmField
    var isScreenStateTracked = true

    /** The installed version code, or -1 when unknown. */
    @JvmStatic
    fun getVersionCode(): Long {
        return DeviceUtils.getVersionCode(AppContext.getContext())
    }

    /** Whether the user has restricted the app's background work (API 28+). */
    @JvmStatic
    fun isRestricted(): Boolean {
        if (Build.VERSION.SDK_INT < 28) {
            return false
        }
        val am = AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.isBackgroundRestricted
    }
}
