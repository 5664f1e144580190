package app.landscape.server

import device.DeviceInfo

/**
 * The focus-driven TV UI has no list editing: items stay in their lists after an unlock and
 * landscapes are not offered for deletion there.
 */
fun DeviceInfo.isItemCleanupDisabled(): Boolean = isSimplifiedUi()

/** Whether the card offers to delete an author's or a recent landscape (not on the TV UI). */
fun DeviceInfo.isLandscapeDeleteSupported(): Boolean = !isSimplifiedUi()
