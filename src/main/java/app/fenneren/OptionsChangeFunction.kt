package app.fenneren

internal class OptionsChangeFunction(private val view: FenneRenView) : (Any?) -> Unit, () -> Unit {
    /**
     * Sends every options change straight to the view, unchanged.
     */
    override fun invoke(it: Any?) {
        view.onOptionsChange(it)
    }

    /** Options' onChange is an action signal: it calls with no argument. */
    override fun invoke() = invoke(null)

    internal fun target(): FenneRenView = view

    // Equal to another wrapper of the same view, as two references to view::onOptionsChange are,
    // so the removal in unregisterOptionsListener finds the one that was added.
    override fun equals(other: Any?): Boolean = other is OptionsChangeFunction && other.target() === view

    override fun hashCode(): Int = view.hashCode()
}
