package yo.lib.mp.window.edit

/**
 * Forwards to receiver.onResume; holds receiver strongly while registered anywhere as a listener.
 */
internal class EditLandscapeControllerOnResumeClosure(private val receiver: EditLandscapeController) : () -> Unit {
    override fun invoke() {
        receiver.onResume()
    }

    /** The controller whose onResume this runs. */
    internal fun resumeReceiver(): EditLandscapeController = receiver

    /**
     * The window's resume signal finds the closure by equality: the one connected while waiting is
     * removed by a new closure of the same controller (onResume, dispose).
     */
    override fun equals(other: Any?): Boolean = resumeReceiverOf(other) === receiver

    override fun hashCode(): Int = receiver.hashCode()
}
