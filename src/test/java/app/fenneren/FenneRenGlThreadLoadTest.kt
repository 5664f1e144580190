package app.fenneren

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import app.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.task.Task2
import rs.core.thread.GlThreadController
import yo.activity.AppStart
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.io.File

/**
 * A photo landscape saved in its folder (as the photo wizard saves it), opened on a GL thread of
 * its own as the window's nest opens it: its main task (the manifest load) switches to the main
 * thread and the landscape gets its info (the test stops there: the landscape has no window context
 * to make its views in); a switch to the GL thread itself would be refused (cancelled) and the open
 * would end without it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class FenneRenGlThreadLoadTest {
    @Test
    fun aPhotoLandscapeOpenedOnTheGlThreadLoadsItsManifest() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.makeProviders()
        AppStart.runMainLooper(20000) { Host.isReady() }
        val dir = File(app.filesDir, "landscapes/p1")
        dir.mkdirs()
        File(dir, "landscape.ywlj").writeText("""{"type": "picture", "name": "Garden"}""")
        File(dir, "photo.jpg").outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        val glThread = HandlerThread("GLThread").apply { start() }
        val surface = GLSurfaceView(app)
        var landscape: FenneRen? = null
        var task: Task2? = null
        val url = "file://" + dir.path
        Handler(glThread.looper).post {
            GlThreadController(surface)
            landscape = FenneRen(url).also { task = it.createPreloadTask().apply { start() } }
        }
        AppStart.runMainLooper(20000) { landscape?.infoLoaded == true || task?.isCancelled == true }
        glThread.quit()
        assertTrue("loaded, not cancelled", landscape!!.infoLoaded)
        assertEquals("Garden", LandscapeInfoCollection.get(url).manifest.name)
    }
}
