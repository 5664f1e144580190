package yo.lib.mp.window.edit

import rs.core.RsError

/**
 * Forwards the error unchanged to receiver.onPageFinish; no filtering or wrapping of the error
 * happens here.
 */
internal class EditLandscapeControllerPageClosure2(private val receiver: EditLandscapeController) : (RsError?) -> Unit {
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
