/*
 * Wraps a mutable DeniedEvent so the dialog state can be swapped.
 */
package app.organizer

import app.ui.DeniedEvent

class DialogStateHolder(var dialogState: DeniedEvent) {
    companion object

}
