/*
 * Turns a comment item into a tree node, recursively: a child without items is added as a plain
 * CommentItem one level deeper, and a child with items becomes its own expanded CommentNode.
 */
package app.comment

import comments.ui.CommentItem
import j3.TreeNode

@Suppress("MemberVisibilityCanBePrivate")
class CommentNode(item: CommentItem) : TreeNode(item) {
    init {
        val cache = HashMap<Any?, Any?>()
        cache[item.item.title] = item
        item.item.items.forEach {
            if (it.items.isEmpty()) {
                addChild(CommentItem(item.item, it, item.position + 1, item.listener, this))
            }
            else {
                val ci = CommentItem(item.item, it, item.position + 1, item.listener, this)
                val node = CommentNode(ci)
                // The child item keeps a link back to the node built for it.
                ci.node = node
                addChild(node)
                node.expanded = true
            }
        }
    }
}
