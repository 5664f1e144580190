package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.organizer.LandscapeOrganizerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.landscape.LandscapeManifest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.URI

/**
 * The organizer over the main screen, as the app opens it: its add menu's "Open a photo" starts the
 * photo pick, and the picked file goes through the photo landscape wizard to a landscape saved in
 * its own folder (manifest and photo), which the organizer then lists among the user's landscapes.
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
    fun aPickedPhotoBecomesALandscapeTheOrganizerLists() {
        var activity: MainActivity? = null
        AppStart.start(30000) { activity = it; (it.getCurrentFragment() as? MainFragment)?.isAppReady == true }
        val main = activity!!.getCurrentFragment() as MainFragment
        main.landscapeOrganizerController.openLandscapeOrganizer2(null, null)
        fun organizer() = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        AppStart.runMainLooper(20000) { organizer()?.view != null }

        organizer()!!.requireView().findViewById<View>(R.id.add_button).performClick()
        AppStart.runMainLooper(5000) { ShadowDialog.getLatestDialog() != null }
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        menu.performItemClick(menu.adapter.getView(1, null, menu), 1, 1L)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)

        val photoFile = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg")
        photoFile.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile)))
        val wizard = main.win.editLandscapeController
        AppStart.runMainLooper(30000) { wizard.landscapeId != null && wizard.page == null }
        val id = wizard.landscapeId!!
        val folder = File(URI(id))
        assertTrue("photo saved", File(folder, "photo.jpg").length() > 0)
        val manifest = LandscapeManifest()
        manifest.readJson(Json.parseToJsonElement(File(folder, "landscape.ywlj").readText()).jsonObject)
        assertEquals("picture", manifest.type)

        main.landscapeOrganizerController.openLandscapeOrganizer2(null, null)
        AppStart.runMainLooper(20000) { organizer()?.view != null }
        val model = ViewModelProvider(organizer()!!, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
        fun mine() = model.categories.value?.firstOrNull { it.categoryId == "author" }?.items.orEmpty()
        AppStart.runMainLooper(20000) { mine().any { it.landscapeId == id } }
        assertTrue("the organizer lists it: ${mine().map { it.landscapeId }}", mine().any { it.landscapeId == id })
    }
}
