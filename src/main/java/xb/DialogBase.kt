package xb

/**
 * Receives the answer to a runtime permission request: one entry of grantResults per permission
 * asked for, empty when the request was interrupted.
 */
abstract class DialogBase {
    abstract fun onResult(grantResults: IntArray)
}
