package commentadapter

import android.view.View
import app.comments.Message
import comments.ui.CommentItem

/**
 * What the rows of the comments list report: a reply or menu tap on a comment, a comment shown,
 * and a tap on "more" under a comment whose replies are not loaded yet.
 */
interface CommentNodeListener {
    fun onReply(pos: Int, item: Message)

    fun onShowMenu(view: View, pos: Int, item: Message)

    fun onShowComment(pos: Int, item: CommentItem)

    fun onShowMore(pos: Int, item: CommentItem)
}
