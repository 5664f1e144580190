/*
 * Drives a comment screen: it loads a page's comments, or one comment's reply tree when a "hex"
 * argument is set, signs the user in, posts comments and replies, and runs delete, report, block
 * and ban actions. State reaches the view through ObservableValue fields (load state, error text,
 * comment list, signed-in and submitting flags) and through nullable callback properties the view
 * assigns. Repository calls return tasks whose onFinishSignal fires on completion; coroutines on
 * the main dispatcher suspend on a Channel until that signal arrives, then apply the result.
 * initialize must run first, because it sets the lateinit arguments that getPageId and
 * getCommentHex read, and it registers the store listener that onCleared removes. The view
 * addresses rows by a flat index into a depth-first walk of the comment tree, so getCommentAt and
 * indexOfComment must walk the tree in the same order the list shows it.
 */
package app.comments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comment.model.Commenter
import app.locale.LocaleManager
import comments.CommentsRepository
import comments.SaveState
import app.model.StoreConfig
import app.model.StoreType
import app.analytics.Analytics2
import controller.ControllerArguments
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.debug
import rs.core.event.ObjectEventListener
import rs.core.event.ObservableValue
import rs.core.print
import runtime.Clock
import ui.ActionItem
import loading.LoadState
import loading.LoadState.DEFAULT
import loading.LoadState.ERROR
import loading.LoadState.PROGRESS
import loading.LoadState.SUCCESS
import ui.MessageEvent
import ui.ViewState
import util.TokenMasker
import yo.lib.mp.model.landscape.NativeLandscapeIds

class CommentsViewModel : ViewModel() {

    /**
     * Not nullable: it must be assigned before showCommentActions runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onShowCommentActionsPopup: (List<ActionItem>) -> Unit
    
    /**
     * Receives a flat row index and its comment; locateComment fires it, and so does
     * applyReplyResult for the comment named by the "hex" argument.
     */
    var onCommentLocated : ((Int, Message) -> Unit)? = null
    var onBlockConfirm: ((Int, String) -> Unit)? = null
    var onShadowBanConfirm: ((Int, String) -> Unit)? = null
    var onItemSelected: ((Int) -> Unit)? = null
    var onMessage: ((MessageEvent) -> Unit)? = null
    var onLoginRequired : (() -> Unit)? = null
    var onSignInCancel : (() -> Unit)? = null
    var onCommentsLoaded: ((List<Message>) -> Unit)? = null
    var onReplyStateChanged: ((LoadState) -> Unit)? = null
    var onPostStateChanged:((LoadState) -> Unit)? = null
    /**
     * The parent's flat row index and the posted comment; postComment passes -1 because a
     * top-level comment has no parent row.
     */
    var onReplyPosted: ((Int, Message) -> Unit)? = null
    /** The comment list's handler of a reply that stands in its parent's items: (the row after its parent's row, the reply). */
    private var onReplyAdded: ((Int, Message) -> Unit)? = null
    /** Hexes of the comments posted in this visit: the list shows each as a bare row, without the replies posted to it, until it is loaded again. */
    private val bareRows = HashSet<String>()
    var onActionsRequested: ((Int, Message) -> Unit)? = null
    var onReportDialog: ((String, String) -> Unit)? = null
    var onUserNameReady: ((String) -> Unit)? = null

    val isSignedIn = ObservableValue(false)
    val isLoaded = ObservableValue(false)
    val loadState = ObservableValue(DEFAULT)
    val errorMessage = ObservableValue<String?>(null)
    val isSubmitting = ObservableValue(false)
    /**
     * Null until the first load fills it; initialize treats a non-null value as a model that
     * already holds loaded comments.
     */
    val comments = ObservableValue<List<Message>?>(null)
    val currentUser = ObservableValue<Commenter?>(null)


    /**
     * Holds the loaded comments, the paging state and the signed-in commenter; the observable
     * fields here republish its state after each request.
     */
    private val commentStore = CommentsRepository()

    /**
     * Only the delete coroutine is kept here, because it runs in its own scope rather than
     * viewModelScope and onCleared has to cancel it.
     */
    private var job : Job? = null
    /**
     * Work deferred until sign-in finishes; both sign-in paths run it after reloading the comments
     * and then clear it.
     */
    private var pendingAction: (() -> Unit)? = null
    private var pendingCancel : (() -> Unit)? = null
    private var pendingCallback : (() -> Unit)? = null
    private lateinit var arguments: ControllerArguments

    /**
     * Repository paging state: its level is read as the paging limit in onCommentShown, and its
     * enabled flag as moderator rights in showCommentActions.
     */
    val commentSettings : SaveState get() = commentStore.getPaging()

    /**
     * Strips the native landscapes' id prefix (NativeLandscapeIds.NATIVE_ID_PREFIX), so a native id becomes its last part. Other ids pass through
     * unchanged.
     */
    private fun getPageId(): String {
        // Empty when the argument is missing; the load and paging paths check for a non-empty id
        // and throw IllegalStateException otherwise.
        val s = arguments.getString("shortId") ?: ""
        return if(s.startsWith(NativeLandscapeIds.NATIVE_ID_PREFIX))
            s.replace(NativeLandscapeIds.NATIVE_ID_PREFIX, "")
            else s
    }

    /**
     * A non-null hex turns the screen into one comment's reply list: loadComments fetches that
     * comment's tree, and onCommentShown turns paging off.
     */
    private fun getCommentHex(): String? = arguments.getStringOrNull("hex")

    /**
     * Fetches the signed-in commenter on the IO dispatcher and then starts the comment load. A
     * null commenter becomes CommentsResult(null), which carries no error, so the generic
     * localized "Error" text is shown.
     */
    private fun loadCurrentUser() {
        val errorHandler = CoroutineExceptionHandler { _, _ ->
            loadState.value = ERROR
        }
        // Any exception thrown inside the coroutine goes to the handler, which sets ERROR and
        // leaves isLoaded false.
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            isLoaded.value = false
            loadState.value = PROGRESS
            val user = withContext(Dispatchers.IO){
                commentStore.loadCommenter()
            }
            if (user != null) {
                currentUser.value = user
                startLoadComments()
            } else {
                applyLoadResult(CommentsRepository.CommentsResult(null))
            }
        }
    }

    /**
     * Null items means the load failed. The error text is the error's message and its internal
     * message on two lines, or the localized "Error" when the result carries no error.
     */
    private fun applyLoadResult(result: CommentsRepository.CommentsResult) {
        val items = result.items
        if (items == null) {
            loadState.value = ERROR
            errorMessage.value = result.error?.let { "${it.getErrorMessage()}\n${it.internalMessage}" } ?: LocaleManager.getString("Error")
        } else {
            errorMessage.value = null
            isLoaded.value = true
            loadState.value = DEFAULT
            // The list fills its rows only while empty (CommentsFragment.updateComments): emptied
            // first, its rows take this load's comments, the ones numbered here, also where an
            // earlier load's rows are shown (after a sign-in, the store listener's load and the
            // reload overlap); the rows are built anew, so no posted comment stays a bare row.
            comments.value = emptyList()
            bareRows.clear()
            comments.value = items
            isSignedIn.value = commentStore.isSignedIn()
        }
    }

    /**
     * Applies one page of the paging flow. It publishes the repository's whole comment list rather
     * than just the page, while onCommentsLoaded receives only the new page.
     */
    private fun applyComments(list: List<Message>?){
        if(list == null) {
            loadState.value = ERROR
        }else {
            isLoaded.value = true
            loadState.value = DEFAULT
            this.comments.value = commentStore.comments
            onCommentsLoaded?.invoke(list)
        }
    }


    /**
     * Maps null to an empty view state and a list to a loaded one.
     */
    private fun deliverResult(list: List<Message>?, callback: (ViewState) -> Unit){
        if(list == null){
            callback.invoke(ViewState.empty(null))
        }else{
            callback.invoke(ViewState.loaded(list))
        }
    }

    /**
     * Returns without touching state when no hex is set. After the tree is published, it locates
     * the target comment so the view can scroll to its row.
     */
    private fun applyReplyResult(result: CommentsRepository.CommentsResult) {
        val hex = getCommentHex() ?: return
        val items = result.items
        if (items == null) {
            loadState.value = ERROR
        } else {
            isLoaded.value = true
            loadState.value = DEFAULT
            comments.value = items

            // findCommentLocation reads comments.value, so it has to run after the assignment
            // above.
            val found = findCommentLocation(hex)
            found?.let { 
                onCommentLocated?.invoke(it.index, it.item)
            }

            isSignedIn.value = commentStore.isSignedIn()
        }
    }

    /**
     * Starts paging when the last top-level row comes into view. Example: if the limit is 50 and
     * the repository holds 20 comments, the next page is requested; once it holds 50, this stops.
     */
    fun onCommentShown(item: Message) {
        if(getCommentHex() != null) return // this is replies list
        if(item.level > 1) return // not first level item
        // Skips while a load is running or has failed, so repeated row callbacks cannot start
        // overlapping page requests.
        if(this.loadState.value != DEFAULT) return
        if(commentSettings.level == 0) return // no paging
        if(commentStore.comments.size >= commentSettings.level) return // already loaded all
        val comments = this.comments.value ?: return
        // Message overrides hashCode but not equals, so this compares object identity with the
        // last root object.
        if(item != comments[comments.lastIndex]) return

        print("CommentsViewModel", "onCommentItemShown: last item shown ${item}")

        loadMoreComments()
    }

    /**
     * Requests the next page. The finish callback sends both a failed task and a null root list to
     * applyComments(null), which sets ERROR.
     */
    private fun loadMoreComments(){
        Clock.getInstance().assertThread()
        // Throws IllegalStateException when the shortId argument is missing or empty.
        check(getPageId().isNotEmpty())

        val errorHandler = CoroutineExceptionHandler { _, _ ->
            loadState.value = ERROR
        }

        this.isLoaded.value = false
        this.loadState.value = PROGRESS

        val task = commentStore.requestCommentsPage(getPageId())
        task.onFinishSignal.addFunctionDeferred {
            val newComments = task.rootComments
            if(!task.isSuccess || newComments == null){
                applyComments(null)
            }else {
                applyComments(newComments)
            }
        }
    }

    /**
     * Empties the list before loading, so the view drops its rows before the new load refills
     * them.
     */
    private suspend fun reloadComments() {
        this.comments.value = emptyList()
        return loadComments()
    }

    /**
     * Has two paths. With a hex, the comment tree is fetched on IO and applied by
     * applyReplyResult. Without one, the page task is awaited and the result is built from the
     * repository's comment list or from the task's error.
     */
    private suspend fun loadComments() {

        Analytics2.checkThread()

        this.isLoaded.value = false
        this.loadState.value = PROGRESS


        val hex = getCommentHex()

        if(hex != null){
            val result = withContext(Dispatchers.IO){
                commentStore.requestCommentTree(getPageId(), hex)
            }
            applyReplyResult(result)


        }else{

            // The channel turns the task's finish callback into a suspension point: receive
            // suspends this coroutine until the callback sends.
            val channel = Channel<Unit>()
            val task = commentStore.requestComments(getPageId())
            task.onFinishSignal.addFunctionDeferred {
                channel.trySend(Unit)
            }
            channel.receive()

            // On success the result takes the repository's full comment list, not a value returned
            // by the task.
            val result = if(task.isSuccess) CommentsRepository.CommentsResult(commentStore.comments) else CommentsRepository.CommentsResult(null, task.error)

            applyLoadResult(result)

        }


    }

    /**
     * A comment that was found, together with its flat row index.
     */
    private data class CommentLocation(val item: Message, val index: Int)

    /**
     * Runs loadComments on the main dispatcher; an exception it throws sets ERROR through the
     * handler.
     */
    private fun startLoadComments() {
        Clock.getInstance().assertThread()
        check(this.getPageId().isNotEmpty())
        val handler = CoroutineExceptionHandler { _, _ ->
            loadState.value = ERROR
        }
        viewModelScope.launch(handler + Dispatchers.Main) {
            loadComments()
        }
    }

    /**
     * Goes through the same page-id check as the first load, so it throws when shortId is missing.
     */
    fun retryLoad() {
        startLoadComments()
    }

    /**
     * Runs in this order: sign in, fetch moderator status for the page, reload comments, run the
     * deferred action, then publish isSignedIn. A failed sign-in publishes false and stops before
     * the moderator-status step.
     */
    fun signInWithGoogleToken(token: String) {
        print("CommentsViewModel", "signInWithGoogleToken")

        val errorHandler = CoroutineExceptionHandler { _, _ ->
            isSubmitting.value = false
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            this@CommentsViewModel.isSubmitting.value = true

            // The same channel is reused to wait for moderator status below; each receive takes
            // one send.
            val channel = Channel<Unit>()
            val task = commentStore.signInWithToken(token)
            task.onFinishSignal.addFunctionDeferred {
                channel.trySend(Unit)
            }
            channel.receive()
            val result = task.isSuccess
            // Stops when the coroutine was cancelled during the wait, for example when the model
            // was cleared; the || makes return run only when the coroutine is inactive.
            isActive || return@launch
            if(!result){
                this@CommentsViewModel.isSignedIn.value = result
                this@CommentsViewModel.isSubmitting.value = false 
                return@launch
            }

            commentStore.requestModeratorStatus(getPageId()).onFinishSignal.addFunctionDeferred {
                channel.trySend(Unit)
            }
            channel.receive()
            isActive || return@launch

            // The reload runs before the deferred action, so a pending reply resolves its parent's
            // row against the reloaded list.
            reloadComments()

            pendingAction?.invoke()
            pendingAction = null

            this@CommentsViewModel.isSignedIn.value = result
            this@CommentsViewModel.isSubmitting.value = false
        }


    }

    /**
     * Used for the HUAWEI store type. On success it does not finish sign-in: it passes a display
     * name to onUserNameReady, and isSubmitting stays true until updateNameAndFinishSignIn resets
     * it. On failure it reports an error and signs the repository out.
     */
    fun signInWithIdToken(idToken: String){
        print("CommentsViewModel", "signInWithGoogleToken")
        Analytics2.checkThread()

        val errorHandler = CoroutineExceptionHandler { _, _ ->
            isSubmitting.value = false
        }

        this.isSubmitting.value = true

        val task = commentStore.signInWithHuawei(idToken)
        task.onFinishSignal.addFunctionDeferred {
            if(task.isSuccess && commentStore.commenter != null){
                // customName is the default, and the commenter's own name replaces it unless that
                // name is empty or "anonymous". Example: name "anonymous" with no customName gives
                // "".
                var name = commentStore.customName ?: ""
                val commenter = commentStore.commenter
                if(commenter != null && commenter.name.isNotEmpty() && commenter.name != "anonymous"){
                    name = commenter.name
                }
                // Throws IllegalStateException if the view has not assigned onUserNameReady.
                checkNotNull(this.onUserNameReady).invoke(name)
            }else{
                this.isSubmitting.value = false
                this.onMessage?.invoke(MessageEvent(LocaleManager.getString("Error"), false))
                this.isSignedIn.value = false
                commentStore.signOut()
            }
        }
    }

    /**
     * Requires a non-empty name (check throws otherwise). On success it runs the same tail as
     * token sign-in: moderator status, reload, then the deferred action. A failed update publishes
     * isSignedIn false.
     */
    fun updateNameAndFinishSignIn(name: String) {
        print("CommentsViewModel", "updateNameAndFinishSignIn: $name")
        check(name.isNotEmpty())
        val errorHandler = CoroutineExceptionHandler { _, _ ->
            isSubmitting.value = false
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {

            this@CommentsViewModel.isSubmitting.value = true

            var result = false

            val channel = Channel<Unit>()
            val task = commentStore.updateProfileName(name)
            task.onFinishSignal.addFunctionDeferred {
                channel.trySend(Unit)
            }
            channel.receive()
            val updatedCommenter = if(task.isSuccess) commentStore.commenter else null

            if(updatedCommenter != null ) {
                currentUser.value = updatedCommenter
                result = true

                commentStore.requestModeratorStatus(getPageId()).onFinishSignal.addFunctionDeferred {
                    channel.trySend(Unit)
                }
                channel.receive()

                reloadComments()

                pendingAction?.invoke()
                pendingAction = null
            }

            this@CommentsViewModel.isSignedIn.value = result
            this@CommentsViewModel.isSubmitting.value = false

            print("CommentsViewModel", "updateNameAndFinishSignIn: finished ok=$result")
         }
    }

    /**
     * Fetches the item's subtree on IO and passes it to the callback; a null result and a thrown
     * exception both produce an empty view state.
     */
    fun checkUserBanStatus(item: Message, callback: (ViewState) -> Unit) {
        Clock.getInstance().assertThread()
        check(getPageId().isNotEmpty())

        val errorHandler = CoroutineExceptionHandler { _, _ ->
            callback.invoke(ViewState.empty(null))
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            val list = withContext(Dispatchers.IO) {
                commentStore.requestSubTree(getPageId(), item)
            }
            deliverResult(list, callback)
        }
    }

    /**
     * The row index is resolved before the coroutine starts, so an index past the last row throws
     * here and not in the handler. On success the message says where to unban the user, and the
     * list is reloaded.
     */
    fun banUser(index: Int) {
        val items = comments.value ?: return
        val comment = getCommentAt(index, items)
        val errorHandler = CoroutineExceptionHandler { _, _ ->
            isSubmitting.value = false
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            this@CommentsViewModel.isSubmitting.value = true

            val channel = Channel<Unit>()
            val task = commentStore.banCommenter(comment.author.commenterHex)
            task.onFinishSignal.addFunctionDeferred {
                channel.trySend(Unit)
            }
            channel.receive()

            this@CommentsViewModel.isSubmitting.value = false

            // The settings location is built from localized segments joined with "/".
            val details = if(task.isSuccess) 
                "${LocaleManager.formatString("{0} banned", comment.author.name)}\n${LocaleManager.formatString("You can unban the user in {0}", "${LocaleManager.getSettingsText()}/${LocaleManager.getString("Advanced")}/${LocaleManager.getString("Banned accounts")}")}"
            else LocaleManager.getString("Error")

            val event = MessageEvent(details, true)
            this@CommentsViewModel.onMessage?.invoke(event)

            if(task.isSuccess){
                reloadComments()
            }
        }
    }

    /**
     * Builds only the localized question and passes it to onShadowBanConfirm with the index;
     * nothing is sent to the repository here.
     */
    fun confirmShadowBan(index: Int){
        val items = comments.value ?: return
        val comment = getCommentAt(index, items)
        val text = LocaleManager.formatString("Are you sure to shadow-ban {0}?", comment.author.name)
        this.onShadowBanConfirm?.invoke(index, text)
    }

    /**
     * Asks for confirmation only; blockUser does the blocking for the same index.
     */
    fun confirmBlock(index: Int){
        val items = comments.value ?: return
        val comment = getCommentAt(index, items)
        val text = LocaleManager.formatString("Are you sure to block {0}?", comment.author.name)
        this.onBlockConfirm?.invoke(index, text)
    }

    /**
     * blockCommenter runs on IO and returns a Boolean directly instead of a task; async followed
     * at once by await is a plain wait here.
     */
    fun blockUser(index: Int){
        val items = comments.value ?: return
        val comment = getCommentAt(index, items)

        val errorHandler = CoroutineExceptionHandler { _, _ ->
            isSubmitting.value = false
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {

            this@CommentsViewModel.isSubmitting.value = true

            val result = async(Dispatchers.IO) {
                commentStore.blockCommenter(comment.author.commenterHex, comment.title)
            }.await()

            this@CommentsViewModel.isSubmitting.value = false

            val details = if(result)
                "${LocaleManager.formatString("{0} blocked", comment.author.name)}\n${LocaleManager.formatString("You can unblock the user in {0}", "${LocaleManager.getSettingsText()}/${LocaleManager.getString("Advanced")}/${LocaleManager.getString("Blocked accounts")}")}"
                else LocaleManager.getString("Error")

            val event = MessageEvent(details, true)
            this@CommentsViewModel.onMessage?.invoke(event)

            if(result) {
                reloadComments()
            }

        }
    }

    /**
     * Notifies the view first and then signs the repository out.
     */
    fun cancelSignIn(){
        print("CommentsViewModel", "onCancelSignIn")
        this.onSignInCancel?.invoke()
        commentStore.signOut()
    }

    fun selectComment(index: Int) {
        onItemSelected?.invoke(index)
    }

    /**
     * Runs in a scope of its own, kept in job so onCleared can cancel it. Only failures are
     * reported, and the list is not reloaded here.
     */
    fun deleteComment(commentItem: Message) {
        val errorHandler = CoroutineExceptionHandler { _, _ ->
            onMessage?.invoke(MessageEvent(LocaleManager.getString("Error"), false))
        }
        job = CoroutineScope(errorHandler + Dispatchers.Main).launch{
            val result = commentStore.deleteComment(commentItem.title)
            if(!result) {
                onMessage?.invoke(MessageEvent(LocaleManager.getString("Error"), false))
            }
        }
    }

    fun cancelPendingAction() {
        onSignInCancel?.invoke()
    }

    /**
     * When signed out, the post is stored in pendingAction and runs once sign-in completes; a
     * second submit before then replaces the first.
     */
    fun submitComment(message: String) {
        if(commentStore.isSignedIn()){
            postComment(message)
        }else{
            pendingAction = { postComment(message) }
            onLoginRequired?.invoke();
        }
    }

    /**
     * A null comment from the task is turned into an exception, so the handler is the one place
     * that resets isSubmitting and reports ERROR for posts.
     */
    private fun postComment(message: String) {
        val errorHandler = CoroutineExceptionHandler { _, _ ->
            isSubmitting.value = false
            onPostStateChanged?.invoke(ERROR)
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            onPostStateChanged?.invoke(PROGRESS)
            this@CommentsViewModel.isSubmitting.value = true
            this@CommentsViewModel.isLoaded.value = false

            val comment = withContext(Dispatchers.Main){ // the post task starts and reports on the main thread
                val channel = Channel<Unit>()
                val task = commentStore.submit(pageId = getPageId(), message = message)
                task.onFinishSignal.addFunctionDeferred {
                    channel.trySend(Unit)
                }
                channel.receive()
                return@withContext if(task.isSuccess) task.comment else null
            }

            this@CommentsViewModel.isSubmitting.value = false
            this@CommentsViewModel.isLoaded.value = true

            if(comment == null) throw Exception("Error sending comment")

            onPostStateChanged?.invoke(SUCCESS)
            onReplyPosted?.invoke(-1, comment)
            // From here on the row walks treat this comment as childless, matching its row on
            // screen, until the next full load clears bareRows.
            bareRows.add(comment.title)
        }

    }

    /**
     * The comment list's handler of a reply found in its parent's items; nothing here sends one: a
     * posted reply reaches the list through [onReplyPosted] at its parent's row, whose row object
     * may be from an earlier load than [comments].
     */
    fun setOnReplyStateChanged(callback: ((Int, Message) -> Unit)?) {
        onReplyAdded = callback
    }

    fun locateComment(index: Int){
        val items = this.comments.value ?: return
        val comment = getCommentAt(index, items)
        onCommentLocated?.invoke(index, comment)
    }

    /**
     * The report body is the quoted text, a link to the comment's anchor on the landscape page,
     * and the author (built with Commenter's string form), separated by blank lines.
     */
    fun reportComment(index: Int) {
        val items = this.comments.value ?: return
        val comment = getCommentAt(index, items)
        val isi = StringBuilder()
            .append("\"" + comment.text + "\"")
            .append("\n")
            .append("\n")
            .append("http://landscape.${StoreConfig.domain}/l/${getPageId()}#commento-${comment.title}")
            .append("\n")
            .append("\n")
            .append("Author: " + comment.author)
            .append("\n")
            .append("\n")
            .append("\n")


        onReportDialog?.invoke("Bad comment", isi.toString())
    }

    /**
     * The deferred action clears pendingAction itself, and the sign-in paths clear it again after
     * running it.
     */
    fun submitReply(message: String, replyCommentItem: Message){
        if(commentStore.isSignedIn()){
            postReply(message, replyCommentItem)
        }else{
            pendingAction = { 
                postReply(message, replyCommentItem)
                pendingAction = null
            }
            onLoginRequired?.invoke()
        }
    }

    /**
     * The parent's row is looked up in the current list after the post succeeds. If the list is
     * empty or no longer holds the parent, checkNotNull or indexOfComment throws and the handler
     * reports ERROR.
     */
    private fun postReply(message: String, replyCommentItem: Message) {
        val errorHandler = CoroutineExceptionHandler { _, _ ->
            onReplyStateChanged?.invoke(ERROR)
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            onReplyStateChanged?.invoke(PROGRESS)
            
            val comment = withContext(Dispatchers.Main) { // as in postComment
                val channel = Channel<Unit>()
                val task = commentStore.reply(pageId = getPageId(), replyTo = replyCommentItem.title, message = message)
                task.onFinishSignal.addFunctionDeferred {
                    channel.trySend(Unit)
                }
                channel.receive()
                return@withContext if(task.isSuccess) task.comment else null
            }
             
            if(comment != null) {
                onReplyStateChanged?.invoke(SUCCESS)

                val items = checkNotNull(comments.value)
                val index = indexOfComment(replyCommentItem, items) 
                // Placed as the tree builder places replies: under the parent's hex, one level down.
                comment.subject = replyCommentItem.title
                comment.level = replyCommentItem.level + 1
                onReplyPosted?.invoke(index, comment)

            }else {
                onReplyStateChanged?.invoke(ERROR)
            }
        }

    }

    /**
     * Action ids, as the comment menu handles them: 0 Reply, 1 Delete, 2 Report, 3 Shadow-ban, 4 Block. Reply is always offered.
     * Delete needs login plus ownership or moderator rights. Report is for others' comments or
     * when logged out. Block and Shadow-ban need login and a foreign comment, and Shadow-ban also
     * needs moderator rights.
     */
    fun showCommentActions(index: Int, commentItem: Message) {

        val user = this.currentUser.value
        val isLoggedIn = user != null
        // Ownership compares commenter hexes, so two authors with the same name count as different
        // users.
        val isMyComment = user != null && commentItem.author.commenterHex == user.commenterHex

        val list = mutableListOf<ActionItem>()


        list.add(ActionItem(0, LocaleManager.getString("Reply")));

        // Example: a logged-in moderator on their own comment gets Reply and Delete; a logged-out
        // user gets Reply and Report.
        val isModerator = commentSettings.enabled

        if((isModerator || isMyComment) && isLoggedIn) {
            list.add(ActionItem(1, LocaleManager.getString("Delete")));
        }

        if(!isLoggedIn || !isMyComment){
            list.add(ActionItem(2, LocaleManager.getString("Report")))
        }

        if(user != null && commentItem.author.commenterHex != user.commenterHex){
            list.add(ActionItem(4, LocaleManager.formatString("Block {0}", commentItem.author.name)))
        }

        if(user != null && commentItem.author.commenterHex != user.commenterHex && isModerator){
            list.add(ActionItem(3, LocaleManager.formatString("Shadow-ban {0}", commentItem.author.name)))
        }

        onShowCommentActionsPopup(list)
    }

    /**
     * Picks the flow by store type: HUAWEI uses the id-token flow, every other type the Google
     * token flow. The token is logged only in masked form.
     */
    fun onSignInSuccess(token: String) {
        debug("CommentsViewModel", "onSignInSuccess: token=${TokenMasker.mask(token)}")
        if(StoreConfig.type == StoreType.HUAWEI){
            signInWithIdToken(token)
            return
        }
        signInWithGoogleToken(token)
    }

    /**
     * Clears the repository session and both sign-in fields; pendingAction is not cleared.
     */
    fun resetSignInState() {
        commentStore.signOut()
        this.isSignedIn.value = false
        this.currentUser.value = null
    }

    /**
     * If comments are already loaded, it republishes them on the next clock tick and returns
     * without registering the listener or loading again. Otherwise it registers storeListener,
     * then loads the commenter first when signed in without one, or else loads the comments.
     */
    fun initialize(args: ControllerArguments) {
        this.arguments = args

        this.isLoaded.value = this.comments.value != null
        if(this.comments.value != null) {
            Clock.getInstance().post {
                this.comments.value = commentStore.comments
            }
            this.isSignedIn.value = commentStore.isSignedIn()
            return
        }else if(this.loadState.value == PROGRESS){
            Clock.getInstance().post {
                loadState.value = PROGRESS
            }
        }


        // storeListener reloads the commenter on every repository change, and that reload restarts
        // the comment load.
        this.commentStore.changeSignal.addListenerNow(this.storeListener)

        if(this.commentStore.isSignedIn() && this.commentStore.commenter == null){
            loadCurrentUser()
        }else {
            startLoadComments()
        }
    }

    /**
     * Cancels repository requests, drops most view callbacks so a late task result cannot reach a
     * destroyed view, cancels the delete job and removes the store listener.
     */
    override fun onCleared() {
        commentStore.cancelRequests()
        isLoaded.dispose()
        onLoginRequired = null
        onSignInCancel = null
        pendingCallback = null
        onBlockConfirm = null
        onUserNameReady = null
        onMessage = null
        onReportDialog = null
        job?.let {
            it.cancel()
            job = null
        }
        onPostStateChanged = null
        pendingCancel = null
        onCommentLocated = null
        isSignedIn.dispose()
        commentStore.changeSignal.removeListener(storeListener)
    }

    // Walks the comment tree depth-first; the position matches the item's index in the flat list
    private fun findCommentLocation(hex: String): CommentLocation? {
        val rootComments = this.comments.value ?: return null

        // Each visited node's children are inserted at the front of the queue, which gives
        // pre-order. The queue is a copy, so comments.value stays unchanged. Example: for roots A
        // (A1) and B, hex of B is found at position 2.
        val rootQueue = rootComments.toMutableList()
        var position = 0
        while(rootQueue.isNotEmpty()){
            val item = rootQueue.removeAt(0)
            if(item.title == hex){
                return CommentLocation(item, position)
            }else{
                if(item.items.isNotEmpty()){
                    rootQueue.addAll(0, item.items)
                }
            }
            ++position
        }

        return null
    }


    /**
     * Maps a flat row index to a comment by walking the tree depth-first, children right after
     * their parent, as the list shows them ([listedReplies]). For roots A (children A1, A2) and B,
     * the positions are A=0, A1=1, A2=2, B=3. Throws when the index is past the last row.
     */
    private fun getCommentAt(index: Int, items: List<Message>): Message {
        val rootQueue = ArrayList<Message>(items)
        var position = 0
        while(rootQueue.isNotEmpty()){
            val item = rootQueue.removeAt(0)
            if(position == index){
                return item
            }else{
               if(item.items.isNotEmpty()){
                   // listedReplies skips the children of bare rows, so replies under a just-posted
                   // comment take no positions.
                   rootQueue.addAll(0, listedReplies(item))
               }
            }
            ++position
        }

        throw RuntimeException("Item NOT found for index=$index, count=${items.size}")
    }

    /** The replies of [item] that the list shows under its row (none under a [bareRows] comment). */
    private fun listedReplies(item: Message): List<Message> = if (item.title in bareRows) emptyList() else item.items

    /**
     * The inverse of getCommentAt: the same walk, matching by hex instead of position. Example:
     * for roots A (A1, A2) and B, B yields 3. Throws when the comment is not in the list.
     */
    private fun indexOfComment(comment: Message, items: List<Message>): Int {
        val rootQueue = ArrayList<Message>(items)
        var position = 0
        while(rootQueue.isNotEmpty()){
            val item = rootQueue.removeAt(0)
            if(comment.title == item.title){
                return position
            }else{
                if(item.items.isNotEmpty()){
                    rootQueue.addAll(0, listedReplies(item))
                }
            }
            ++position
        }

        throw RuntimeException("Item NOT found hex=${comment.title}, count=${items.size}")
    }

    private val storeListener = object: ObjectEventListener<CommentsRepository> {
        // Runs on each repository change: it republishes the signed-in flag and reloads the
        // commenter, which either restarts the comment load or reports a load error when no
        // commenter comes back.
        override fun onEvent(value: CommentsRepository) {
            isSignedIn.value = commentStore.isSignedIn()
            loadCurrentUser()
        }
    }

}
