package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import landscape2.OpenLandscapeTask
import org.robolectric.annotation.GraphicsMode
import yo.lib.mp.window.edit.openLandscapeTask
import yo.lib.mp.window.edit.GlPage
import yo.lib.mp.window.edit.HorizonPage
import yo.lib.mp.window.edit.PanPage
import yo.lib.mp.window.edit.SkyEdgePage
import app.button.RsButton
import app.net.ProgressListener
import app.net.ProgressRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okio.Buffer
import com.squareup.picasso.Picasso
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import org.robolectric.shadows.ShadowDialog
import server.LocalSkyMaskServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import graphics.math.Vec2
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeManifest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.URI
import kotlin.math.sin

/**
 * The organizer from the overflow menu's "Landscape": its add menu's "Open a photo" starts the photo
 * pick, and the picked file goes through the photo landscape wizard to a landscape saved in its own
 * folder (manifest, photo and the sky mask the sky step gets from the sky mask server, the stand-in),
 * which the wizard opens in the window and, once its last step is finished, gives to the location
 * (the window shows it); the organizer, opened again, lists it among the user's landscapes, and a
 * landscape chosen there, another one or it again, shows in the window. On the sky edge page
 * "Horizon Level" opens the horizon page, whose Done comes back, and it and Next (on the pan page
 * Finish) lie whole inside the editor's bar on the screen; a second photo landscape in the session
 * takes one page per Next. Back on the sky edge page drops the landscape just made from the photo:
 * its folder goes, the organizer lists it no more, the window shows the location's landscape.
 * The photo's upload body tells its listener of the start before the bytes and of the finish after.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeOrganizerControllerTest {
    private lateinit var server: LocalSkyMaskServer

    /** The next test's application sets the image loader's singleton again (Host.init). */
    @After
    fun tearDown() {
        if (::server.isInitialized) server.close()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun aPickedPhotoGoesThroughTheWizardToALandscapeTheWindowOpens() {
        val app = startOnTheSkyMaskServer()
        val activity = app.activity
        val photoFile = pickAPhoto(app)
        val wizard = app.main.win.editLandscapeController
        // the sky step gets the photo's sky mask and ends by itself; with a mask the sky edge page follows
        AppStart.runMainLooper(60000) { wizard.page is SkyEdgePage }
        assertTrue("the sky step ends by itself with a mask: ${wizard.page}", wizard.page is SkyEdgePage)
        // "Horizon Level" and Next lie whole inside the editor's bar, the bar on the screen
        awaitRunning(app)
        assertInsideTheBar(app, find(app.main.win.glView.screen.bottomContainer, "Horizon Level")!!, nextButton(app))
        // "Horizon Level" stands apart from Next: its tap opens the horizon page, whose Done comes back
        tapWhenRunning(app) { find(it, "Horizon Level") }
        AppStart.runMainLooper(30000) { wizard.page is HorizonPage }
        assertTrue("Horizon Level opens the horizon page: ${wizard.page}", wizard.page is HorizonPage)
        tapNext(app)
        AppStart.runMainLooper(30000) { wizard.page is SkyEdgePage }
        assertTrue("its Done comes back to the sky edge: ${wizard.page}", wizard.page is SkyEdgePage)
        tapNext(app)
        AppStart.runMainLooper(30000) { wizard.page is PanPage }
        awaitRunning(app)
        assertInsideTheBar(app, nextButton(app))
        tapNext(app)
        AppStart.runMainLooper(30000) { !wizard.isOpen }
        val id = wizard.landscapeId!!
        val folder = File(URI(id))
        assertTrue("photo saved", File(folder, "photo.jpg").length() > 0)
        val manifest = LandscapeManifest()
        manifest.readJson(Json.parseToJsonElement(File(folder, "landscape.ywlj").readText()).jsonObject)
        assertEquals("picture", manifest.type)
        // the saved mask is the photo's: transparent (sky) above its horizon, opaque below
        val mask = BitmapFactory.decodeFile(File(folder, "mask.png").path)
        assertTrue("mask saved", mask != null)
        for (x in 0 until w step 16) {
            val mx = x * mask.width / w
            assertEquals("sky at x=$x", 0, Color.alpha(mask.getPixel(mx, (horizon(x) - 12) * mask.height / h)))
            assertEquals("ground at x=$x", 255, Color.alpha(mask.getPixel(mx, (horizon(x) + 12) * mask.height / h)))
        }
        assertTrue("the sky step ends its server task: ${server.requests}", server.requests.any { it.startsWith("POST ") && "/q_sky_mask/" in it && "/done" in it })
        assertEquals("the window opens it", id, (app.main.win.openLandscapeTask as? OpenLandscapeTask)?.landscapeId)
        fun locationsLandscape() = YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedLocationId)
        AppStart.runMainLooper(20000) { locationsLandscape() == id && app.shownId() == id }
        assertEquals("the location uses it", id, locationsLandscape())
        assertEquals("the window shows it", id, app.shownId())

        app.open()
        fun mine() = app.model().categories.value?.firstOrNull { it.categoryId == "author" }?.items.orEmpty()
        AppStart.runMainLooper(20000) { mine().any { it.landscapeId == id } }
        assertTrue("the organizer lists it: ${mine().map { it.landscapeId }}", mine().any { it.landscapeId == id })
        // a choice in the organizer shows in the window: a native landscape, then the photo landscape again
        for (chosen in listOf("com.yowindow.seaside", id)) {
            AppStart.runMainLooper(20000) { app.model().categories.value.orEmpty().any { !it.isStub && it.findItem(chosen) != null } }
            app.choose(chosen)
            AppStart.runMainLooper(20000) { app.shownId() == chosen }
            assertEquals("the window shows the choice", chosen, app.shownId())
            app.open()
        }

        // back from the weather settings that the wizard's end opened, a second photo landscape: one page per Next
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WeatherSettingsActivity::class.java.name, settings.intent.component?.className)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // the organizer's "+", "Open a photo", the photo: the wizard up to the sky edge
        fun openThePhotoAgain() {
            app.organizer()!!.requireView().findViewById<View>(R.id.add_button).performClick()
            AppStart.runMainLooper(5000) { ShadowDialog.getLatestDialog()?.isShowing == true }
            val again = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            again.performItemClick(again.adapter.getView(1, null, again), 1, 1L)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile)))
            AppStart.runMainLooper(60000) { wizard.page is SkyEdgePage }
        }
        openThePhotoAgain()
        // Back on the sky edge drops the landscape just made: the picker opens again (cancelled), its folder goes
        val droppedId = wizard.landscapeId!!
        val dropped = File(URI(droppedId))
        activity.onBackPressed()
        val repick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, repick.intent.action)
        shadowOf(activity).receiveResult(repick.intent, Activity.RESULT_CANCELED, null)
        AppStart.runMainLooper(20000) { !dropped.exists() && !wizard.isOpen && app.shownId() == id }
        assertTrue("the dropped landscape's folder is gone: ${dropped.list()?.toList()}", !dropped.exists())
        assertEquals("the window shows the location's landscape", locationsLandscape(), app.shownId())
        app.open()
        AppStart.runMainLooper(20000) { mine().any { it.landscapeId == id } && mine().none { it.landscapeId == droppedId } }
        assertTrue("the organizer lists the first, not the dropped: ${mine().map { it.landscapeId }}", mine().any { it.landscapeId == id } && mine().none { it.landscapeId == droppedId })
        openThePhotoAgain()
        tapNext(app)
        AppStart.runMainLooper(30000) { wizard.page is PanPage }
        AppStart.runMainLooper(3000) { false }
        assertTrue("one Next goes to the pan page only: ${wizard.page}", wizard.isOpen && wizard.page is PanPage)
        tapNext(app)
        AppStart.runMainLooper(30000) { !wizard.isOpen }
        assertTrue("a second landscape is saved", wizard.landscapeId != id && File(File(URI(wizard.landscapeId!!)), "mask.png").exists())
    }

    @Test
    fun backFromThePanPageGoesBackStepByStep() {
        val app = startOnTheSkyMaskServer()
        val activity = app.activity
        pickAPhoto(app)
        val wizard = app.main.win.editLandscapeController
        AppStart.runMainLooper(60000) { wizard.page is SkyEdgePage }
        tapNext(app)
        AppStart.runMainLooper(30000) { wizard.page is PanPage }
        awaitRunning(app)
        // back from the pan page: the sky edge page; back again: past it, to picking a photo
        activity.onBackPressed()
        AppStart.runMainLooper(30000) { wizard.page is SkyEdgePage }
        assertTrue("the first back goes to the sky edge page: ${wizard.page}", wizard.page is SkyEdgePage)
        awaitRunning(app)
        activity.onBackPressed()
        AppStart.runMainLooper(20000) { wizard.page !is SkyEdgePage }
        assertTrue("the second back leaves the sky edge page: ${wizard.page}", wizard.page !is SkyEdgePage)
        val repick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, repick.intent.action)
        shadowOf(activity).receiveResult(repick.intent, Activity.RESULT_CANCELED, null)
        AppStart.runMainLooper(20000) { !wizard.isOpen }
        assertTrue("the wizard closes", !wizard.isOpen)
    }

    @Test
    fun thePhotoUploadsBodyTellsItsListenerStartBeforeTheBytesAndFinishAfter() {
        val heard = ArrayList<String>()
        val listener = object : ProgressListener {
            override fun onProgress(current: Long, total: Long) { heard.add("$current/$total") }
            override fun onStart() { heard.add("start") }
            override fun onFinish() { heard.add("finish") }
        }
        ProgressRequestBody(ByteArray(3000), listener, "image/jpeg".toMediaType()).writeTo(Buffer())
        assertEquals(listOf("start", "0/3000", "2048/3000", "finish"), heard)
    }

    /** The picked photo's size, w by h, and its horizon at x. */
    private val w = 480
    private val h = 320
    private fun horizon(x: Int) = 150 + (50 * sin(x / 70.0)).toInt()

    /** The app on the sky mask server's stand-in, its landscape organizer opened from the menu. */
    private fun startOnTheSkyMaskServer(): OrganizerFromMenu {
        server = LocalSkyMaskServer().start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        val app = OrganizerFromMenu().start { AppOptions.setDomainOverride(server.domain) }
        app.open()
        return app
    }

    /** The organizer's add button, its photo item, and a photo picked in the chooser; gives the photo's file. */
    private fun pickAPhoto(app: OrganizerFromMenu): File {
        val activity = app.activity
        app.organizer()!!.requireView().findViewById<View>(R.id.add_button).performClick()
        AppStart.runMainLooper(5000) { ShadowDialog.getLatestDialog() != null }
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        menu.performItemClick(menu.adapter.getView(1, null, menu), 1, 1L)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)

        val photoFile = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        // a grey-white sky over green hills, the horizon rising and falling across the photo
        val pixels = IntArray(w * h) { if (it / w < horizon(it % w)) Color.rgb(214, 216, 222) else Color.rgb(64, 142, 58) }
        photoFile.outputStream().use { Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile)))
        return photoFile
    }

    /** A tap on the wizard's Next button (the bar row's own), once the page has started on the GL thread and laid out. */
    private fun tapNext(app: OrganizerFromMenu) = tapWhenRunning(app) { nextButton(app) }

    private fun nextButton(app: OrganizerFromMenu) =
        app.main.win.editLandscapeController.hContainer.children.first { it.name == "action-button" }

    private fun tapWhenRunning(app: OrganizerFromMenu, target: (DisplayObject) -> DisplayObject?) {
        awaitRunning(app)
        app.tap(target(app.main.win.glView.screen.bottomContainer)!!)
    }

    /** Until the page has started on the GL thread and laid out. */
    private fun awaitRunning(app: OrganizerFromMenu) {
        AppStart.runMainLooper(30000) { (app.main.win.editLandscapeController.page as? GlPage)?.isGlRunning == true }
        AppStart.runMainLooper(1000) { false }
    }

    /** The buttons lie whole inside the editor's bar, and the bar on the screen (stage pixels). */
    private fun assertInsideTheBar(app: OrganizerFromMenu, vararg buttons: DisplayObject) {
        val screen = app.main.win.glView.screen
        fun bounds(d: DisplayObject) = onGlThread(app.main.win.glThreadController) {
            val a = d.localToGlobal(Vec2(0f, 0f))
            val b = d.localToGlobal(Vec2(d.width, d.height))
            RectF(a.values[0], a.values[1], b.values[0], b.values[1])
        }
        val bar = bounds(screen.bottomContainer)
        assertTrue("the bar $bar on the screen", RectF(0f, 0f, screen.stage!!.width, screen.stage!!.height).contains(bar))
        for (button in buttons) assertTrue("${bounds(button)} inside the bar $bar", bar.contains(bounds(button)))
    }

    /** The button of that label. */
    private fun find(d: DisplayObject, label: String): DisplayObject? {
        if ((d as? RsButton)?.label?.text == label) return d
        if (d is DisplayObjectContainer) for (c in d.children.toList()) find(c, label)?.let { return it }
        return null
    }
}
