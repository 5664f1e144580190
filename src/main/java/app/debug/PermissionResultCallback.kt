/*
 * On a permission result, casts the dialog state's callback to LocationPermissionCallback and
 * marks it active only when the results are non-empty and granted. It then passes the raw results
 * on; the cast throws for any other callback type.
 */
package app.debug

import app.device.info.LocationPermissions
import xb.DialogBase
import yo.ui.LocationPermissionCallback
import yo.viewmodel.PermissionDialogState

internal class PermissionResultCallback(
    private val permissionEvent: PermissionDialogState
) : DialogBase() {
    override fun onResult(grantResults: IntArray) {
        val callback = permissionEvent.callback as LocationPermissionCallback
        callback.setActive(grantResults.isNotEmpty() && LocationPermissions.isGranted(grantResults))
        callback.onPermissionsResult(grantResults)
    }
}
