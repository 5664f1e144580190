/*
 * Function value that passes each permission request straight to
 * MainFragment.onLocationSearchPermissionRequested.
 */
package app.debug

import kj.PermissionRequest
internal class PermissionRequestHandler (private val receiver: MainFragment) : (PermissionRequest) -> Unit {
    fun handlePermissionRequest(state: PermissionRequest) = receiver.onLocationSearchPermissionRequested(state)
    override fun invoke(state: PermissionRequest) = handlePermissionRequest(state)
}
