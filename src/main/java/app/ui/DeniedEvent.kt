package app.ui

import yo.viewmodel.DialogListItem

/**
 * A dialog a view model asks its screen to show: the message (or the items to choose from) and
 * what accepting does. The flag tells whether the dialog is to be shown.
 */
open class DeniedEvent(val isVisible: Boolean = false) {
    var message: String = ""

    var items: Array<DialogListItem>? = null

    var onAccept: (() -> Unit)? = null

    var onDecline: (() -> Unit)? = null

    /** Called when the dialog goes without an answer. */
    var onDismiss: (() -> Unit)? = null

    override fun toString(): String = "DeniedEvent(isVisible=$isVisible, message=$message)"
}
