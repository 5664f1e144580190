package events

import storage.PermissionType
import xb.DialogBase

/**
 * A view model's request that its screen ask for runtime permissions; the listener gets the grant
 * results of the request made under requestCode.
 */
class PermissionEvent(val permissions: Array<PermissionType>, val requestCode: Int = 1) {
    var listener: DialogBase? = null
}
