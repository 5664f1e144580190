/*
 * Forwards each one-argument call to the wrapped view's onOptionsChange; instances compare by
 * identity.
 */
package app.fenneren

internal class OptionsChangeFunctionCopy(private val view: FenneRenView) : (Any?) -> Unit {
    override fun invoke(it: Any?) {
        view.onOptionsChange(it)
    }
}
