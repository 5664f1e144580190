package comments.ui

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import app.comment.CommentNode
import app.comments.Message
import app.locale.LocaleManager
import commentadapter.CommentNodeListener
import j3.TreeItem
import j3.TreeNode
import yo.app.R

/**
 * One comment's row: its author, time and text, Reply and menu buttons, and "more" while it has
 * replies that are not loaded. [position] is the comment's depth (1 for a top-level comment),
 * [node] the node that holds the row (its toggle model), [parent] the comment it answers. A node
 * handed later through [node] (CommentNode's back-reference to a reply's own node) is the group of
 * the row's replies.
 */
class CommentItem @JvmOverloads constructor(
    val parent: Message?,
    val item: Message,
    @get:JvmName("positionValue") val position: Int,
    val listener: CommentNodeListener,
    node: CommentNode? = null
) : TreeItem() {
    private var childGroup: TreeNode? = null
    private var expanded = false
    private val toggleModel = node

    var node: CommentNode? = node
        set(value) {
            field = value
            childGroup = value
        }

    /** The row's stable id in the list, as CommentsAdapter reports it. */
    val id: Long
        get() = item.hashCode().toLong()

    fun getToggleModel(): CommentNode? = toggleModel

    fun getChildGroup(): TreeNode? = childGroup

    /** The group made for this comment's replies. */
    fun addChild(group: TreeNode) {
        childGroup = group
    }

    fun getPosition(): Int = position

    /** While expanded, "more" is hidden: the replies are being loaded or shown. */
    fun setExpanded(value: Boolean) {
        expanded = value
    }

    fun isExpanded(): Boolean = expanded

    override fun getLayout(): Int = R.layout.comment_item

    override fun bind(view: View, position: Int) {
        // Each depth level indents the row a little more.
        val indent = (view.resources.displayMetrics.density * 16 * (this.position - 1)).toInt()
        view.setPadding(indent, view.paddingTop, view.paddingRight, view.paddingBottom)
        view.findViewById<TextView>(R.id.comment_author).text = item.author.name
        view.findViewById<TextView>(R.id.comment_time).text =
            if (item.timestamp == 0L) "" else DateUtils.getRelativeTimeSpanString(item.timestamp)
        view.findViewById<TextView>(R.id.comment_text).text = item.text
        val reply = view.findViewById<TextView>(R.id.comment_reply)
        reply.text = LocaleManager.getString("Reply")
        reply.setOnClickListener { listener.onReply(position, item) }
        val menu = view.findViewById<View>(R.id.comment_menu)
        menu.setOnClickListener { listener.onShowMenu(it, position, item) }
        val more = view.findViewById<TextView>(R.id.comment_more)
        more.text = LocaleManager.getString("Show more")
        more.visibility = if (!expanded && item.attachmentCount > item.items.size) View.VISIBLE else View.GONE
        more.setOnClickListener { listener.onShowMore(position, this) }
        listener.onShowComment(position, this)
    }

    override fun toString(): String = "CommentItem: position=$position, item=$item"
}
