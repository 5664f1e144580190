package app.comments

import android.app.Application
import android.os.Looper
import app.system.SystemContext
import controller.ControllerArguments
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
import server.LocalCommentsServer
import yo.core.options.AppOptions
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The comments screen's model against the comments server stand-in: it lists the landscape's
 * comments, a post made signed out asks for sign-in, and after signing in the queued post is sent
 * and the list shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommentsViewModelTest {
    private lateinit var server: LocalCommentsServer

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        platform.AppContext.init("test", app)
        // the model's load sets up the http client the comments web client uses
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
     * what is evaluated only on timeout, so the failure message reflects the state at that moment.
     */
    private fun until(what: () -> String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: " + what() }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Ann posts on the server itself, as another user of the app would. */
    private fun postAsAnn(path: String, text: String) {
        // The new token is read from the JSON object the server returns.
        val token = (server.answer("GET", "/api/commenter/token/new", "") as JsonObject)["commenterToken"]!!
            .let { (it as JsonPrimitive).content }
        server.answer("GET", "/api/oauth/acmeweather/callback?commenterToken=$token&googleAccessToken=standin-google-token:ann", "")
        server.answer("POST", "/api/comment/new", """{"commenterToken": "$token", "path": "$path", "markdown": "$text"}""")
    }

    @Test
    fun listsCommentsAndPostsAfterSignIn() {
        postAsAnn("/l/village", "Snow at last")
        val model = CommentsViewModel()
        // The model is reset so that it starts signed out.
        model.resetSignInState()
        // The classic landscape's shortId leads to the server path "/l/village", as the posted
        // path checked at the end confirms.
        model.initialize(ControllerArguments(mapOf("shortId" to NativeLandscapeIds.ID_LANDSCAPE_CLASSIC)))
        until({ "comments loaded: ${model.loadState.value} ${model.errorMessage.value} ${server.requests}" }) { model.isLoaded.value && model.comments.value != null }
        assertEquals(listOf("Snow at last"), model.comments.value!!.map { it.text.toString() })
        assertFalse(model.isSignedIn.value)

        var loginAsked = 0
        model.onLoginRequired = { loginAsked++ }
        model.submitComment("Here too")
        // A signed-out submit calls onLoginRequired once and posts nothing, so the server still
        // holds only Ann's comment.
        assertEquals(1, loginAsked)
        assertEquals(1, server.posted.size)

        val shown = ArrayList<Pair<Int, String>>()
        // A top-level post is reported with row -1.
        model.onReplyPosted = { row, message -> shown.add(row to message.text.toString()) }
        // Signing in sends the comment queued by the earlier submit, without another submitComment
        // call.
        model.signInWithGoogleToken("standin-google-token:bob")
        until({ "queued post shown: ${server.requests}" }) { shown.isNotEmpty() }
        assertTrue(model.isSignedIn.value)
        assertEquals(listOf(-1 to "Here too"), shown)
        assertEquals("Here too", server.posted[1].markdown)
        assertEquals("/l/village", server.posted[1].path)
    }
}
