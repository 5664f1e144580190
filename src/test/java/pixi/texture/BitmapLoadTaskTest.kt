package pixi.texture

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import platform.AppContext
import rs.core.task.Task2
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import rs.lib.mp.pixi.BitmapTextureLoaders
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiRenderer
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil

/**
 * A texture's load finishes with its texture in the renderer's texture manager: whatever the
 * finish starts (the window's preload builds the HUD's sprites on it) may add sprites of it; the
 * load of a file that isn't there finishes too, with an error.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = android.app.Application::class,
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapLoadTaskTest {
    @Test
    fun aLoadedTextureIsRegisteredWhenItsTaskFinishes() {
        val renderer = renderer()
        val task = BitmapTextureLoaders.createTaskForPath(renderer, "landscape/sky/star.png")
        var registered: Boolean? = null
        task.onFinishCallback = Task2.FinishCallback {
            registered = task.isSuccess && renderer.textureManager.containsTexture(task.requireTexture())
        }
        task.start()
        AppStart.runMainLooper(10000) { registered != null }
        assertEquals(true, registered)
    }

    @Test
    fun aMissingBitmapsLoadFinishesWithAnError() {
        val renderer = renderer()
        val task = BitmapTextureLoaders.createTaskForPath(renderer, "landscape/sky/no_such_star.png")
        var success: Boolean? = null
        task.onFinishCallback = Task2.FinishCallback { success = task.isSuccess }
        task.start()
        AppStart.runMainLooper(10000) { success != null }
        assertEquals(false, success)
    }

    /** A renderer whose thread controller is the main looper's, with the texture manager the app gives it. */
    private fun renderer(): PixiRenderer {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        GlCapabilities.instance.detect()
        return object : PixiRenderer("test") {
            init {
                threadController = controller
            }

            override fun shouldDispatchDraw() = false
            override fun onInitialize() {}
            override fun createTextureManager() = MpTextureManager(this)
        }
    }
}
