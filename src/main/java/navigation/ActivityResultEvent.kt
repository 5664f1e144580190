package navigation

import controller.ControllerArguments

/**
 * A view model's request to open a screen (or the result it finishes with): the request code the
 * screen is started for, the arguments it gets, and an optional uri.
 */
class ActivityResultEvent(
    val requestCode: Int,
    val arguments: ControllerArguments = ControllerArguments(),
    val uri: String? = null
) {
    val code: Int
        get() = requestCode

    val resultCode: Int
        get() = requestCode

    override fun toString(): String = "ActivityResultEvent(requestCode=$requestCode, arguments=$arguments, uri=$uri)"
}
