/*
 * Tree adapter with stable row ids, each taken from the hash code of the row's underlying item.
 */
package app.comment

import comments.ui.CommentItem
import j3.TreeAdapter

@Suppress("UNCHECKED_CAST")
class CommentsAdapter : TreeAdapter() {
    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return (getItemAt(position) as CommentItem).item.hashCode().toLong()
    }
}
