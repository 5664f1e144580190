package events

import storage.PermissionType
import xb.DialogBase

/**
 * A view model's request that its screen ask for runtime permissions; the listener gets the grant
 * results of the request made under requestCode.
 */
class PermissionEvent(val permissions: Array<PermissionType>, val requestCode: Int = 1) {
    var listener: DialogBase? = null

    /** The job cannot go on without the permission; the screen asks again after a refusal. */
    var required: Boolean = false

    /** The text that tells the user why the permission is asked for, or null for none. */
    var rationale: String? = null
}
