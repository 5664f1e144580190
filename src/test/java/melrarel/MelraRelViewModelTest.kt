package melrarel

import android.app.Application
import android.os.Looper
import app.system.SystemContext
import comments.CommentsRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.LocalCommentsServer
import ui.ViewState
import yo.core.options.AppOptions

/**
 * The commenter's blocked-accounts screen (MelraRelActivity's view model) against the comments
 * server stand-in: it lists the accounts the signed-in commenter blocked, and unblocking one takes
 * it off the list and off the server's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MelraRelViewModelTest {
    private lateinit var server: LocalCommentsServer

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server.close()
        for (key in listOf("http.proxyHost", "http.proxyPort", "http.nonProxyHosts")) System.clearProperty(key)
    }

    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun field(json: Any?, key: String): String = ((json as JsonObject)[key] as JsonPrimitive).content

    @Test
    fun listsBlockedAccountsAndUnblocks() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        platform.AppContext.init("test", app)
        // the model's load sets up the http client the comments web client uses
        yo.lib.mp.model.YoModelHelper.initNetworking()
        server = LocalCommentsServer().start()
        server.useAsHttpProxy()
        AppOptions.setDomainOverride(server.domain)

        val annToken = field(server.answer("GET", "/api/commenter/token/new", ""), "commenterToken")
        server.answer("GET", "/api/oauth/acmeweather/callback?commenterToken=$annToken&googleAccessToken=standin-google-token:ann", "")
        val annHex = field((server.answer("POST", "/api/commenter/self", """{"commenterToken": "$annToken"}""") as JsonObject)["commenter"], "commenterHex")

        val repository = CommentsRepository()
        repository.signOut()
        val signIn = repository.signInWithToken("standin-google-token:bob")
        until("signed in") { signIn.isFinished && CommentsRepository.commenterToken != null }
        val bobToken = CommentsRepository.commenterToken!!
        server.answer("POST", "/api/commenter/block", """{"commenterToken": "$bobToken", "commenterHex": "$annHex"}""")

        val model = MelraRelViewModel()
        model.initialize(null)
        until("list loaded") { model.stateEvent.value.status != ViewState.LOADING && model.stateEvent.value.status != ViewState.IDLE }
        assertTrue(model.stateEvent.value.isSuccess)
        val listed = model.stateEvent.value.getData<List<CommenterItem>>()!!
        assertEquals(listOf("ann"), listed.map { it.name })

        val removed = ArrayList<Int>()
        model.listener = { event -> if (event.removed) removed.add(event.position) }
        model.toggleCommenter(0)
        until("unblocked") { removed.isNotEmpty() }
        assertEquals(listOf(0), removed)
        assertTrue(listed.isEmpty())
        val blocked = server.answer("POST", "/api/commenter/blocked", """{"commenterToken": "$bobToken"}""") as JsonObject
        assertEquals("[]", blocked["melraRel"].toString())
    }
}
