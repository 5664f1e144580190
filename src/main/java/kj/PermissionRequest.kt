package kj

/**
 * A screen's request to its host to ask the user for permissions; the host hands the grant results
 * back through onPermissionResult.
 */
class PermissionRequest(private val callback: (IntArray) -> Unit) {
    fun onPermissionResult(grantResults: IntArray) {
        callback(grantResults)
    }
}
