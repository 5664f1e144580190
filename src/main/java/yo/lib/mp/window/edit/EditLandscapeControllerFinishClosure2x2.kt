package yo.lib.mp.window.edit

import app.button.RsButton

/**
 * Forwards the pressed button to receiver.onNextButtonAction; one instance per registration keeps
 * removal by identity possible.
 */
internal class EditLandscapeControllerFinishClosure2x2(private val receiver: EditLandscapeController) : (RsButton) -> Unit {
    override fun invoke(p0: RsButton) {
        receiver.onNextButtonAction(p0)
    }
}
