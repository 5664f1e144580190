/*
 * A comment node: its own fields plus items, the replies one level down. The view model walks
 * these items depth-first to map the list's flat rows, and roots start at level 1.
 */
package app.comments

import app.comment.model.Commenter
import org.apache.commons.lang3.builder.HashCodeBuilder

class Message {
    var timestamp: Long = 0L
    var attachmentCount: Int = 0
    var subject: String? = null
    var read: Boolean = false
    var text: CharSequence = ""
    var author: Commenter = Commenter("Vasja Pupkin")
    var title: String = ""
    var level: Int = 1
    var items: List<Message> = emptyList()

    val hasAttachments: Boolean
        get() = attachmentCount > 0

    /**
     * Appends in place when items is already a MutableList.
     */
    fun addItem(item: Message) {
        when {
            items is MutableList<Message> -> {
                (items as MutableList<Message>).add(item)
            }
            else -> {
                // read-only list: replace it with a mutable one holding only the new item
                val newItems: MutableList<Message> = ArrayList(items.size + 1)
                newItems.add(item)
                items = newItems
            }
        }
    }

    /**
     * Combines title, author and text; equals is not overridden, so two Message objects are equal
     * only when they are the same object.
     */
    override fun hashCode() = HashCodeBuilder()
        .append(title)
        .append(author)
        .append(text)
        .build()

    override fun toString() = "lvl=$level, msg=$text"

    companion object
}
