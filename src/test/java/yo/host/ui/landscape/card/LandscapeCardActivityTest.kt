package yo.host.ui.landscape.card

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.host.Host
import app.organizer.LandscapeOrganizerViewModel
import app.res.ViewIds
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.core.options.AppOptions
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.File

/**
 * The landscape card as the organizer opens it for one of its listed landscapes: the card loads
 * (its comments asked once, not again on each row change) and its open button hands the landscape
 * back to the organizer, which makes it the location's landscape; Share on its bar starts the chooser with the cover,
 * and the chooser's answer without an intent leaves the card as it is;
 * a showcase landscape's like switch votes through the stand-in, and a native landscape's card has none.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LandscapeCardActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The next test's application sets the image loader's singleton again (Host.init), and its file provider reads its own folders again. */
    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The organizer, open on its page, and the page's view model. */
    private fun openOrganizer(): Pair<LandscapeOrganizerActivity, LandscapeOrganizerViewModel> {
        AppStart.makeProviders()
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        fun page() = organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        AppStart.runMainLooper(20000) { page()?.view != null }
        return organizer to ViewModelProvider(page() as Fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
    }

    @Test
    fun theCardsOpenButtonMakesTheLandscapeTheLocations() {
        val (organizer, model) = openOrganizer()
        val home = YoModel.locationManager.resolveId("#home")!!
        val current = YoModel.landscapeManager.findLandscapeIdForLocationId(home)
        val item = model.categories.value!!.flatMap { it.items }.first { !it.isPremium && it.landscapeId != current }
        model.openCard(item)
        val cardIntent = shadowOf(organizer).nextStartedActivityForResult.intent
        assertEquals(LandscapeCardActivity::class.java.name, cardIntent.component!!.className)

        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, cardIntent).setup().get()
        fun button() = card.findViewById<View?>(ViewIds.action_button)
        AppStart.runMainLooper(20000) { button()?.visibility == View.VISIBLE }
        button()!!.performClick()
        assertTrue(card.isFinishing)

        shadowOf(organizer).receiveResult(cardIntent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        assertTrue("organizer done", organizer.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).resultCode)
        assertEquals(item.landscapeId, shadowOf(organizer).resultIntent.getStringExtra("selectedLandscapeId"))
        assertNotEquals(current, item.landscapeId)
        assertEquals(item.landscapeId, YoModel.landscapeManager.findLandscapeIdForLocationId(home))
    }

    /** Share on a native landscape's card bar: the cover comes (the stand-in serves the placeholder the app ships), then the chooser. */
    @Test
    fun shareOnTheBarStartsTheChooserWithTheCover() {
        val covers = File(folder.root, "landscape/cover").apply { mkdirs() }
        RuntimeEnvironment.getApplication().assets.open("landscape/cover/seaside.jpg").use { File(covers, "seaside.jpg").writeBytes(it.readBytes()) }
        LocalServer(folder.root).start().use { server ->
            server.useAsHttpProxy()
            ServerConfig.secureAllowed = false
            val (organizer, model) = openOrganizer()
            AppOptions.setDomainOverride(server.domain)
            model.openCard(model.categories.value!!.flatMap { it.items }.first { it.landscapeId == NativeLandscapeIds.ID_LANDSCAPE_SEASIDE })
            val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, shadowOf(organizer).nextStartedActivityForResult.intent).setup().get()
            val bar = card.findViewById<Toolbar>(ViewIds.toolbar)
            AppStart.runMainLooper(20000) { card.findViewById<ImageView?>(ViewIds.landscapeCover)?.drawable != null && bar.menu.findItem(16) != null }
            assertTrue("Share on the bar", bar.menu.performIdentifierAction(16, 0))
            AppStart.runMainLooper(20000) { shadowOf(card).peekNextStartedActivityForResult() != null }
            val chooser = shadowOf(card).nextStartedActivityForResult?.intent
            assertEquals("the chooser", Intent.ACTION_CHOOSER, chooser?.action)
            val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertNotNull("the cover as its stream", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            // the chooser answers OK without a result intent: the card takes it and stays
            shadowOf(card).receiveResult(chooser, Activity.RESULT_OK, null)
            assertFalse(card.isFinishing)
        }
    }

    /** A showcase landscape's card: a tap on the like switch checks it and shows the vote's count; Seaside's card (native, not rated) has no like switch. */
    @Test
    fun theLikeSwitchVotesOnAShowcaseCardAndANativeCardHasNone() {
        val api = File(folder.root, "api").apply { mkdirs() }
        File(api, "showcase.json").writeText("""{"versionTimestamp": "2026-12-01T00:00:00Z", "totalGroupCount": 1, "groups": [{"id": 22, "name": "Harbours", "landscapes": [{"id": 4201}]}]}""")
        File(api, "landscape_info.json").writeText("""{"downloads": 48213, "likesCount": 1377}""")
        File(api, "like.json").writeText("""{"likesCount": 1378}""")
        LocalServer(folder.root).start().use { server ->
            server.useAsHttpProxy()
            ServerConfig.secureAllowed = false
            Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
            val (organizer, model) = openOrganizer()
            fun card(id: String): LandscapeCardActivity {
                AppStart.runMainLooper(20000) { model.categories.value.orEmpty().any { c -> c.items.any { it.landscapeId == id } } }
                model.openCard(model.categories.value!!.flatMap { it.items }.first { it.landscapeId == id })
                val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, shadowOf(organizer).nextStartedActivityForResult.intent).setup().get()
                AppStart.runMainLooper(20000) { card.findViewById<TextView?>(ViewIds.likesCount)?.text.toString() == "1,377" }
                return card
            }
            val card = card(LandscapeServer.resolveFenneRenId("4201"))
            val like = card.findViewById<CompoundButton>(ViewIds.likeButton)
            assertTrue("the like switch shows", like.isShown)
            like.performClick()
            AppStart.runMainLooper(20000) { card.findViewById<TextView>(ViewIds.likesCount).text.toString() == "1,378" }
            assertTrue(server.requests.toString(), like.isChecked)
            assertEquals("1,378", card.findViewById<TextView>(ViewIds.likesCount).text.toString())
            assertFalse("Seaside's card has no like switch", card(NativeLandscapeIds.ID_LANDSCAPE_SEASIDE).findViewById<View>(ViewIds.likeButton).isShown)
        }
    }
}
