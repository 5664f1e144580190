package rs.lib.mp.ui

/**
 * A message dialog of the platform: title, text, up to two buttons; dismissCallback hears every
 * close.
 */
abstract class MessageDialog {
    var title: String? = null
    var message: String? = null
    var positiveButton: ButtonSpec? = null
    var neutralButton: ButtonSpec? = null
    var dismissCallback: ((MessageDialog) -> Unit)? = null
    var cancelable = true

    @JvmName("setTitleText")
    fun setTitle(value: String?) {
        title = value
    }

    fun setText(value: String?) {
        message = value
    }

    abstract fun show()

    abstract fun hide()
}
