package yo.lib.mp.window.edit

import rs.core.RsError

/**
 * Forwards the error unchanged to receiver.onPageFinish; behaves exactly like
 * EditLandscapeControllerPageClosure2 but is a separate instance.
 */
internal class EditLandscapeControllerPageClosure4(private val receiver: EditLandscapeController) : (RsError?) -> Unit {
    override fun invoke(e: RsError?) {
        receiver.onPageFinish(e)
    }

    /** The controller whose onPageFinish this runs. */
    internal fun finishReceiver(): EditLandscapeController = receiver

    /**
     * The page's finish signal finds the closure by equality: the one connected to a page is
     * removed by a new closure of the same controller (the page setter).
     */
    override fun equals(other: Any?): Boolean = pageFinishReceiverOf(other) === receiver

    override fun hashCode(): Int = receiver.hashCode()
}
