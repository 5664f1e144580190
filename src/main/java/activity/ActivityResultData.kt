package activity

import controller.ControllerArguments

/**
 * What a screen started for a result sent back: the request it answers, its result code, and the
 * returned intent's data URI, type and extras (see app.intent.fillFromIntent).
 */
class ActivityResultData(val requestCode: Int, val resultCode: Int) {
    var data: String? = null
    var type: String? = null
    var arguments = ControllerArguments()

    val code: Int
        get() = resultCode

    val args: ControllerArguments
        get() = arguments
}
