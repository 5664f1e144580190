/*
 * Fetches one page of root comments for a landscape and turns the reply into a list of messages.
 * doInit checks the paging arguments, then downloadRootComments posts a paged request as a child
 * JSON upload task. Its finish handler parses the body into commentsResponse and, when commenters
 * are listed, queues a CommentTreeBuilder child whose successful result becomes rootComments. The
 * public properties are written only inside the class and stay null until their step succeeds.
 */
package comments

import app.analytics.Analytics2
import app.comment.model.CommentsResponse
import app.comment.model.Commenter
import app.comments.Message
import app.commento.CommentoUrls
import app.json.JsonUploadTask
import debug.DebugFlags
import kotlinx.serialization.json.JsonObject
import app.analytics.Logger
import rs.core.RsError
import rs.core.debug
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.ResultTask

class DownloadRootCommentsTask(
  private val commenterToken: String,
  private val shortLandscapeId: String,
  private val page: Int,
  private val pageSize: Int
): CompositeTask() {
  var commenter: Commenter? = null
    private set

  var commentsResponse: CommentsResponse? = null
    private set

  var rootComments: List<Message>? = null
    private set

  /**
   * Sent as the sort parameter of every request; it has no setter, so each page is requested with
   * "newest".
   */
  private var sortOrder: String = "newest"

  /**
   * Child task that runs CommentsRepository.buildCommentTree in doRun and returns that list from
   * produceResult; result is lateinit, so reading it before doRun completes throws.
   */
  class CommentTreeBuilder(
    private val commentsResponse: CommentsResponse,
    private val task: DownloadRootCommentsTask
  ): ResultTask<List<Message>>() {
    lateinit var result: List<Message>

    override fun doRun() {
      result = CommentsRepository.buildCommentTree(commentsResponse, task.commenter)
    }

    override fun produceResult(): List<Message> = result

  }

  private fun buildCommentTree(commentsResponse: CommentsResponse) {
    debug(TAG, "buildCommentTree: ...")
    val builder = CommentTreeBuilder(commentsResponse, this)
    builder.onFinishSignal.connect {
      // On failure rootComments stays null, unlike a successful build with no roots, which stores
      // an empty list.
      if (builder.isSuccess()) {
        debug(TAG, "buildCommentTree: root comment count ${builder.result.size}")
        rootComments = builder.result
      }
    }
    add(builder)
  }

  private fun downloadRootComments() {
    debug(TAG, "downloadRootComments: ...")
    val params = app.comment.model.PagedRequestParams()
    params.commenterToken = commenterToken
    params.path = CommentoUrls.shortLandscapePath(shortLandscapeId)
    params.setPage(page)
    params.setPerPage(pageSize)
    params.setSort(sortOrder)
    val task = JsonUploadTask(CommentoUrls.rootListUrl(), params.toJson())
    task.headers = CommentoUrls.corsHeaders()
    task.onFinishSignal.connect {
      handleDownloadRootComments(task)
    }

    add(task)
  }

  private fun handleDownloadRootComments(task: JsonUploadTask) {
    debug(TAG, "handleDownloadRootComments")

    val success = task.isSuccess()
    print(TAG, "handleDownloadCommenterInfoResult: ${success}")
    val error = task.error
    if (error != null) {
      val m = error.getInternalMessage()
      val h = task.headers
      val b = task.serializedText
      severe("comments download error: " + error + ", " + m + "\nheaders...\n" + h  + "\nbody\n" + b)
    }
    if (!success) return
    val element = task.result
    if (element != null && element is JsonObject) {
      val resp = CommentsResponse.parse(element)
      commentsResponse = resp
      // A response with no commenters keeps commentsResponse but never builds a tree, so
      // rootComments stays null.
      if (resp.commenters.isEmpty()) return
      buildCommentTree(resp)
    } else {
      errorFinish(RsError("error", "Error getting comments"))
    }
  }

  override fun doInit() {
    super.doInit()
    Analytics2.checkThread()
    debug(TAG, "doInit: lid=${shortLandscapeId}")
    // Debug builds fail fast, release builds only report
    if (page < 0) {
      val message = "Negative page number - ${page}"
      check(!DebugFlags.isDebug) { message }
      Logger.reportExceptionOrIfDebug(IllegalArgumentException(message))
    }
    if (pageSize < 0) {
      val message = "Negative page size - ${pageSize}"
      check(!DebugFlags.isDebug) { message }
      Logger.reportExceptionOrIfDebug(IllegalArgumentException(message))
    }
    downloadRootComments()
  }

  companion object {
    private val TAG = "DownloadRootCommentsTask"
  }
}
