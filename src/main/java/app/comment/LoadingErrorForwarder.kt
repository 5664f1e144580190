/*
 * Callable wrapper: invoking it forwards the error string, null included, unchanged to the
 * fragment's dispatchText.
 */
package app.comment

internal class LoadingErrorForwarder(private val receiver: CommentsFragment) : (String?) -> Unit {

    fun forwardLoadingErrorUpdate(p0: String?) {
        receiver.dispatchText(p0)
    }

        override fun invoke(p0: String?) {
        forwardLoadingErrorUpdate(p0)
    }
}
