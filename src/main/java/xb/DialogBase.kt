package xb

/**
 * A permission request callback that screens subclass; the grant results arrive in
 * onPermissionsResult.
 */
abstract class DialogBase : PermissionCallback {
    open fun onPermissionsResult(grantResults: IntArray) {
    }

    override fun onResult(grantResults: IntArray) {
        onPermissionsResult(grantResults)
    }
}
