package yo.lib.mp.window.edit

/**
 * Forwards the untyped argument unchanged to receiver.onAfterScreenLayout; no cast or null check
 * here.
 */
internal class EditLandscapeControllerStartClosure1x1(private val receiver: EditLandscapeController) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        receiver.onAfterScreenLayout(p1)
    }

    /** The controller whose onAfterScreenLayout this runs. */
    internal fun layoutReceiver(): EditLandscapeController = receiver

    /**
     * The screen's state signal finds the closure by equality: the one connected at start is
     * removed by a new closure of the same controller (finish).
     */
    override fun equals(other: Any?): Boolean = screenLayoutReceiverOf(other) === receiver

    override fun hashCode(): Int = receiver.hashCode()
}
