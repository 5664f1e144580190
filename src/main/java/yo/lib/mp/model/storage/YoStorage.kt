/*
 * Holds the shared landscape storage access, which must be assigned before it is read, and reports
 * whether SAF can be used (Android with SDK 29 or higher).
 */
package yo.lib.mp.model.storage

import device.DeviceInfo

object YoStorage {

    @JvmStatic
    lateinit var landscapeStorageAccess: LandscapeStorageAccess

    @JvmStatic
    fun isSafAvailable(): Boolean = DeviceInfo.isAndroid() && DeviceInfo.sdkVersion() >= 29
}
