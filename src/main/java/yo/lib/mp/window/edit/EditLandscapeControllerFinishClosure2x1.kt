package yo.lib.mp.window.edit

/**
 * Forwards the untyped argument unchanged to receiver.onAfterScreenLayout; no cast or null check
 * here.
 */
internal class EditLandscapeControllerFinishClosure2x1(private val receiver: EditLandscapeController) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        receiver.onAfterScreenLayout(p1)
    }
}
