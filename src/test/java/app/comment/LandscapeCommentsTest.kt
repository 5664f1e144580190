package app.comment

import android.app.Activity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.host.Host
import app.organizer.LandscapeOrganizerViewModel
import app.organizer.LandscapeViewItem
import app.signin.StandInSignIn
import com.squareup.picasso.Picasso
import comments.ui.CommentItem
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import server.LocalCommentsServer
import yo.activity.AppStart
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The comments of a landscape as the app opens them, on the landscape's card from the organizer,
 * against the comments server stand-in: the card lists the comments the server holds; an empty
 * comment can't be sent; a comment sent signed out asks to sign in, and once the sign-in stand-in
 * has signed Bob in, the comment is posted and shown at the top of the list; a comment's Reply
 * button opens the reply box below the whole row (a row near the top and the last one); a reply
 * sent from it shows under that comment at once, and so does one to another author's reply;
 * after replies are posted, a row below them still replies to and blocks (from its menu) the author
 * of its own comment; so does the row below a reply to a reply that has replies of its own. A reply
 * deleted and undone comes back in its place; a reply replied to keeps its place among its siblings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LandscapeCommentsTest {
    private lateinit var server: LocalCommentsServer

    @After
    fun tearDown() {
        server.close()
        StandInSignIn.account = null
        YoModel.settings.remove("commenterToken")
        YoModel.settings.remove("commenter")
        // The next test's application sets the image loader's singleton again (Host.init), and its file provider reads its own folders again.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** [account] posts on the server itself (a reply to [parentHex]), as another user of the app would. */
    private fun postAs(account: String, path: String, text: String, parentHex: String = "root"): String {
        val token = ((server.answer("GET", "/api/commenter/token/new", "") as JsonObject)["commenterToken"] as JsonPrimitive).content
        server.answer("GET", "/api/oauth/acmeweather/callback?commenterToken=$token&googleAccessToken=standin-google-token:$account", "")
        server.answer("POST", "/api/comment/new", """{"commenterToken": "$token", "path": "$path", "markdown": "$text", "parentHex": "$parentHex"}""")
        return token
    }

    private fun texts(list: RecyclerView): List<String> {
        val comments = (list.adapter as ConcatAdapter).adapters[1] as CommentsAdapter
        return (0 until comments.itemCount).map { (comments.getItem(it) as CommentItem).item.text.toString() }
    }

    @Test
    fun theCardListsCommentsAndASignedInCommentAppears() {
        server = LocalCommentsServer().start()
        server.useAsHttpProxy()
        postAs("cy", "/l/village", "Ice on the lake")
        postAs("ann", "/l/village", "Snow at last")
        postAs("cy", "/l/village", "Only on the hills", server.posted[1].hex)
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
        assertEquals(server.requests.toString(), listOf("Snow at last", "Only on the hills", "Ice on the lake"), texts(list))

        val editor = card.findViewById<EditText>(R.id.editor)
        val send = list.findViewById<View>(R.id.send)
        editor.setText("  ")
        assertFalse(send.isEnabled)
        send.performClick()
        assertNull(shadowOf(card).nextStartedActivityForResult)

        editor.setText("Here too")
        send.performClick()
        val signIn = shadowOf(card).nextStartedActivityForResult.intent
        assertEquals("app.signin.STAND_IN_SIGN_IN", signIn.action)
        assertEquals(3, server.posted.size)
        shadowOf(card).receiveResult(signIn, Activity.RESULT_OK, signIn)
        AppStart.runMainLooper(20000) { texts(list).size == 4 }
        assertEquals(listOf("Here too", "Snow at last", "Only on the hills", "Ice on the lake"), texts(list))
        assertEquals("Here too" to "/l/village", server.posted[3].markdown to server.posted[3].path)

        row(list, "Snow at last").findViewById<View>(R.id.comment_reply).performClick()
        val replyBox = card.findViewById<View>(R.id.reply_container)
        AppStart.runMainLooper(5000) { replyBox.findViewById<View>(R.id.container).isShown }
        assertRowAboveBox(list, "Snow at last", replyBox.findViewById(R.id.container))
        replyBox.findViewById<EditText>(R.id.input).setText("Thanks, Ann")
        replyBox.findViewById<View>(R.id.send).performClick()
        AppStart.runMainLooper(20000) { texts(list).size == 5 }
        assertEquals(listOf("Here too", "Snow at last", "Only on the hills", "Thanks, Ann", "Ice on the lake"), texts(list))
        assertEquals(server.posted[1].hex, server.posted[4].parentHex)

        // A reply to the comment posted in this visit is not listed until the list loads again.
        row(list, "Here too").findViewById<View>(R.id.comment_reply).performClick()
        val subtitle = replyBox.findViewById<TextView>(R.id.subtitle)
        AppStart.runMainLooper(5000) { subtitle.isShown && subtitle.text.toString() == "Reply to bob" }
        replyBox.findViewById<EditText>(R.id.input).setText("Me too")
        replyBox.findViewById<View>(R.id.send).performClick()
        AppStart.runMainLooper(20000) { server.posted.size == 6 }
        assertEquals(server.posted[3].hex, server.posted[5].parentHex)

        // A reply to Cy's reply shows under it.
        row(list, "Only on the hills").findViewById<View>(R.id.comment_reply).performClick()
        AppStart.runMainLooper(5000) { subtitle.isShown && subtitle.text.toString() != "Reply to bob" }
        assertEquals("Reply to cy", subtitle.text.toString())
        replyBox.findViewById<EditText>(R.id.input).setText("Town next, Cy")
        replyBox.findViewById<View>(R.id.send).performClick()
        AppStart.runMainLooper(20000) { server.posted.size == 7 && texts(list).size == 6 }
        assertEquals(listOf("Here too", "Snow at last", "Only on the hills", "Town next, Cy", "Thanks, Ann", "Ice on the lake"), texts(list))
        assertEquals(server.posted[2].hex, server.posted[6].parentHex)

        // Cy's row, below the replies posted (the reply to Cy's reply among them), acts on Cy's comment: its
        // reply and its menu's block (Cy's comments go, Bob's stay).
        row(list, "Ice on the lake").findViewById<View>(R.id.comment_reply).performClick()
        AppStart.runMainLooper(5000) { subtitle.isShown && subtitle.text.toString() != "Reply to bob" }
        assertEquals("Reply to cy", subtitle.text.toString())
        assertRowAboveBox(list, "Ice on the lake", replyBox.findViewById(R.id.container))
        replyBox.findViewById<EditText>(R.id.input).setText("Brr, Cy")
        replyBox.findViewById<View>(R.id.send).performClick()
        AppStart.runMainLooper(20000) { texts(list).size == 7 }
        assertEquals(listOf("Here too", "Snow at last", "Only on the hills", "Town next, Cy", "Thanks, Ann", "Ice on the lake", "Brr, Cy"), texts(list))
        assertEquals(server.posted[0].hex, server.posted[7].parentHex)

        row(list, "Ice on the lake").findViewById<View>(R.id.comment_menu).performClick()
        val menu = popupMenu()
        val block = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title.toString().startsWith("Block") }
        assertEquals("Block cy", (menu.adapter.getItem(block) as MenuItem).title.toString())
        menu.performItemClick(null, block, 0)
        AppStart.runMainLooper(5000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure to block cy?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Meanwhile Mara's comment gets Dov's reply, Kit's reply to Dov's and Kit's reply to Mara; the list loads again.
        postAs("mara", "/l/village", "Fog on the bay")
        postAs("dov", "/l/village", "Thick here too", server.posted[8].hex)
        postAs("kit", "/l/village", "Gone by noon", server.posted[9].hex)
        postAs("kit", "/l/village", "Lovely, Mara", server.posted[8].hex)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val thread = listOf("Fog on the bay", "Thick here too", "Gone by noon")
        AppStart.runMainLooper(20000) { texts(list) == thread + listOf("Lovely, Mara", "Here too", "Me too", "Snow at last", "Thanks, Ann") }
        assertEquals(thread + listOf("Lovely, Mara", "Here too", "Me too", "Snow at last", "Thanks, Ann"), texts(list))

        // A reply to Dov's reply, which has a reply of its own, shows under it; Kit's row below acts on Kit's comment.
        row(list, "Thick here too").findViewById<View>(R.id.comment_reply).performClick()
        AppStart.runMainLooper(5000) { subtitle.isShown && subtitle.text.toString() == "Reply to dov" }
        replyBox.findViewById<EditText>(R.id.input).setText("Not here, Dov")
        replyBox.findViewById<View>(R.id.send).performClick()
        AppStart.runMainLooper(20000) { server.posted.size == 13 && texts(list).size == 10 }
        assertEquals(thread + listOf("Not here, Dov", "Lovely, Mara"), texts(list).take(5))
        assertEquals(server.posted[9].hex, server.posted[12].parentHex)
        row(list, "Lovely, Mara").findViewById<View>(R.id.comment_reply).performClick()
        AppStart.runMainLooper(5000) { subtitle.isShown && subtitle.text.toString() != "Reply to dov" }
        assertEquals("Reply to kit", subtitle.text.toString())
        row(list, "Lovely, Mara").findViewById<View>(R.id.comment_menu).performClick()
        val kitMenu = popupMenu()
        val blockKit = (0 until kitMenu.adapter.count).first { (kitMenu.adapter.getItem(it) as MenuItem).title.toString().startsWith("Block") }
        assertEquals("Block kit", (kitMenu.adapter.getItem(blockKit) as MenuItem).title.toString())
        kitMenu.performItemClick(null, blockKit, 0)
        AppStart.runMainLooper(5000) { ShadowDialog.getLatestDialog() !== confirm && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Are you sure to block kit?", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /** Bob, signed in, deletes the first of his two replies to Ann's comment and taps Undo: it is back in its place. */
    @Test
    fun anUndoneReplyDeleteRestoresTheReplyInItsPlace() {
        server = LocalCommentsServer().start()
        server.useAsHttpProxy()
        postAs("ann", "/l/village", "Snow at last")
        postAs("bob", "/l/village", "Here too", server.posted[0].hex)
        val bob = postAs("bob", "/l/village", "And here", server.posted[0].hex)
        val card = openCardAs(bob)
        val list = card.findViewById<RecyclerView>(R.id.recycler_view)
        val thread = listOf("Snow at last", "Here too", "And here")
        AppStart.runMainLooper(20000) { texts(list).isNotEmpty() }
        assertEquals(thread, texts(list))

        row(list, "Here too").findViewById<View>(R.id.comment_menu).performClick()
        val menu = popupMenu()
        menu.performItemClick(null, (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title.toString() == "Delete" }, 0)
        AppStart.runMainLooper(5000) { texts(list).size == 2 }
        fun find(view: View): View? = view.takeIf { (it as? TextView)?.text?.toString() == "Undo" } ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        AppStart.runMainLooper(5000) { find(card.window.decorView) != null }
        find(card.window.decorView)!!.performClick()
        AppStart.runMainLooper(5000) { texts(list).size == 3 }
        assertEquals(thread, texts(list))
    }

    /** Bob replies to the second of three replies, below one with a reply of its own: the replied row and its reply keep their place. */
    @Test
    fun aReplyToAMiddleReplyKeepsItsPlace() {
        server = LocalCommentsServer().start()
        server.useAsHttpProxy()
        postAs("ann", "/l/village", "Snow at last")
        postAs("cy", "/l/village", "Ice too", server.posted[0].hex)
        postAs("dov", "/l/village", "Not in town", server.posted[1].hex)
        postAs("kit", "/l/village", "Hills only", server.posted[0].hex)
        postAs("mara", "/l/village", "Lake too", server.posted[0].hex)
        val bob = postAs("bob", "/l/town", "Hello")
        val card = openCardAs(bob)
        val list = card.findViewById<RecyclerView>(R.id.recycler_view)
        AppStart.runMainLooper(20000) { texts(list).size == 5 }
        assertEquals(listOf("Snow at last", "Ice too", "Not in town", "Hills only", "Lake too"), texts(list))

        row(list, "Hills only").findViewById<View>(R.id.comment_reply).performClick()
        val replyBox = card.findViewById<View>(R.id.reply_container)
        val subtitle = replyBox.findViewById<TextView>(R.id.subtitle)
        AppStart.runMainLooper(5000) { subtitle.isShown && subtitle.text.toString() == "Reply to kit" }
        replyBox.findViewById<EditText>(R.id.input).setText("Same here")
        replyBox.findViewById<View>(R.id.send).performClick()
        AppStart.runMainLooper(20000) { texts(list).size == 6 }
        assertEquals(listOf("Snow at last", "Ice too", "Not in town", "Hills only", "Same here", "Lake too"), texts(list))
    }

    /** The landscape's card, opened from the organizer by the commenter whose token is [token]. */
    private fun openCardAs(token: String): LandscapeCardActivity {
        AppStart.makeProviders()
        Host.loadModelAsync {
            AppOptions.setDomainOverride(server.domain)
            YoModel.settings.remove("commenter")
            YoModel.settings.putString("commenterToken", token)
        }
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        fun page() = organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        AppStart.runMainLooper(20000) { page()?.view != null }
        ViewModelProvider(page() as Fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
            .openCard(LandscapeViewItem("native", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC))
        return Robolectric.buildActivity(LandscapeCardActivity::class.java, shadowOf(organizer).nextStartedActivityForResult.intent).setup().get()
    }

    /** The row of the comment with [text], scrolled into the list (the list's header row comes first). */
    private fun row(list: RecyclerView, text: String): View {
        val position = texts(list).indexOf(text) + 1
        list.scrollToPosition(position)
        AppStart.runMainLooper(5000) { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Once the list has scrolled the row of the comment with [text] to the open reply [box], the whole row shows above it (window y). */
    private fun assertRowAboveBox(list: RecyclerView, text: String, box: View) {
        fun range(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1].let { it until it + v.height }
        fun row() = list.findViewHolderForAdapterPosition(texts(list).indexOf(text) + 1)!!.itemView
        AppStart.runMainLooper(2000) { !list.isAnimating && range(row()).last < range(box).first }
        assertTrue("$text: row y ${range(row())}, box y ${range(box)}", range(row()).last < range(box).first)
    }

    /** The list of the popup menu shown now, in a window of its own. */
    private fun popupMenu(): ListView {
        fun find(view: View): ListView? = view as? ListView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val global = WindowManagerGlobal.getInstance()
        fun lists() = global.viewRootNames.mapNotNull { find(global.getRootView(it)) }
        AppStart.runMainLooper(5000) { lists().any { it.adapter?.count ?: 0 > 0 && it.adapter.getItem(0) is MenuItem } }
        return lists().last { it.adapter?.count ?: 0 > 0 && it.adapter.getItem(0) is MenuItem }
    }
}
