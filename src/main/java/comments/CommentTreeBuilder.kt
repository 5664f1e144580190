/*
 * Turns flat comment records into Message trees. Parents are linked through maps keyed by comment
 * hex, so a reply may come before or after its parent in the input. Each message's text is the
 * markdown, or the HTML rendered and trimmed when the markdown is empty. buildTree returns the
 * top-level messages, buildReplies rebuilds one thread under a given message, and
 * createRootComment wraps a single response.
 */
package comments

import androidx.core.text.HtmlCompat
import app.comment.model.CommentStateResponse
import app.comment.model.Comment
import app.comment.model.Commenter
import app.comments.Message
import app.log.CommentLogger
import app.time.TimeUtils
import runtime.Clock
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CommentTreeBuilder {

    private var commenter: Commenter? = null
    /**
     * A reply whose computed level is above this limit is logged and left out of buildTree's tree.
     */
    private var maxDepth: Int = Int.MAX_VALUE

    /**
     * Throws IllegalStateException if any commenterHex is missing from commenterMap. Only messages
     * that are root, or whose hex equals rootHex, go into the returned list, in input order.
     */
    fun buildTree(comments:List<Comment>, commenterMap:Map<String, Commenter>, rootHex: String? = null): MutableList<Message>? {
        val list: MutableList<Message>  = ArrayList()

        // messageMap finds parents already built. childrenMap holds each parent's reply list,
        // which is created by the first reply even before the parent arrives.
        val messageMap: MutableMap<String, Message> = HashMap()

        val childrenMap: MutableMap</*parentHex*/String, MutableList<Message>>  = HashMap()

        // 'Z' is matched as a literal, so the formatter is set to UTC, the zone the dates are
        // written in. Malformed dates throw ParseException.
        val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        for (c in comments) {
            val commenter = commenterMap.get(c.commenterHex)
            if (commenter == null) {
                throw IllegalStateException("Commenter NOT found")
            }
            val message = Message()
            message.author = commenter
            message.text = c.markdown
            message.title = c.commentHex
            message.attachmentCount = c.repliesCount
            message.read = commenter.isModerator


            if (message.text.length == 0 && c.html.length > 0) {
                val span = HtmlCompat.fromHtml(c.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                message.text = span.trim()
            }
            val commentHex = c.commentHex
            messageMap.put(commentHex, message)

            // Only top-level messages get their creation date parsed into timestamp; an empty date
            // leaves it unset.
            if (c.isRoot || (rootHex != null && c.commentHex == rootHex)) {
                if (!c.creationDate.isEmpty()) {
                    var date: Date? = formatter.parse(c.creationDate)
                    if (date == null) {
                        date = Date(Clock.currentTime)
                    }
                    message.timestamp = date.time
                }

                // Replies that arrived earlier already fill this list. The same object is
                // attached, so replies added later also appear here.
                val list2 = childrenMap.get(commentHex)
                if (list2 != null) {
                    message.items = list2
                }
                list.add(message)

            } else {
                val parentHex = c.parentHex
                message.subject = parentHex
                // One list instance is stored in childrenMap and also set as the parent's items,
                // so a reply added through childrenMap shows under its parent without another
                // assignment.
                var list2: MutableList<Message>? = childrenMap.get(parentHex)
                if (list2 == null) {
                    list2 = ArrayList()
                }
                val parent = messageMap.get(parentHex)
                if (parent != null) {
                    message.level = parent.level + 1
                    if (message.level <= maxDepth) {
                        parent.items = list2!!
                    }
                }
                if (message.level <= maxDepth) {
                    list2!!.add(message)
                    childrenMap.put(parentHex, list2)
                    val items = childrenMap.get(message.title)
                    if (items != null) {
                        message.items = items
                    }
                } else {
                    CommentLogger.instance.logInfo("CommentTreeBuilder", "build: filtering out " + message)
                }
            }
        }

        return list
    }

    /**
     * Text is the response's HTML rendered and trimmed, or empty. The timestamp is the current
     * time, not a parsed date.
     */
    fun createRootComment(commenter:Commenter, response: CommentStateResponse): Message {
        val message = Message()
        message.author = commenter
        message.title = response.commentHex
        message.text = ""
        if (response.html.length > 0) {
            val text = HtmlCompat.fromHtml(response.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            message.text = text.trim()
        }
        message.timestamp = TimeUtils.getCurrentTime()
        return message
    }

    fun setCommenter(commenter: Commenter?) {
        this.commenter = commenter
    }

    /**
     * The record whose hex equals parent.title becomes a new head message that copies parent's
     * level and subject. All other records are attached by parentHex as in buildTree, with no
     * depth limit. The list is empty if no record matches.
     */
    fun buildReplies(parent: Message, comments: List<Comment>, commenterMap: Map<String, Commenter>): MutableList<Message> {
        val list: MutableList<Message> = ArrayList()
        val messageMap: MutableMap<String, Message> = HashMap()

        val childrenMap: MutableMap<String, MutableList<Message>> = HashMap()

        val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        for (c in comments) {
            val commenter = commenterMap.get(c.commenterHex)
            if (commenter == null) {
                throw IllegalStateException("Commenter NOT found")
            }
            val message = Message()
            message.author = commenter
            message.text = c.markdown
            message.title = c.commentHex
            message.attachmentCount = c.repliesCount
            message.read = commenter.isModerator

            if (message.text.length == 0 && c.html.length > 0) {
                val span = HtmlCompat.fromHtml(c.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                message.text = span.trim()
            }
            val commentHex = c.commentHex
            messageMap.put(commentHex, message)

            if (c.commentHex == parent.title) {
                message.level = parent.level
                message.subject = parent.subject

                if (!c.creationDate.isEmpty()) {
                    val date: Date? = formatter.parse(c.creationDate)
                    // A null parse result gives 0 here, whereas buildTree uses the current time.
                    message.timestamp = date?.time ?: 0L
                }
                val list2 = childrenMap.get(commentHex)
                if (list2 != null) {
                    message.items = list2
                }
                list.add(message)
            } else {
                val parentHex = c.parentHex
                message.subject = parentHex
                var list2: MutableList<Message>? = childrenMap.get(parentHex)
                if (list2 == null) {
                    list2 = ArrayList()
                }
                // This local parent hides the method's argument; it is the message already built
                // for parentHex.
                val parent = messageMap.get(parentHex)
                if (parent != null) {
                    message.level = parent.level + 1
                    parent.items = list2!!
                }
                list2!!.add(message)
                childrenMap.put(parentHex, list2)
                val items = childrenMap.get(message.title)
                if (items != null) {
                    message.items = items
                }
            }
        }
        return list
    }
}
