package app.comment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import app.res.BoolRes
import pelbevik.IconResources
import commentadapter.CommentNodeListener
import comments.ui.CommentItem
import ui.ActionItem
import loading.LoadState
import ui.ViewState
import app.comments.CommentsViewModel
import app.comment.CommentsFragment2
import app.comments.Message
import app.res.DrawableIds
import commentsres.MenuIds
import app.res.StyleIds
import controller.ControllerArguments
import j3.Group
import app.locale.LocaleManager
import app.analytics.Logger
import util.toMap

class CommentsFragment : Fragment() {

    private lateinit var parentListView: RecyclerView
    internal lateinit var commentsAdapter: CommentsAdapter
    internal var undoing = false
    internal lateinit var viewModel: CommentsViewModel
    private var textListener: ((String?) -> Unit)? = null
    private var resultListener: ((LoadState) -> Unit)? = null

    private val refreshObserver: (Boolean?) -> Unit = { postRefresh(it) }
    private val resultObserver: (LoadState?) -> Unit = { dispatchResult(it) }
    private val commentsListObserver: (List<Message>?) -> Unit = { updateComments(it) }
    private val editStateObserver: (Boolean?) -> Unit = { updateEditState(it) }
    private val errorObserver = LoadingErrorAdapter(this)

    private val adapterListener = object : CommentNodeListener {
        override fun onReply(pos: Int, item: Message) {
            Logger.debug("CommentsFragment", "onReply: pos=$pos, item=$item")
            viewModel.locateComment(pos)
        }

        override fun onShowMenu(view: View, pos: Int, item: Message) {
            Logger.debug("CommentsFragment", "onShowMenu: pos=$pos, item=$item")
            showItemMenuFor(view, pos, item)
        }

        override fun onShowComment(pos: Int, item: CommentItem) {
            viewModel.onCommentShown(item.item)
        }

        override fun onShowMore(pos: Int, item: CommentItem) {
            Logger.debug("CommentsFragment", "onShowMore: pos=$pos, item=${item.item}")
            item.setExpanded(true)
            commentsAdapter.notifyItemChanged(pos)
            // The item is expanded at once for feedback. A status of 1 keeps it expanded; any
            // other status collapses it and toggles the grouping, creating a group when the item
            // has no child group and replacing the existing one otherwise.
            viewModel.checkUserBanStatus(item.item) { res: ViewState ->
                Logger.debug("CommentsFragment", "onLoadMore: $res")
                if (res.status == 1) {
                    item.setExpanded(true)
                    commentsAdapter.notifyItemChanged(pos)
                    return@checkUserBanStatus
                }
                item.setExpanded(false)
                commentsAdapter.notifyItemChanged(pos)
                // The item is re-read at pos when the callback runs, so it can differ from the
                // item that was captured when the list changed meanwhile.
                val obj = commentsAdapter.getItem(pos) as CommentItem
                if (obj.getChildGroup() == null) {
                    createGroupOf(obj)
                } else {
                    removeReplyFromGroup(obj)
                }
            }
        }
    }

    /**
     * Shows a non-cancelable confirmation dialog with the given message.
     *
     * Confirming calls [CommentsViewModel.blockUser] for the given position.
     *
     * @param pos The adapter position the dialog refers to
     * @param message The dialog message
     */
    private fun showRetryDialog(pos: Int, message: String) {
        val f = this
        val builder = AlertDialog.Builder(f.requireActivity())
        builder.setMessage(message)
        // Confirming calls blockUser; Cancel does nothing. The dialog cannot be dismissed any
        // other way.
        builder.setPositiveButton("OK") { _, _ ->
            f.onRetryConfirmed(pos)
        }
        builder.setNegativeButton(LocaleManager.get("Cancel")) { _, _ -> }
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Shows a non-cancelable confirmation dialog with the given message.
     *
     * Confirming calls [CommentsViewModel.banUser] for the given position.
     *
     * @param pos The adapter position the dialog refers to
     * @param message The dialog message
     */
    private fun showDeleteDialog(pos: Int, message: String) {
        val f = this
        val builder = AlertDialog.Builder(f.requireActivity())
        builder.setMessage(message)
        // Confirming calls banUser, even though the function is named for deletion.
        builder.setPositiveButton("OK") { _, _ ->
            f.onDeleteConfirmed(pos)
        }
        builder.setNegativeButton(LocaleManager.get("Cancel")) { _, _ -> }
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun onDeleteConfirmed(pos: Int) {
        viewModel.banUser(pos)
    }

    private fun onRetryConfirmed(pos: Int) {
        viewModel.blockUser(pos)
    }

    internal fun showItemMenuFor(view: View, pos: Int, item: Message) {
        // The popup callback is registered before showCommentActions so that the view model can
        // deliver the action list to it.
        this.viewModel.onShowCommentActionsPopup = { menuItems: List<ActionItem> ->
            buildMenu(view, pos, item, menuItems)
        }
        viewModel.showCommentActions(pos, item)
    }

    /**
     * Shows a popup menu with the given comment actions anchored to [view].
     */
    private fun buildMenu(view: View, pos: Int, item: Message, actions: List<ActionItem>) {
        val popup: PopupMenu
        // The themed wrapper applies only where the boolean resource enables it. Otherwise the
        // popup uses the activity's own theme.
        if (resources.getBoolean(BoolRes.use_themed_popup)) {
            val themed = ContextThemeWrapper(activity, StyleIds.comment_popup_theme)
            popup = PopupMenu(themed, view)
        } else {
            popup = PopupMenu(requireActivity(), view)
        }
        popup.inflate(MenuIds.comment_actions)
        val menu = popup.menu
        // The inflated menu is cleared, so only the actions supplied by the view model appear.
        menu.clear()
        actions.forEachIndexed { _, action ->
            menu.add(0, action.id, 0, action.title).setIcon(getMenuIcon(action.id))
        }
        popup.setOnMenuItemClickListener { menuItem -> onMenuItemClick(pos, menuItem) }
        // The dialog and deletion callbacks are re-bound on every menu build and capture this view
        // and item. That means the latest menu decides where the delete snackbar anchors.
        viewModel.onShadowBanConfirm = { position: Int, message: String -> showDeleteDialog(position, message) }
        viewModel.onBlockConfirm = { position: Int, message: String -> showRetryDialog(position, message) }
        viewModel.onItemSelected = { position: Int -> showDeletedSnackbar(view, item, position) }
        // MenuPopupHelper is used so icons can be forced visible, which the PopupMenu would not
        // show by default.
        val helper = MenuPopupHelper(requireActivity(), popup.menu as MenuBuilder, view)
        helper.setForceShowIcon(true)
        helper.show()
    }

    private fun onMenuItemClick(pos: Int, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The ids match getMenuIcon: 0 is reply, 1 delete, 2 report, 3 ban, 4 block. Unknown
            // ids are still consumed.
            0 -> viewModel.locateComment(pos)
            1 -> viewModel.selectComment(pos)
            2 -> viewModel.reportComment(pos)
            3 -> viewModel.confirmShadowBan(pos)
            4 -> viewModel.confirmBlock(pos)
        }
        return true
    }

    /**
     * Replaces the given comment item in its parent group with a new group rooted at the item.
     *
     * The item is removed from its parent group and the new group is inserted where the
     * item was located.
     *
     * @param item The comment item that will be the root of the new group
     * @return The newly created CommentNode group
     * @throws IllegalStateException if the item has no parent group
     */
    internal fun createGroupOf(item: CommentItem): CommentNode {
        // The group position is read before remove, because once the item is detached it would no
        // longer have a position in tm.
        val tm = checkNotNull(item.getToggleModel())
        val pos = tm.getGroupPosition(item)
        tm.remove(item)
        val group = insertGroup(item, tm, pos)
        return group
    }

    /**
     * Inserts a new comment node group into the parent group.
     *
     * This helper function creates a new [CommentNode] group with the specified comment
     * as its root, adds it as a child to the comment item, and inserts it into
     * the parent group before the specified position. If the position exceeds the
     * parent's size, the new group is added at the end. The new group is expanded.
     *
     * @param item The comment item that will be the root of the new group
     * @param parent The parent comment node group to insert into
     * @param pos The position in the parent group the new group relates to
     * @return The newly created CommentNode group
     */
    private fun insertGroup(item: CommentItem, parent: CommentNode, pos: Int): CommentNode {
        val group = CommentNode(item)
        item.addChild(group)
        // A pos of 0 would reach add(-1, ...), so callers must pass a position of at least 1
        // unless it exceeds the parent's size. With pos = 3 and a size of 5, the group is inserted
        // at index 2.
        if (pos > parent.getSize()) {
            parent.add(group)
        } else {
            // The group goes one slot before pos, so the caller's position is treated as one-based
            // relative to the parent.
            parent.add(pos - 1, group)
        }
        group.setExpanded(true)
        return group
    }

    /**
     * Detaches a comment item from its current position in the adapter hierarchy.
     *
     * Top-level comments have their whole group removed from the adapter. A nested
     * comment with replies has its child group removed from the parent group;
     * otherwise the item itself is removed. The detached item is returned so it can
     * be restored later via the undo functionality.
     *
     * @param deleteIndex The adapter position of the item to detach
     * @return The CommentItem that was detached
     */
    private fun detachItem(deleteIndex: Int): CommentItem {
        val deleteItem = commentsAdapter.getItem(deleteIndex) as CommentItem
        val tm = deleteItem.getToggleModel()
        // A null toggle model marks a top-level item, and its whole adapter group is removed.
        if (tm == null) {
            val group = commentsAdapter.getGroupAtAdapterPosition(deleteIndex)
            commentsAdapter.removeGroup(group)
        } else if (deleteItem.item.items.isNotEmpty()) {
            val childGroup = deleteItem.getChildGroup()
            if (childGroup != null) {
                tm.remove(childGroup)
            }
        } else {
            tm.remove(deleteItem)
        }
        return deleteItem
    }

    /**
     * Gets the currently displayed comment edit fragment.
     *
     * @return The CommentsFragment2 instance if present, or null if not currently displayed
     */
    private fun getEditFragment(): CommentsFragment2? {
        // A fragment carrying this tag must be a CommentsFragment2, or the cast throws.
        val edit = getChildFragmentManager().findFragmentByTag("CommentEditFragment") ?: return null
        return edit as CommentsFragment2
    }

    /**
     * Inserts a comment into the comments RecyclerView.
     *
     * A comment without a subject becomes a new top-level group. Otherwise it is
     * inserted into the child group of the item preceding [pos], at the comment's
     * index among that item's replies.
     *
     * @param pos The adapter position the comment relates to
     * @param reply The Message to insert
     */
    private fun insertReply(pos: Int, reply: Message) {
        var pos = pos
        if (reply.subject == null) {
            val item = CommentItem(null, reply, 1, adapterListener)
            val group = CommentNode(item)
            item.addChild(group)
            // When the position is past the last group, the comment is appended, so a large pos
            // cannot index out of bounds.
            if (pos >= commentsAdapter.getGroupCount()) {
                commentsAdapter.add(group)
            } else {
                commentsAdapter.add(pos, group)
            }
            group.setExpanded(true)
            return
        }
        // For a comment with a subject, pos points one past its parent, so the parent item is
        // looked up at pos - 1.
        pos -= 1
        val parentItem = commentsAdapter.getItem(pos) as CommentItem
        val group: Group
        if (reply.items.isEmpty()) {
            // A reply without replies of its own is inserted as a bare item. One with replies is
            // wrapped in an expanded CommentNode so those replies can show.
            group = CommentItem(parentItem.item, reply, parentItem.getPosition() + 1, this.adapterListener, parentItem.getToggleModel())
        } else {
            val replyItem = CommentItem(parentItem.item, reply, parentItem.getPosition() + 1, this.adapterListener, parentItem.getToggleModel())
            val gn = CommentNode(replyItem)
            replyItem.addChild(gn)
            group = gn
        }
        // The insertion index mirrors the comment's place in the parent's replies. A reply that is
        // not in that list, or a parent with no child group, is skipped silently.
        val replyIndex = parentItem.item.items.indexOf(reply)
        if (replyIndex == -1) {
            return
        }
        val l = parentItem.getChildGroup()
        if (l == null) {
            return
        }
        if (replyIndex >= l.getGroupCount()) {
            l.add(group)
        } else {
            l.add(replyIndex, group)
        }
        if (group is CommentNode) {
            group.setExpanded(true)
        }
    }

    /**
     * Inserts a comment item into the comments RecyclerView.
     *
     * With position -1 the comment is inserted at the top. Otherwise the item at
     * [pos] either gets the comment added to its child group, or, if it has no child
     * group and the comment has at most one reply, is regrouped under a new group.
     *
     * @param pos The adapter position the comment relates to, or -1 for the top
     * @param m The Message representing the comment to insert
     */
    private fun insertComment(pos: Int, m: Message) {
        if (pos == -1) {
            // Position -1 puts the comment first with no toggle model, as a bare top-level item
            // rather than a group.
            commentsAdapter.add(0, CommentItem(null, m, 1, adapterListener, null))
            return
        }
        val o = commentsAdapter.getItem(pos)
        val parent = o as CommentItem
        // If the item already has a child group, or the new comment has more than one reply, the
        // comment is appended to that group. Otherwise the parent item is regrouped and the
        // comment itself is not added.
        if (m.items.size > 1 || parent.getChildGroup() != null) {
            val group1 = parent.getChildGroup()
            // When the child group is missing or is not a CommentNode, the comment is dropped
            // without notice.
            if (group1 !is CommentNode) {
                return
            }
            group1.add(CommentItem(parent.item, m, parent.getPosition() + 1, this.adapterListener, group1))
            return
        }
        val tmParent = parent.getToggleModel() ?: return
        val pos1 = tmParent.getGroupPosition(parent)
        tmParent.remove(parent)
        val group = CommentNode(parent)
        parent.addChild(group)
        // This follows the same rule as insertGroup. A pos1 of 0 would lead to add(-1, ...), so
        // the parent item must sit at position 1 or later in tmParent.
        if (pos1 > tmParent.getSize()) {
            tmParent.add(group)
        } else {
            tmParent.add(pos1 - 1, group)
        }
        group.setExpanded(true)
    }

    /**
     * Populates the comments RecyclerView with a list of comment messages.
     *
     * Each comment message is wrapped in a CommentItem and then in an expanded
     * CommentNode group that is appended to the adapter.
     *
     * @param comments The list of Message objects representing the comments to display
     */
    private fun populateComments(comments: List<Message>) {
        val start = System.currentTimeMillis()
        for (comment in comments) {
            val item = CommentItem(null, comment, 1, adapterListener)
            val group = CommentNode(item)
            item.addChild(group)
            commentsAdapter.add(group)
            group.setExpanded(true)
        }
        Logger.debug("CommentsFragment", "populateComments: fininshed in " + (System.currentTimeMillis() - start) + " ms ")
    }

    /**
     * Replaces the item's child group in its parent group with a new group rooted at the item.
     *
     * @param item The comment item whose child group is replaced
     * @throws IllegalStateException if the item has no parent group or no child group
     */
    internal fun removeReplyFromGroup(item: CommentItem) {
        val tm = checkNotNull(item.getToggleModel())
        val l = checkNotNull(item.getChildGroup())
        // The child group's position is taken before it is removed and then passed to insertGroup,
        // which inserts at pos - 1.
        val pos = tm.getGroupPosition(l)
        tm.remove(l)
        insertGroup(item, tm, pos)
    }

    /**
     * Restores a previously detached comment item back to the adapter.
     *
     * This reverses [detachItem]. A nested item is re-inserted into its parent group at
     * [pos], wrapped in a new group if it had a child group. A top-level item gets a new
     * group that is inserted at the comment's index in the view model's comment list.
     *
     * @param pos The position where the item should be restored
     * @param deletedItem The CommentItem to restore
     */
    private fun restoreItem(pos: Int, deletedItem: CommentItem) {
        var newList: Group = deletedItem
        val tm = deletedItem.getToggleModel()
        // A nested item is reinserted into the same toggle model it was removed from. Its position
        // is clamped to append when it exceeds the group count.
        if (tm != null) {
            // An item that had a child group is restored wrapped in a new group
            if (deletedItem.getChildGroup() != null) {
                val childList = CommentNode(deletedItem)
                deletedItem.addChild(childList)
                newList = childList
            }

            if (pos >= tm.getGroupCount()) {
                tm.add(newList)
            } else {
                tm.add(pos, newList)
            }

            if (newList is CommentNode) {
                newList.setExpanded(true)
            }
            return
        }
        // A top-level item with pos -1 is not restored.
        if (pos == -1) {
            return
        }

        val comment = deletedItem.item
        val childList = CommentNode(deletedItem)
        deletedItem.addChild(childList)

        val commentListObj = viewModel.comments.value
        if (commentListObj == null) {
            return
        }

        // A top-level item's index comes from the view model's current comment list rather than
        // from pos. If the list is null or no longer contains the comment, the restore does
        // nothing.
        val commentIndex = commentListObj.indexOf(comment)
        if (commentIndex == -1) {
            return
        }

        if (commentIndex >= commentsAdapter.getGroupCount()) {
            commentsAdapter.add(childList)
            childList.setExpanded(true)
        } else {
            commentsAdapter.add(commentIndex, childList)
            childList.setExpanded(true)
        }
    }

    /**
     * Opens an e-mail client to send an abuse report with the specified subject and body.
     *
     * @param subject The email subject line
     * @param body The email body text
     */
    private fun sendEmail(subject: String, body: CharSequence) {
        // SENDTO with an empty mailto URI sends only to e-mail apps. The recipient is passed as an
        // extra array.
        val intent = Intent("android.intent.action.SENDTO")
        intent.setType("message/rfc822")
        intent.setData(Uri.parse("mailto:"))
        intent.putExtra("android.intent.extra.EMAIL", arrayOf<String>("abuse@comments.example"))
        intent.putExtra("android.intent.extra.SUBJECT", subject)
        intent.putExtra("android.intent.extra.TEXT", body)
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a snackbar notification when a comment is deleted.
     *
     * This method detaches the comment item from the adapter and displays a snackbar
     * with an "Undo" action, which restores the item to its original position.
     *
     * @param root The view used to display the snackbar
     * @param m The Message representing the comment that was deleted
     * @param deleteIndex The adapter position of the deleted comment
     */
    private fun showDeletedSnackbar(root: View, m: Message, deleteIndex: Int) {
        // The item is detached before the snackbar shows. undoing is reset so the callback can
        // tell a dismissal from an undo. A nested item is restored at the index, among its parent
        // group's groups, of the group detachItem removes; a top-level one keeps the adapter position.
        val shown = commentsAdapter.getItem(deleteIndex) as CommentItem
        val restorePos = shown.getToggleModel()?.getGroupPosition(
            shown.getChildGroup()?.takeIf { shown.item.items.isNotEmpty() } ?: shown)?.minus(1) ?: deleteIndex
        val deletedItem = detachItem(deleteIndex)
        undoing = false
        val snackbar = Snackbar.make(root,
            LocaleManager.get("Comment deleted"), Snackbar.LENGTH_SHORT)
        snackbar.setAction(
            LocaleManager.get("Undo")
        ) { v -> undoDelete(restorePos, deletedItem, v) }
        snackbar.addCallback(CommentsSnackbarCallback(deleteIndex, this, m))
        snackbar.show()
    }

    private fun undoDelete(pos: Int, item: CommentItem, v: View) {
        Logger.debug("CommentsFragment", "snackbar: undo")
        // undoing is set before restoring so the snackbar callback, which fires after the action,
        // can see that the delete was undone.
        undoing = true
        restoreItem(pos, item)
    }

    private fun postRefresh(b: Boolean?) {
        // The refresh is posted to the RecyclerView so notifyDataSetChanged runs outside any
        // layout pass in progress.
        parentListView.post { refreshAdapter() }
    }

    private fun refreshAdapter() {
        commentsAdapter.notifyDataSetChanged()
    }

    private fun dispatchResult(state: LoadState?) {
        if (state != null) {
            resultListener?.invoke(state)
        }
    }

    private fun updateComments(comments: List<Message>?) {
        // A null list throws here. The adapter is populated only while it is empty. An empty list
        // clears it, and any other change to a non-empty adapter is ignored.
        val list = checkNotNull(comments)
        if (commentsAdapter.itemCount == 0) {
            populateComments(list)
        } else if (list.isEmpty()) {
            commentsAdapter.clear()
        }
    }

    private fun updateEditState(submitting: Boolean?) {
        // A null value throws here. Input stays disabled while a submission is in flight, and the
        // edit fragment is skipped when it is absent.
        val value = checkNotNull(submitting)
        getEditFragment()?.setInputEnabled(!value)
    }

    /**
     * Gets the appropriate drawable resource for a menu icon based on icon type.
     *
     * @param iconType The icon type identifier (0-4)
     * @return The Drawable for the icon, or null if iconType is invalid
     */
    private fun getMenuIcon(iconType: Int): Drawable? {
        var resId = 0
        when (iconType) {
            0 -> resId = DrawableIds.ic_reply
            1 -> resId = IconResources.ic_delete
            2 -> resId = DrawableIds.ic_report
            3 -> resId = DrawableIds.ic_ban
            4 -> resId = DrawableIds.ic_block
            else -> return null
        }
        return ContextCompat.getDrawable(requireActivity(), resId)
    }

    fun attachAdapter(list: RecyclerView, adapter: CommentsAdapter) {
        parentListView = list
        commentsAdapter = adapter

        // The view model is scoped to the parent fragment, so sibling fragments under the same
        // parent share it. The parent must exist or the call throws.
        this.viewModel = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)

        this.viewModel.loadState.addObserver(resultObserver)
        this.viewModel.errorMessage.addObserver(errorObserver)
        this.viewModel.isSubmitting.addObserver(editStateObserver)

        this.viewModel.onCommentsLoaded = { messages: List<Message> -> populateComments(messages) }
        this.viewModel.comments.addObserver(commentsListObserver)
        this.viewModel.onReplyPosted = { position: Int, reply: Message -> insertComment(position, reply) }
        this.viewModel.setOnReplyStateChanged { position: Int, reply: Message -> insertReply(position, reply) }
        // Only one refreshObserver is registered on isSignedIn, so calling attachAdapter again
        // does not queue duplicate refreshes.
        if (!this.viewModel.isSignedIn.hasObserver(refreshObserver)) {
            viewModel.isSignedIn.addObserver(refreshObserver)
        }

        this.viewModel.onReportDialog = { subject: String, body: String -> sendEmail(subject, body) }

        // requireArguments throws if the fragment was not created with arguments, for example
        // through newInstance.
        val args = requireArguments()
        viewModel.initialize(ControllerArguments(args.toMap()))
    }

    fun setTextListener(listener: ((String?) -> Unit)?) {
        textListener = listener
    }

    fun setResultListener(listener: ((LoadState) -> Unit)?) {
        resultListener = listener
    }

    fun dispatchText(text: String?) {
        if (textListener != null) {
            textListener!!.invoke(text)
        }
    }

    /**
     * Observers are removed only if attachAdapter ran, since viewModel is lateinit and reading it
     * earlier would throw. The errorMessage removal passes the same LoadingErrorAdapter instance
     * that was added.
     */
    override fun onDestroy() {
        if (::viewModel.isInitialized) {
            viewModel.isSubmitting.removeObserver(editStateObserver)
            viewModel.comments.removeObserver(commentsListObserver)
            viewModel.loadState.removeObserver(resultObserver)
            viewModel.errorMessage.removeObserver(errorObserver)
            viewModel.isSignedIn.removeObserver(refreshObserver)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Creates a new instance of CommentsFragment.
         *
         * @param shortLandscapeId The short ID of the landscape being commented on
         * @param hex The hex ID of the item
         * @return A new CommentsFragment instance
         */
        fun newInstance(shortLandscapeId: String, hex: String?): CommentsFragment {
            val fragment = CommentsFragment()
            val args = Bundle()
            args.putString("shortId", shortLandscapeId)
            // The hex key is omitted when null, so readers must treat it as optional.
            if (hex != null) {
                args.putString("hex", hex)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
