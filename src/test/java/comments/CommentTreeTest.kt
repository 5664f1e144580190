/*
 * Checks how a page of comments in JSON becomes a reply tree. CommentsResponse.parse reads the
 * page, CommentsRepository.buildCommentTree nests replies under their parents by parentHex, and
 * CommentTreeBuilder.buildReplies builds the replies of a single parent. Each test first registers
 * a main-looper thread controller. Date reading is also checked under a shifted default zone and
 * locale, and both are restored in finally blocks so later tests see the JVM defaults again.
 */
package comments

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.comment.model.CommentsResponse
import app.comments.Message
import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommentTreeTest {

    @Before
    fun setUp() {
        // Binds a controller on Robolectric's main looper to the test thread and makes it the
        // registry's main-thread controller.
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    private fun response(comments: String): CommentsResponse {
        // Two commenters, only one of them a moderator. The page fields stay fixed and only the
        // comment array changes from test to test.
        val json = """
            {"page": 0, "totalComments": 4, "isModerator": false,
             "commenters": {"c1": {"name": "Ann", "commenterHex": "c1", "isModerator": true},
                            "c2": {"name": "Bob", "commenterHex": "c2"}},
             "comments": [$comments]}
        """.trimIndent()
        return CommentsResponse.parse(JsonUtils.parseElement(json) as JsonObject)
    }

    @Test
    fun pageOfCommentsBecomesReplyTree() {
        val tree = CommentsRepository.buildCommentTree(response("""
            {"commentHex": "a", "commenterHex": "c1", "markdown": "Snow at last", "repliesCount": 1,
             "creationDate": "2026-12-14T08:00:00.000Z"},
            {"commentHex": "b", "commenterHex": "c2", "markdown": "Here too", "parentHex": "a"},
            {"commentHex": "c", "commenterHex": "c1", "markdown": "Nice", "parentHex": "b"},
            {"commentHex": "d", "commenterHex": "c2", "markdown": "Rain here"}
        """), null)

        // Only comments without a parentHex become roots, kept in page order, and each message's
        // title is its comment's hex.
        assertEquals(listOf("a", "d"), tree.map { it.title })
        val first = tree[0]
        assertEquals("Ann", first.author.name)
        assertTrue(first.read) // a moderator's comment
        assertTrue(first.timestamp > 0)
        val reply = first.items.single()
        assertEquals("Here too", reply.text)
        // A root is level 1 and each nesting adds one: b is level 2 and its own reply c is level
        // 3. A reply's subject holds its parent's hex.
        assertEquals(2, reply.level)
        assertEquals("a", reply.subject)
        assertEquals(3, reply.items.single().level)
        // d has no replies, so its items list is empty rather than missing.
        assertTrue(tree[1].items.isEmpty())
    }

    @Test
    fun replyBeforeItsParentIsStillAttached() {
        val tree = CommentsRepository.buildCommentTree(response("""
            {"commentHex": "b", "commenterHex": "c2", "markdown": "Here too", "parentHex": "a"},
            {"commentHex": "a", "commenterHex": "c1", "markdown": "Snow at last"}
        """), null)

        // b comes before a in the page yet still ends up under a, so linking does not depend on
        // page order.
        assertEquals("b", tree.single().items.single().title)
    }

    @Test
    fun creationDateIsReadAsUtcInAnyTimeZone() {
        val zone = TimeZone.getDefault()
        // A default zone three hours ahead would shift the result by three hours if the trailing Z
        // were not honoured.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"))
        try {
            val tree = CommentsRepository.buildCommentTree(response("""
                {"commentHex": "a", "commenterHex": "c1", "markdown": "Snow at last",
                 "creationDate": "2026-12-14T08:00:00.000Z"}
            """), null)

            // These millis are the creation instant taken as UTC.
            assertEquals(1797235200000L, tree.single().timestamp)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun replyDateIsReadInAnyLocale() {
        val locale = Locale.getDefault()
        // In Java the Thai locale for Thailand defaults to the Buddhist calendar, so a date parser
        // that follows the default locale would get the wrong year.
        Locale.setDefault(Locale("th", "TH"))
        try {
            val r = response("""
                {"commentHex": "a", "commenterHex": "c1", "markdown": "Snow at last",
                 "creationDate": "2026-12-14T08:00:00.000Z"}
            """)
            val parent = Message().apply { title = "a" }
            // buildReplies is called directly with the parsed comments and commenters, bypassing
            // the repository.
            assertEquals(1797235200000L, CommentTreeBuilder().buildReplies(parent, r.comments, r.commenters).single().timestamp)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test(expected = IllegalStateException::class)
    fun unknownCommenterFailsTheBuild() {
        // The commenterHex c9 is not in the commenters map, so the build must throw.
        CommentsRepository.buildCommentTree(response("""
            {"commentHex": "a", "commenterHex": "c9", "markdown": "Who am I"}
        """), null)
    }
}
