package yo.lib.mp.window.edit

/**
 * Forwards to receiver.onResume; holds receiver strongly while registered anywhere as a listener.
 */
internal class EditLandscapeControllerOnResumeClosure(private val receiver: EditLandscapeController) : () -> Unit {
    override fun invoke() {
        receiver.onResume()
    }
}
