package app.comment

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.host.Host
import app.organizer.LandscapeOrganizerViewModel
import app.organizer.LandscapeViewItem
import app.signin.StandInSignIn
import comments.ui.CommentItem
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.LocalCommentsServer
import yo.activity.AppStart
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The comments of a landscape as the app opens them, on the landscape's card from the organizer,
 * against the comments server stand-in: the card lists the comments the server holds; an empty
 * comment can't be sent; a comment sent signed out asks to sign in, and once the sign-in stand-in
 * has signed Bob in, the comment is posted and shown at the top of the list; a reply sent from a
 * comment's Reply button shows under that comment at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LandscapeCommentsTest {
    private lateinit var server: LocalCommentsServer

    @After
    fun tearDown() {
        server.close()
        StandInSignIn.account = null
        for (key in listOf("http.proxyHost", "http.proxyPort", "http.nonProxyHosts")) System.clearProperty(key)
    }

    /** Ann posts on the server itself, as another user of the app would. */
    private fun postAsAnn(path: String, text: String) {
        val token = ((server.answer("GET", "/api/commenter/token/new", "") as JsonObject)["commenterToken"] as JsonPrimitive).content
        server.answer("GET", "/api/oauth/acmeweather/callback?commenterToken=$token&googleAccessToken=standin-google-token:ann", "")
        server.answer("POST", "/api/comment/new", """{"commenterToken": "$token", "path": "$path", "markdown": "$text"}""")
    }

    private fun texts(list: RecyclerView): List<String> {
        val comments = (list.adapter as ConcatAdapter).adapters[1] as CommentsAdapter
        return (0 until comments.itemCount).map { (comments.getItem(it) as CommentItem).item.text.toString() }
    }

    @Test
    fun theCardListsCommentsAndASignedInCommentAppears() {
        server = LocalCommentsServer().start()
        server.useAsHttpProxy()
        postAsAnn("/l/village", "Snow at last")
        StandInSignIn.account = "bob"
        AppStart.makeProviders()
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }

        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        fun page() = organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        AppStart.runMainLooper(20000) { page()?.view != null }
        val model = ViewModelProvider(page() as Fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
        model.openCard(LandscapeViewItem("native", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, shadowOf(organizer).nextStartedActivityForResult.intent).setup().get()
        val list = card.findViewById<RecyclerView>(R.id.recycler_view)
        AppStart.runMainLooper(20000) { texts(list).isNotEmpty() }
        assertEquals(server.requests.toString(), listOf("Snow at last"), texts(list))

        val editor = card.findViewById<EditText>(R.id.editor)
        val send = card.findViewById<View>(R.id.send)
        editor.setText("  ")
        assertFalse(send.isEnabled)
        send.performClick()
        assertNull(shadowOf(card).nextStartedActivityForResult)

        editor.setText("Here too")
        send.performClick()
        val signIn = shadowOf(card).nextStartedActivityForResult.intent
        assertEquals("app.signin.STAND_IN_SIGN_IN", signIn.action)
        assertEquals(1, server.posted.size)
        shadowOf(card).receiveResult(signIn, Activity.RESULT_OK, signIn)
        AppStart.runMainLooper(20000) { texts(list).size == 2 }
        assertEquals(listOf("Here too", "Snow at last"), texts(list))
        assertEquals("Here too" to "/l/village", server.posted[1].markdown to server.posted[1].path)

        list.scrollToPosition(2)
        AppStart.runMainLooper(5000) { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.comment_reply).performClick()
        val replyBox = card.findViewById<View>(R.id.reply_container)
        AppStart.runMainLooper(5000) { replyBox.findViewById<View>(R.id.container).isShown }
        replyBox.findViewById<EditText>(R.id.input).setText("Thanks, Ann")
        replyBox.findViewById<View>(R.id.send).performClick()
        AppStart.runMainLooper(20000) { texts(list).size == 3 }
        assertEquals(listOf("Here too", "Snow at last", "Thanks, Ann"), texts(list))
        assertEquals(server.posted[0].hex, server.posted[2].parentHex)
    }
}
