package activity

import controller.ControllerArguments

/**
 * What a started screen finished with: the request it was started for, its result code, and the
 * data, type and arguments of the intent it returned.
 */
class ActivityResultData(val requestCode: Int, val resultCode: Int) {
    var data: String? = null
    var type: String? = null
    var arguments: ControllerArguments = ControllerArguments()

    val code: Int
        get() = resultCode

    val args: ControllerArguments
        get() = arguments
}
