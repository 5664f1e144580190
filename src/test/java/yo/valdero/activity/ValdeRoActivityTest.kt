package yo.valdero.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.landscape.editor.RotateFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import ui.EraserViewModel
import ui.MessageEvent
import valdero.ValdeRoType
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeManifest
import java.io.File

/**
 * The photo editor opened on a photo file, as the organizer opens it (EditLandscapeController2.openValdeRo):
 * the rotate page shows the photo, and its rotate buttons turn the new landscape's default view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ValdeRoActivityTest {
    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        platform.AppContext.init("test", RuntimeEnvironment.getApplication())
    }

    @Test
    fun photoFileOpensTheRotatePageAndRotatesTheDefaultView() {
        val app = RuntimeEnvironment.getApplication()
        val photoFile = File(app.cacheDir, "photo.jpg")
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        photoFile.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val intent = Intent(app, ValdeRoActivity::class.java)
        intent.data = Uri.fromFile(photoFile)
        intent.putExtra("extra_is_camera_photo", false)

        val activity = Robolectric.buildActivity(ValdeRoActivity::class.java, intent).setup().get()
        val page = activity.supportFragmentManager.findFragmentById(R.id.sky_eraser_fragment_container)
        assertTrue("page: $page", page is RotateFragment)
        // the photo is loaded off the main thread, then handed to the page on it
        var waited = 0
        while (activity.getPhotoData()?.photo == null && waited < 100) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            waited++
        }
        val data = assertNotNullAndGet(activity.getPhotoData())
        assertNotNull(data.photo)
        assertEquals("picture", data.info!!.manifest.type)

        page!!.requireView().findViewById<View>(R.id.rotate_right).performClick()
        assertEquals(90, activity.getPhotoData()!!.info!!.manifest.defaultView.rotation)
        page.requireView().findViewById<View>(R.id.rotate_left).performClick()
        page.requireView().findViewById<View>(R.id.rotate_left).performClick()
        assertEquals(270, activity.getPhotoData()!!.info!!.manifest.defaultView.rotation)
    }

    /** The rotate page's Next saves the photo landscape and ends the editor with it as the result. */
    @Test
    fun nextSavesThePhotoLandscapeAndReturnsIt() {
        app.system.SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
        yo.lib.mp.model.storage.YoStorage.landscapeStorageAccess = yo.lib.mp.model.landscape.saf.LandscapeStorage()
        val app = RuntimeEnvironment.getApplication()
        val photoFile = File(app.cacheDir, "photo2.jpg")
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        photoFile.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val intent = Intent(app, ValdeRoActivity::class.java)
        intent.data = Uri.fromFile(photoFile)
        val controller = Robolectric.buildActivity(ValdeRoActivity::class.java, intent).setup()
        val activity = controller.get()
        val page = activity.supportFragmentManager.findFragmentById(R.id.sky_eraser_fragment_container)!!
        var waited = 0
        while (activity.getPhotoData()?.photo == null && waited < 100) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            waited++
        }
        page.requireView().findViewById<View>(R.id.rotate_right).performClick()
        page.requireView().findViewById<View>(R.id.button).performClick()
        waited = 0
        while (!activity.isFinishing && waited < 200) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            waited++
        }
        assertTrue("editor finished", activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        println("ValdeRoActivityTest result: code=${shadowOf(activity).resultCode} data=${result?.dataString} extras=${result?.extras}")
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /**
     * A photo that cannot be opened (its file is gone) is read off the main thread, so the editor
     * opens its page and stays up without the photo instead of crashing.
     */
    @Test
    fun aPhotoThatCannotBeOpenedDoesNotCrashTheEditor() {
        val activity = startOnMissingPhoto("missing.jpg").get()
        // the loader's failure comes back on the main thread
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNull(activity.getPhotoData())
        assertFalse(activity.isDestroyed)
        val page = activity.supportFragmentManager.findFragmentById(R.id.sky_eraser_fragment_container)
        assertTrue("page: $page", page is RotateFragment)
    }

    /** The editor started on a photo file that isn't there. */
    private fun startOnMissingPhoto(name: String): ActivityController<ValdeRoActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, ValdeRoActivity::class.java)
        intent.data = Uri.fromFile(File(app.cacheDir, name))
        return Robolectric.buildActivity(ValdeRoActivity::class.java, intent).setup()
    }

    /**
     * A page destroyed while the editor's view model lives on leaves none of its handlers there,
     * so a save that ends later, saved or failed, calls into no destroyed page.
     */
    @Test
    fun aDestroyedPageLeavesNoHandlersOnTheViewModel() {
        val activity = startOnMissingPhoto("missing2.jpg").get()
        val viewModel = ViewModelProvider(activity).get(EraserViewModel::class.java)
        val page = activity.supportFragmentManager.findFragmentById(R.id.sky_eraser_fragment_container)!!
        activity.supportFragmentManager.beginTransaction().remove(page).commitNow()
        viewModel.onSaved?.invoke(true)
        viewModel.onError?.invoke(MessageEvent("Error", true))
        assertFalse(activity.isDestroyed)
    }

    /** An editor recreated (a rotation) keeps showing its page. */
    @Test
    fun aRecreatedEditorKeepsItsPage() {
        val controller = startOnMissingPhoto("missing4.jpg")
        controller.recreate()
        val page = controller.get().supportFragmentManager.findFragmentById(R.id.sky_eraser_fragment_container)
        assertTrue("page: $page", page is RotateFragment)
    }

    /**
     * An editor recreated (a rotation) while its view model lives on leaves the destroyed editor off
     * the view model: a later status reaches only the new one.
     */
    @Test
    fun aRecreatedEditorLeavesTheOldOneOffTheViewModel() {
        val controller = startOnMissingPhoto("missing3.jpg")
        val old = controller.get()
        controller.recreate()
        val viewModel = ViewModelProvider(controller.get()).get(EraserViewModel::class.java)
        viewModel.statusEvent.value = ValdeRoType.SKY_EDITOR
        assertFalse("the destroyed editor was ended again", old.isFinishing)
    }

    /** A manifest's additional views (its "views" array) are kept when it is written and read back. */
    @Test
    fun aManifestKeepsItsAdditionalViewsWhenWrittenAndReadBack() {
        val manifest = LandscapeManifest()
        manifest.deserialize("""{"type": "picture", "width": 40, "views": [{"id": "night", "width": 20}]}""")
        val copy = LandscapeManifest()
        copy.deserialize(manifest.serializeToString())
        assertEquals(listOf(null, "night"), copy.views.map { it.id })
        assertEquals(20, copy.views[1].width)
    }

    private fun <T> assertNotNullAndGet(value: T?): T {
        assertNotNull(value)
        return value!!
    }
}
