/*
 * Snackbar callback that deletes a comment once its undo snackbar is dismissed, unless the
 * fragment has flagged an undo; each dismissal is logged with the position and that flag.
 */
package app.comment

import app.comments.Message
import app.analytics.Logger
import com.google.android.material.snackbar.Snackbar

class CommentsSnackbarCallback(private val position: Int, private val fragment: CommentsFragment, private val message: Message) :
    Snackbar.Callback() {
    override fun onDismissed(snackbar: Snackbar?, event: Int) {
        Logger.log("CommentsFragment", "snackbar: dismissed, pos=${position}, cancelled=${fragment.undoing}")
        // not cancelled: delete the comment
        if (!fragment.undoing) {
            val viewModel = fragment.viewModel
            viewModel.deleteComment(message)
        }
    }
}
