package app.landscape.category

import device.DeviceInfo
import rs.core.file.StorageRoots
import java.io.File

/**
 * Native landscape thumbnails are read from the app's assets, unless they have been unpacked to
 * the primary storage root (where "assets://" paths resolve), in which case the files are used.
 */
fun DeviceInfo.useAssetThumbnails(): Boolean {
    return !File(StorageRoots.resolvePath("assets://landscape/thumb")).isDirectory
}
