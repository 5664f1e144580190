/*
 * Picks a free "p<n>" name for a new landscape and chooses the storage directory for authored
 * landscapes by platform and SDK level.
 */
package yo.lib.mp.model.landscape

import device.DeviceInfo
import rs.core.file.DirectoryPath
import yo.core.options.AppOptions
import yo.lib.mp.model.Disk

object LandscapeUtils {
    fun findLandscapeName(existenceCheck: (String) -> Boolean): FindLandscapeNameResult? {
        var i = AppOptions.getLandscapeCounter()
        // Tries numbers above AppOptions' stored counter in order and returns the first name the
        // check reports as absent, together with its number. For example, counter 5 with p6 taken
        // gives p7 and 7. It returns null once i reaches Long.MAX_VALUE.
        while (true) {
            i++
            if (i >= Long.MAX_VALUE) return null
            val name = "p$i"
            if (existenceCheck.invoke(name)) continue
            return FindLandscapeNameResult(name, i)
        }
    }

    fun getAuthoredLandscapesDir(): DirectoryPath {
        val info = DeviceInfo.instance
        return if (info.isAndroid() && info.sdkVersion() < 29) {
            DirectoryPath(Disk.getStorageDirPath(1))
        } else DirectoryPath(Disk.getStorageDirPath(6))
    }

    data class FindLandscapeNameResult(val name: String, val counter: Long)
}
