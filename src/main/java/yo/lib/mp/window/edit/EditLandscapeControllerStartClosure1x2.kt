package yo.lib.mp.window.edit

import app.button.RsButton

/**
 * Forwards the pressed button to receiver.onNextButtonAction; a distinct object from the
 * finish-side closure.
 */
internal class EditLandscapeControllerStartClosure1x2(private val receiver: EditLandscapeController) : (RsButton) -> Unit {
    override fun invoke(p0: RsButton) {
        receiver.onNextButtonAction(p0)
    }
}
