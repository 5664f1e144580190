package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import landscape2.OpenLandscapeTask
import org.robolectric.annotation.GraphicsMode
import yo.lib.mp.window.edit.openLandscapeTask
import yo.lib.mp.window.edit.PanPage
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import org.robolectric.shadows.ShadowDialog
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeManifest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.URI

/**
 * The organizer from the overflow menu's "Landscape": its add menu's "Open a photo" starts the photo
 * pick, and the picked file goes through the photo landscape wizard to a landscape saved in its own
 * folder (manifest and photo), which the wizard opens in the window and, once its last step is
 * finished, gives to the location (the window shows it); the organizer, opened again, lists it among the user's landscapes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeOrganizerControllerTest {
    @Test
    fun aPickedPhotoGoesThroughTheWizardToALandscapeTheWindowOpens() {
        val app = OrganizerFromMenu().start()
        val activity = app.activity
        app.open()
        app.organizer()!!.requireView().findViewById<View>(R.id.add_button).performClick()
        AppStart.runMainLooper(5000) { ShadowDialog.getLatestDialog() != null }
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        menu.performItemClick(menu.adapter.getView(1, null, menu), 1, 1L)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)

        val photoFile = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        photoFile.outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile)))
        val wizard = app.main.win.editLandscapeController
        // the sky step finds no mask (no inference server), the wizard goes on to its last step
        AppStart.runMainLooper(30000) { wizard.page is PanPage }
        app.tap(find(app.main.win.glView.screen.bottomContainer, "action-button")!!)
        AppStart.runMainLooper(30000) { !wizard.isOpen }
        val id = wizard.landscapeId!!
        val folder = File(URI(id))
        assertTrue("photo saved", File(folder, "photo.jpg").length() > 0)
        val manifest = LandscapeManifest()
        manifest.readJson(Json.parseToJsonElement(File(folder, "landscape.ywlj").readText()).jsonObject)
        assertEquals("picture", manifest.type)
        assertEquals("the window opens it", id, (app.main.win.openLandscapeTask as? OpenLandscapeTask)?.landscapeId)
        fun locationsLandscape() = YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedLocationId)
        AppStart.runMainLooper(20000) { locationsLandscape() == id && app.shownId() == id }
        assertEquals("the location uses it", id, locationsLandscape())
        assertEquals("the window shows it", id, app.shownId())

        app.open()
        fun mine() = app.model().categories.value?.firstOrNull { it.categoryId == "author" }?.items.orEmpty()
        AppStart.runMainLooper(20000) { mine().any { it.landscapeId == id } }
        assertTrue("the organizer lists it: ${mine().map { it.landscapeId }}", mine().any { it.landscapeId == id })
    }

    private fun find(d: DisplayObject, name: String): DisplayObject? {
        if (d.name == name) return d
        if (d is DisplayObjectContainer) for (c in d.children.toList()) find(c, name)?.let { return it }
        return null
    }
}
