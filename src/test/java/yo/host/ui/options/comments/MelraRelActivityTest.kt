/*
 * Builds the server's state through direct calls to answer, then loads the app against that
 * server's domain. It signs a second commenter in through CommentsRepository, and that commenter
 * blocks the first one. It then walks Settings, Advanced and the blocked accounts row to the list
 * screen and unblocks from there. The server holds the block list that both the screen and the
 * last check read, so the block is made only after sign-in, once the token exists.
 */
package yo.host.ui.options.comments

import android.widget.Button
import android.widget.TextView
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import app.host.Host
import comments.CommentsRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import yo.host.ui.options.AdvancedActivity
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.SettingsPages

/**
 * The commenter's blocked accounts as the app opens them (Settings, Advanced, "Blocked accounts"),
 * against the comments server stand-in: the screen lists the account the signed-in commenter
 * blocked, and its Unblock button takes it off the screen and off the server's list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class MelraRelActivityTest {
    private lateinit var server: LocalCommentsServer

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Reads a string from a JSON object; content gives the text without quotes, and a missing key
     * or a non-primitive value ends in a cast exception.
     */
    private fun field(json: Any?, key: String): String = ((json as JsonObject)[key] as JsonPrimitive).content

    @Test
    fun theBlockedAccountIsListedAndUnblocked() {
        server = LocalCommentsServer().start()
        server.useAsHttpProxy()
        val annToken = field(server.answer("GET", "/api/commenter/token/new", ""), "commenterToken")
        server.answer("GET", "/api/oauth/acmeweather/callback?commenterToken=$annToken&googleAccessToken=standin-google-token:ann", "")
        // The callback signs the token in before self is asked, and the hex that self returns is
        // what the block call names.
        val annHex = field((server.answer("POST", "/api/commenter/self", """{"commenterToken": "$annToken"}""") as JsonObject)["commenter"], "commenterHex")
        AppStart.makeProviders()
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        // Assigned here instead of through open(), which builds its own Settings without the
        // domain set in the load above; settingsRow and openFromSettings read this field.
        SettingsPages.settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        AppStart.runMainLooper(20000) { Host.isReady() && SettingsPages.settingsRow("advanced") != null }
        // Bob signs in on this device and has blocked Ann
        val signIn = CommentsRepository().signInWithToken("standin-google-token:bob")
        AppStart.runMainLooper(20000) { signIn.isFinished }
        val bobToken = CommentsRepository.commenterToken!!
        server.answer("POST", "/api/commenter/block", """{"commenterToken": "$bobToken", "commenterHex": "$annHex"}""")

        val advanced = SettingsPages.openFromSettings("advanced").get() as AdvancedActivity
        val row = (advanced.getCurrentFragment() as AdvancedActivity.AdvancedSettingsFragment).findPreference<Preference>("blocked_accounts")!!
        assertTrue(row.isVisible)
        row.performClick()
        val screen = Robolectric.buildActivity(MelraRelActivity::class.java, shadowOf(advanced).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        // Entries come from the server, so the list fills some time after setup.
        AppStart.runMainLooper(20000) { list.childCount > 0 }
        assertEquals("ann", list.getChildAt(0).findViewById<TextView>(R.id.text).text.toString())

        list.getChildAt(0).findViewById<Button>(R.id.button).performClick()
        AppStart.runMainLooper(20000) { list.adapter!!.itemCount == 0 }
        assertEquals(0, list.adapter!!.itemCount)
        val blocked = server.answer("POST", "/api/commenter/blocked", """{"commenterToken": "$bobToken"}""") as JsonObject
        // The empty array shows the unblock reached the server, not only the screen's adapter.
        assertEquals("[]", blocked["melraRel"].toString())
    }
}
