package app.debug

import kj.PermissionRequest as PermissionDialogState

/**
 * Adapts onLocationSearchPermissionRequested to a function type used as a listener.
 */
internal class PermissionRequestHandler (private val receiver: MainFragment) : (PermissionDialogState) -> Unit {
    fun handlePermissionRequest(state: PermissionDialogState) = receiver.onLocationSearchPermissionRequested(state)
    override fun invoke(state: PermissionDialogState) = handlePermissionRequest(state)
}
