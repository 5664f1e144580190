package yo.lib.mp.window.edit

import app.button.RsButton

/**
 * Forwards the pressed button to receiver.onNextButtonAction.
 */
internal class EditLandscapeControllerStartClosure1x2(private val receiver: EditLandscapeController) : (RsButton) -> Unit {
    override fun invoke(p0: RsButton) {
        receiver.onNextButtonAction(p0)
    }

    /** The controller whose onNextButtonAction this runs. */
    internal fun nextReceiver(): EditLandscapeController = receiver

    /**
     * The Next button's press signal finds the closure by equality: the one connected at start is
     * removed by a new closure of the same controller (finish).
     */
    override fun equals(other: Any?): Boolean = nextButtonReceiverOf(other) === receiver

    override fun hashCode(): Int = receiver.hashCode()
}
