package xb

/**
 * Receives the grant results of one runtime permission request.
 */
interface PermissionCallback {
    fun onResult(grantResults: IntArray)
}
