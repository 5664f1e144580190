/*
 * Caches the comment tree for a landscape page and the signed-in commenter, and keeps both in sync
 * with a comment server through a web client and background tasks. Blocking calls (tree, subtree,
 * posting, blocking) assert a worker thread and return results directly; the paged loaders,
 * sign-in, moderator check and name update start tasks whose deferred finish callbacks write into
 * the shared comments list and paging state. The auth token, commenter JSON and custom name live
 * in app settings, so sign-in state outlives the instance. Only one auth task and one comments
 * task are tracked at a time, and cancelRequests clears both slots.
 */
package comments

import app.comment.model.Commenter
import app.comment.model.CommenterNameBody
import app.comment.model.CommenterRequestBody
import app.comment.model.CommentsResponse
import app.comment.model.MessageResult
import app.json.JsonUploadTask
import app.json.JsonUtils
import app.log.CommentLogger
import app.comments.Message
import runtime.Clock
import debug.DebugFlags
import app.analytics.Logger
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.print
import rs.core.task.Task2
import app.analytics.Analytics2
import app.commento.CommentoUrls
import app.commento.CommentoWebClient
import yo.lib.mp.model.YoModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class CommentsRepository {
  /**
   * Created on first use, so building the repository does not build the web client.
   */
  private val api by lazy { CommentoWebClient() }
  var commenter: Commenter? = null
    private set
  /**
   * Each of these two slots holds at most one in-flight task; the finish callbacks reset them to
   * null, which is what the debug-only checks in the request methods rely on.
   */
  private var authTask: Task2? = null
  private var commentsTask: Task2? = null
  /**
   * When true, requestCommentTree builds sample data instead of calling the server.
   */
  private var useLocalTree = false

  /**
   * Stays false until a load succeeds; pageSize reads it to tell "nothing loaded yet" apart from
   * "loaded, and the server reports zero comments".
   */
  private var pagesLoaded = false


  var comments: MutableList<Message> = ArrayList()
    private set
  /**
   * paging.level holds the server's total comment count and is adjusted locally on post and
   * delete; paging.enabled holds the moderator flag.
   */
  private var paging = SaveState()
  /**
   * Emitted with this repository after a successful sign-in.
   */
  val changeSignal = FunctionSignal()

  private fun createSampleParent(): Message {
    val sample = Message()
    sample.timestamp = System.currentTimeMillis()

    sample.title = "parent 1"
    sample.author = Commenter("Author " + sample.title)
    sample.attachmentCount = 1
    sample.text = "Message from " + sample.author
    return sample
  }

  /**
   * Returns a one-element list holding only the parent, since the children are attached to it with
   * addItem. With nothing loaded, requestCommentTree first sets the level to 50, so pageSize is 50
   * and the loop makes children 1 through 48.
   */
  private fun createSampleReplies(parent: Message): MutableList<Message> {
    val parentItems: MutableList<Message> = ArrayList()
    parentItems.add(parent)
    for(i in 1..<pageSize - 1) {
      val child = Message()
      child.timestamp = System.currentTimeMillis()

      child.title = "child " + i
      child.level = parent.level + 1
      child.subject = parent.title
      child.author = Commenter("Author " + child.title)
      child.attachmentCount = 1
      child.text = "Reply message " + i
      parent.addItem(child)
    }
    return parentItems
  }

  /**
   * Searches depth-first below parent and removes only the first comment whose title matches; the
   * top-level list is never searched here, so deleteComment checks root items itself.
   */
  private fun removeCommentFrom(parent: Message, hex: String): Boolean {
    for (c in parent.items) {
      if (c.title == hex) {
        // The match is dropped by assigning a filtered copy to parent.items, so the list is not
        // edited while it is being iterated.
        val list: MutableList<Message> = ArrayList<Message>(parent.items)
        list.remove(c)
        parent.items = list
        return true
      }
      if (!c.items.isEmpty()) {
        val removed = removeCommentFrom(c, hex)
        if (removed) return true
      }
    }
    return false
  }

  /**
   * Titles serve as comment hex ids here. Each root is checked first, then its subtree, so the
   * first match in list order wins; null means the comment is not in the cache.
   */
  private fun findComment(hex: String): Message? {
    for (c in this.comments) {
      if (hex == c.title) return c
      val found = findCommentIn(c, hex)
      if (found != null) return found
    }
    return null
  }

  private fun findCommentIn(parent: Message, hex: String): Message? {
    for (c in parent.items) {
      if (c.title == hex) return c
      if (!c.items.isEmpty()) {
        val fc = findCommentIn(c, hex)
        if (fc != null) return fc
      }
    }
    return null
  }

  /**
   * Replaces the whole cache with the thread that contains commentHex. Either a missing context or
   * a failed fetch comes back as a result with null items and an error, and leaves the cache
   * unchanged.
   */
  fun requestCommentTree(landscapeId: String, commentHex: String): CommentsResult {
    CommentLogger.instance.logInfo(TAG, "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")

    Analytics2.assertWorkerThread()

    val tree: List<Message>
    //step 1: assemble comments into a tree
    if (this.useLocalTree) {
      //test code
      val sample = createSampleParent()
      this.paging.level = pageSize
      tree = createSampleReplies(sample)
    }
    else {
      val context = api.requestContext(commentHex) ?: return CommentsResult(null, RsError("Error"))
      //1 если это корневой комментарий, получаем его хэш, иначе идентификатор родителя
      val parentHex = context.rootParentHex
      // A parent hex of "root" means commentHex is itself top-level; otherwise the thread is
      // fetched from its root parent.
      val rootHex = if ("root" == parentHex) commentHex
      else parentHex

      val token = commenterToken ?: "anonymous"

      //2 получить список комментариев и комментаторов для корня
      val response = api.fetchSubTreeComments(token, "/l/" + landscapeId, rootHex) ?:
        return CommentsResult(null, RsError("Error"))

      // The moderator flag is only taken from the response when a commenter is loaded, so
      // anonymous loads leave it as it was.
      if (this.commenter != null) {
        this.paging.enabled = response.isModerator
      }

      //3 построить дерево комментариев из списка
      this.paging.level = response.totalComments
      tree = buildCommentTree(response, this.commenter)
    }

    // The result wraps this same list object, so later edits to the cache are visible through it.
    this.comments = ArrayList(tree)
    this.pagesLoaded = true
    return CommentsResult(this.comments, null)
  }

  /**
   * Returns null without a saved token but leaves any in-memory commenter in place. A cached
   * commenter JSON is preferred; the network is asked only when none is cached, and only a
   * successful answer is stored.
   */
  fun loadCommenter(): Commenter? {
    Analytics2.assertWorkerThread()
    val token = commenterToken ?: return null
    val json = YoModel.settings.getString(COMMENTER_KEY, null)
    if (json != null) {
      val element = JsonUtils.parseElement(json)
      this.commenter = Commenter.parse(element)
      return this.commenter
    }
    val response = api.fetchSelf(token)
    if (response != null) {
      val selfCommenter = response.commenter
      if (selfCommenter != null) {
        commenter = selfCommenter
        YoModel.settings.putString(COMMENTER_KEY, selfCommenter.toJson())
      }
    }
    return this.commenter
  }

  /**
   * Loads page 1 and, on finish, replaces the cache with the root comments. The slot is cleared
   * first in the callback, so a failed or empty response still frees it.
   */
  fun requestComments(showLandscapeId: String): Task2 {
    // This check only runs when assertions are enabled, so in other builds a second call simply
    // overwrites the tracked task.
    check(!DebugFlags.assertionsEnabled || this.commentsTask == null)
    val task = DownloadRootCommentsTask(commenterToken ?: "anonymous", showLandscapeId, 1, pageSize)

    val async = task

    async.onFinishSignal.addFunctionDeferred { e ->
      this.commentsTask = null
      if (async.commentsResponse == null || async.rootComments == null) return@addFunctionDeferred
      val response = checkNotNull(async.commentsResponse)

      if (this.commenter != null) {
        if (this.paging.enabled != response.isModerator) {
          this.paging.enabled = response.isModerator
          CommentLogger.instance.logInfo(TAG, "requestCommentsAsync: isModerator=" + response.isModerator)
        }
      }

      this.paging.level = response.totalComments

      this.comments = ArrayList(checkNotNull(async.rootComments))
      this.pagesLoaded = true
    }

    this.commentsTask = async

    task.start()

    return task
  }


  val customName: String?
    get() = YoModel.settings.getString(CUSTOM_NAME_KEY, null)

  /**
   * Caps each page at 50. Before any load it is 50; after a load it is the smaller of 50 and the
   * total, so a total of 12 gives 12, and a total of 0 gives 0.
   */
  val pageSize: Int
    get() {
      if (this.paging.level == 0 && this.pagesLoaded) return 0 //special case: loaded paged data has no new comments
      return if (!this.pagesLoaded) 50
      else 50.coerceAtMost(this.paging.level)
    }

  /**
   * Appends the next page instead of replacing the cache; the page number comes from how many
   * items are cached.
   */
  fun requestCommentsPage(shortLandscapeId: String): DownloadRootCommentsTask {
    Analytics2.assertMainThread()
    check(!DebugFlags.assertionsEnabled || this.commentsTask == null)

    // Page numbers start at 1. With 100 cached items and a size of 50 this requests page 3. If
    // pageSize has dropped to 0, page 1 is requested.
    val l = 1 + if (pageSize == 0) 0 else (comments.size) / pageSize

    CommentLogger.instance.logInfo(TAG, "requestCommentsWithPaging: landscape=$shortLandscapeId, page=$l, size=$pageSize")

    val task = DownloadRootCommentsTask(commenterToken ?: "anonymous", shortLandscapeId, l, pageSize)

    val async = task

    task.onFinishSignal.addFunctionDeferred { e ->
      commentsTask = null
      if (!async.isSuccess) return@addFunctionDeferred
      val response = async.commentsResponse ?: return@addFunctionDeferred
      val rootComments = async.rootComments ?: return@addFunctionDeferred

      // The total is stored even when the page is then skipped as empty or repeated.
      paging.level = response.totalComments

      // This guards against appending the same page twice by comparing the last cached root with
      // the last fetched root. An empty page or a repeated page is skipped.
      if (rootComments.isEmpty() || (this.comments.isNotEmpty() && this.comments[this.comments.size -1] == rootComments[rootComments.size -1])) return@addFunctionDeferred

      this.comments.addAll(rootComments)
      CommentLogger.instance.logInfo(TAG, "requestCommentsWithPaging: total cached items count="+ this.comments.size + " of " + paging.level)
    }

    commentsTask = task

    task.start()

    return task
  }

  /**
   * Fetches the replies under parentItem and swaps them into that cached node. A failed fetch
   * returns null and leaves the node unchanged.
   */
  fun requestSubTree(landscapeId: String, parentItem: Message): List<Message>? {
    CommentLogger.instance.logInfo(TAG, "requestSubTree: landscape=$landscapeId, parent=" + parentItem.title)

    Analytics2.assertWorkerThread()

    // Subtrees are fetched with the commenter's token, or anonymously when there is none.
    val response = api.fetchSubTreeComments(commenterToken ?: "anonymous",  "/l/" + landscapeId, parentItem.title) ?:
      return null

    //3 построить дерево комментариев из списка
    val builder = CommentTreeBuilder()
    builder.setCommenter(this.commenter)
    val tree = builder.buildReplies(parentItem, response.comments, response.commenters)

    // Throws IllegalStateException unless the builder returns exactly one root; only that root's
    // children are copied onto parentItem.
    check(tree.size == 1)
    parentItem.items = tree.single().items

    return tree
  }

  /**
   * The parameter is nullable, but a null name throws here before anything is saved.
   */
  fun setCustomName(name: String?) {
    checkNotNull(name)
    CommentLogger.instance.logInfo(TAG, "setting customName $name")
    YoModel.settings.putString(CUSTOM_NAME_KEY, name)
  }

  /**
   * On success the token, its save time and the commenter JSON are all persisted before commenter
   * is set and listeners are told; a failed task only frees the auth slot.
   */
  fun signInWithToken(accessToken: String): Task2 {
    check(!DebugFlags.assertionsEnabled || this.authTask == null)
    val task = SignWithGoogleTokenTask(accessToken)

    val async = task

    task.onFinishSignal.addFunctionDeferred { e ->
      this.authTask = null
      if (async.isSuccess) {
        val signedIn = async.commenter
        val data = signedIn.toJson()

        YoModel.settings.putString(COMMENTO_TOKEN_KEY, async.commenterToken)
        YoModel.settings.putLong(COMMENTO_TOKEN_GMT_KEY, Clock.nowMillis())

        YoModel.settings.putString(COMMENTER_KEY, data)

        this.commenter = signedIn
        changeSignal.emit(this)
      }
    }

    this.authTask = task
    task.start()

    return task
  }

  /**
   * Behaves like signInWithToken, but the server gets a token from a different identity provider.
   */
  fun signInWithHuawei(huaweiIdToken: String): Task2 {
    check(!DebugFlags.assertionsEnabled || this.authTask == null)
    val task = SignInWithHuaweiTokenTask(huaweiIdToken)

    val async = task

    task.onFinishSignal.addFunctionDeferred { e ->
      this.authTask = null
      if (async.isSuccess) {
        val signedIn = async.commenter
        val data = signedIn.toJson()

        YoModel.settings.putString(COMMENTO_TOKEN_KEY, async.commenterToken)
        YoModel.settings.putLong(COMMENTO_TOKEN_GMT_KEY, Clock.nowMillis())

        YoModel.settings.putString(COMMENTER_KEY, data)

        this.commenter = signedIn
        changeSignal.emit(this)
      }
    }

    this.authTask = task
    task.start()

    return task
  }

  /**
   * Only the saved credentials, the commenter and the moderator flag are cleared; the cached
   * comments and any running tasks stay.
   */
  fun signOut() {
    CommentLogger.instance.logInfo(TAG, "signOut")
    YoModel.settings.remove(COMMENTO_TOKEN_KEY)
    YoModel.settings.remove(COMMENTO_TOKEN_GMT_KEY)
    YoModel.settings.remove(COMMENTER_KEY)

    // Sign-out also drops moderator mode and clears the in-memory commenter.
    this.commenter = null
    this.paging.enabled = false
  }

  /**
   * Checks only that a token is saved. Because postComment can delete the token and keep the
   * commenter JSON, this can be false while a commenter is still cached.
   */
  fun isSignedIn(): Boolean {
    return YoModel.settings.contains(COMMENTO_TOKEN_KEY)
  }

  /**
   * Requests a one-item first page only to read the moderator flag. The task is not kept in
   * commentsTask, so cancelRequests does not cancel it and the one-task check does not guard it.
   */
  fun requestModeratorStatus(shortLandscapeId: String): Task2 {
    Analytics2.assertMainThread()

    val task = DownloadRootCommentsTask(commenterToken ?: "anonymous", shortLandscapeId, 1, 1)

    val async = task
    task.onFinishSignal.addFunctionDeferred { e ->
      if (!async.isSuccess) return@addFunctionDeferred
      val response = async.commentsResponse ?: return@addFunctionDeferred
      if (response.isModerator != this.paging.enabled) {
        CommentLogger.instance.logInfo(TAG, "updateModeratorStatus: isModerator=" + response.isModerator)
        this.paging.enabled = response.isModerator
      }
    }

    task.start()

    return task
  }

  /**
   * The name is saved locally only when the server reports success; a result that is not a JSON
   * object counts as failure.
   */
  fun updateProfileName(name: String): Task2 {
    print(TAG, "updateProfileName: " + name)
    Analytics2.assertMainThread()
    val payload = CommenterNameBody()
    payload.commenterToken = commenterToken ?: "anonymous"
    payload.name = name

    val body = payload.toJsonObject()
    val urls = CommentoUrls.instance

    val task = JsonUploadTask(urls.updateNameUrl(), body)
    task.headers = urls.corsHeaders()

    task.onFinishSignal.addFunctionDeferred { e ->
      var success = false
      val result = task.result
      if (result != null && result is JsonObject) {
        val messageResult = MessageResult.parse(result as JsonObject)
        if (!messageResult.success) {
          val message = messageResult.message
          if (message != null) {
            Logger.recordException(Error("Error updating name: $message"))
          }
        }
        success = messageResult.success
      }
      CommentLogger.instance.logInfo(TAG, "updateProfileName: success=$success")
      if (success) {
        setCustomName(name)
      }
    }

    task.start()

    return task
  }

  /**
   * Starts the upload with no finish handler, so callers must watch the returned task; the token
   * is passed as it is, even when null.
   */
  fun banCommenter(commenterHex: String): Task2 {
    val urls = CommentoUrls.instance
    val body = CommenterRequestBody(commenterToken, commenterHex)
    val task = JsonUploadTask(urls.banUrl(), body.toJson())
    task.start()
    return task
  }

  /**
   * Returns false when there is no token, when the call returns nothing, or when the server
   * reports failure.
   */
  fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
    CommentLogger.instance.logInfo(TAG, "blockCommenter: comment=$commentHex")
    Analytics2.assertWorkerThread()
    val token = commenterToken ?:
      return false
    val result = api.blockCommenter(token, commenterHex, commentHex)
    return result?.success ?: false
  }

  /**
   * Must be called from the main thread; the token lookup and network call run on the IO
   * dispatcher. With no token the result is null and the method returns false.
   */
  suspend fun deleteComment(commentHex: String): Boolean {
    CommentLogger.instance.logInfo(TAG, "deleteComment: $commentHex")
    Analytics2.assertMainThread()
    val result = withContext(Dispatchers.IO) {
      val token = commenterToken ?: return@withContext null
      api.deleteComment(token, commentHex)
    }

    // The local copy is removed before the server result is checked, so it is gone even when the
    // delete fails or is never sent.
    val items = comments
    for (item in items) {
      if (item.title == commentHex) {
        comments.remove(item)
        break
      }
      else {
        if (removeCommentFrom(item, commentHex)) break
      }
    }

    val status = result ?: return false
    if (!status.success && DebugFlags.reportErrors && !DebugFlags.isDebug) {
      val errorLogger = Logger
      errorLogger.warn("message", status.message)
      errorLogger.warn("hex", commentHex)
      errorLogger.recordException(RuntimeException("Error deleting comment"))
    }

    val success = status.success
    if (success) {
      // Decremented for any deleted comment, replies included, since the level counts every
      // comment the server reports.
      paging.level = paging.level - 1
    }
    return success
  }

  /**
   * Only the two tracked tasks are cancelled; moderator, upload and post tasks keep running.
   */
  fun cancelRequests() {
    if (this.authTask != null) {
      this.authTask?.cancel()
      this.authTask = null
    }
    val h = this.commentsTask
    if (h != null) {
      h.cancel()
      this.commentsTask = null
    }
  }

  /**
   * Returns the live state object, so changes made by callers affect pageSize and moderator
   * handling.
   */
  fun getPaging(): SaveState {
    return paging
  }

  /**
   * A null parentHex posts a top-level comment, sent to the server as parent "root".
   */
  fun postComment(
    landscapeId: String,
    text: String,
    parentHex: String? = null,
  ): Message? {
    CommentLogger.instance.logInfo(TAG, "postComment: $landscapeId")
    Analytics2.assertWorkerThread()
    val parentOrRoot = parentHex ?: "root"

    // Throws when there is no saved token, and further down when no commenter is loaded, so
    // sign-in and loadCommenter must come first.
    val token = checkNotNull(commenterToken)
    val assembly = api.postComment(token, "/l/" + landscapeId, text, parentOrRoot) ?:
      return null

    // Any failed post deletes the saved token, which makes isSignedIn false for later calls.
    if (!assembly.success) {
      CommentLogger.instance.logInfo(TAG, "postComment: removing saved token")
      YoModel.settings.remove(COMMENTO_TOKEN_KEY)
      return null
    }


    val currentCommenter = checkNotNull(commenter)
    //success -> assemble the model
    val builder = CommentTreeBuilder()
    builder.setCommenter(currentCommenter)

    val savedComment = builder.createRootComment(currentCommenter, assembly)
    // Comments posted in moderator mode start out marked as read.
    savedComment.read = this.paging.enabled
    CommentLogger.instance.logInfo(TAG, "postComment: added comment " + assembly.commentHex)

    if (parentHex != null) {
      // A reply's parent must already be cached, or this throws. Replies do not change
      // paging.level.
      val parent = checkNotNull(findComment(parentHex))

      run {
        parent.addItem(savedComment)
      }
      return savedComment
    }

    //top-level comments
    paging.level =  paging.level + 1

    this.comments.add(0, savedComment)
    return savedComment
  }

  /**
   * Both submit and reply start a PostCommentTask on this repository; only reply passes a parent
   * hex.
   */
  fun submit(pageId: String, message: String): PostCommentTask {
    val task = PostCommentTask(this, pageId, message, null)
    task.start()
    return task
  }

  fun reply(pageId: String, replyTo: String, message: String): PostCommentTask {
    val task = PostCommentTask(this, pageId, message, replyTo)
    task.start()
    return task
  }

  companion object {
    private const val TAG = "CommentsRepository"
    private const val COMMENTO_TOKEN_KEY = "commenterToken"
    private const val COMMENTO_TOKEN_GMT_KEY = "commenterTokenGmt"
    private const val COMMENTER_KEY = "commenter"
    private const val CUSTOM_NAME_KEY = "customName"

    /**
     * Throws if the builder returns null roots. The elapsed time is the millisecond difference
     * divided by 1000.
     */
    fun buildCommentTree(response: CommentsResponse, commenter: Commenter?): List<Message> {
      val builder = CommentTreeBuilder()
      builder.setCommenter(commenter)
      print(TAG, "buildCommentTreeFromResponse: " + response.comments.size + " comments")
      val t = Clock.nowMillis()

      val roots = checkNotNull(builder.buildTree(response.comments, response.commenters))

      print(TAG, "buildCommentTreeFromResponse: " + roots.size + " root items")
      val dt = (Clock.nowMillis()-t)/1000F
      print(TAG, "buildCommentTreeFromResponse: finished after $dt ms")

      return roots
    }

    /**
     * Read from settings on each access, so sign-in and sign-out show up at once without state
     * held in memory.
     */
    val commenterToken: String?
      get() = YoModel.settings.getString(COMMENTO_TOKEN_KEY, null)
  }

  /**
   * On failure items is null and error is set; on success items is the repository's live comments
   * list.
   */
  class CommentsResult(val items: MutableList<Message>?, val error: RsError? = null)
}
