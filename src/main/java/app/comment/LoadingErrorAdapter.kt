/*
 * Function adapter that passes each loading error string, null included, to the fragment's
 * dispatchText.
 */
package app.comment

internal class LoadingErrorAdapter(private val receiver: CommentsFragment) : (String?) -> Unit {

    fun forwardLoadingError(it: String?) {
        receiver.dispatchText(it)
    }

        override fun invoke(p1: String?) {
        forwardLoadingError(p1)
    }
}
