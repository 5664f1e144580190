package app.fenneren

internal class OptionsChangeFunction(private val view: FenneRenView) : (Any?) -> Unit {
    /**
     * Sends every options change straight to the view, unchanged.
     */
    override fun invoke(it: Any?) {
        view.onOptionsChange(it)
    }
}
