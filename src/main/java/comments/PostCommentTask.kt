package comments

import app.comments.Message
import rs.core.RsError
import rs.core.task.ScopedTask
import runtime.Clock

/**
 * Posts one comment, or a reply when [parentHex] is set, through the repository on a worker
 * thread; [comment] holds the saved comment once the task has finished well.
 */
class PostCommentTask(
    private val repository: CommentsRepository,
    private val landscapeId: String,
    private val text: String,
    private val parentHex: String?
) : ScopedTask(Clock.taskScope()) {

    var comment: Message? = null
        private set

    override fun doRun() {
        comment = repository.postComment(landscapeId, text, parentHex)
        if (comment == null) {
            errorFinish(RsError("Error sending comment"))
        }
    }
}
