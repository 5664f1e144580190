package app.comments

import android.app.Application
import android.os.Looper
import app.comment.model.Commenter
import app.system.SystemContext
import comments.CommentsRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.task.Task2
import server.LocalCommentsServer
import ui.ActionItem
import yo.core.options.AppOptions

/**
 * The rules under the comment list: which actions a comment's menu offers (with the ids the
 * screen's menu handles: 3 shadow-ban, 4 block), and the paging state the repository keeps
 * against the comments server stand-in (the total, the page size, a post counted and shown first,
 * a refused post ending the session).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommentRulesTest {
    private lateinit var server: LocalCommentsServer

    @Before
    fun setUp() {
        // These calls must come before any repository or view model is created, since nothing else
        // initializes contexts or networking in this setup.
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        platform.AppContext.init("test", app)
        yo.lib.mp.model.YoModelHelper.initNetworking()
        server = LocalCommentsServer().start()
        server.useAsHttpProxy()
        AppOptions.setDomainOverride(server.domain)
    }

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server.close()
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so callbacks posted there can
     * run. A timeout fails with the requests the server has seen. The final idle runs anything the
     * task posted as it finished.
     */
    private fun finish(task: Task2): Task2 {
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out: ${server.requests}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return task
    }

    /**
     * Two Commenter objects made for the same name get the same hex, for example "Bob" gives
     * "bob".
     */
    private fun commenter(name: String) = Commenter(name).also { it.commenterHex = name.lowercase() }

    /**
     * Captures the list handed to onShowCommentActionsPopup and returns it as id and title pairs.
     */
    private fun actions(model: CommentsViewModel, author: String): List<Pair<Int, String>> {
        var shown: List<ActionItem> = emptyList()
        model.onShowCommentActionsPopup = { shown = it }
        model.showCommentActions(0, Message().also { it.author = commenter(author) })
        return shown.map { it.id to it.title }
    }

    @Test
    fun theMenuOffersWhatTheViewerMayDo() {
        val model = CommentsViewModel()
        // Signed out, a viewer is offered only Reply and Report.
        assertEquals(listOf(0 to "Reply", 2 to "Report"), actions(model, "Ann"))
        model.currentUser.value = commenter("Bob")
        // On the viewer's own comment, Delete replaces Report and no Block is offered.
        assertEquals(listOf(0 to "Reply", 1 to "Delete"), actions(model, "Bob"))
        assertEquals(listOf(0 to "Reply", 2 to "Report", 4 to "Block Ann"), actions(model, "Ann"))
        model.commentSettings.enabled = true
        // With comment settings enabled, Delete and Shadow-ban are added, and Shadow-ban (id 3)
        // follows Block (id 4).
        assertEquals(listOf(0 to "Reply", 1 to "Delete", 2 to "Report", 4 to "Block Ann", 3 to "Shadow-ban Ann"), actions(model, "Ann"))
    }

    @Test
    fun pagingFollowsTheServerTotalAndPosts() {
        // Ann posts through her own repository, so Bob's repository starts with nothing cached.
        val annStore = CommentsRepository()
        finish(annStore.signInWithToken("standin-google-token:ann"))
        finish(annStore.submit("village", "Snow at last"))
        finish(annStore.submit("village", "Rain now"))

        val store = CommentsRepository()
        // Before any load, the page size is 50.
        assertEquals(50, store.pageSize)
        finish(store.signInWithToken("standin-google-token:bob"))
        finish(store.requestComments("village"))
        // After loading, both the level and the page size follow the server's total of 2.
        assertEquals(2, store.getPaging().level)
        assertEquals(2, store.pageSize)
        assertEquals(listOf("Rain now", "Snow at last"), store.comments.map { it.text.toString() })

        // A successful post raises the level to 3 and puts the new comment first.
        assertTrue(finish(store.submit("village", "Here too")).isSuccess)
        assertEquals(3, store.getPaging().level)
        assertEquals("Here too", store.comments[0].text.toString())

        // A blank post fails, signs the repository out and leaves the level at 3.
        assertFalse(finish(store.submit("village", "  ")).isSuccess)
        assertFalse(store.isSignedIn())
        assertEquals(3, store.getPaging().level)
    }
}
