package device

import android.content.Context
import android.location.LocationManager
import platform.AppContext

/**
 * Whether the device's location is switched on in the system settings (any provider enabled).
 */
object GeoAvailability {

    @JvmStatic
    fun isAvailable(): Boolean {
        val manager = AppContext.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return manager.isLocationEnabled
    }
}
