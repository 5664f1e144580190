package yo.wallpaper

import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.settings2.WallpaperOptions
import landscape2.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The live wallpaper as Android runs it: the engine is created, gets its surface and becomes
 * visible; its preload loads the landscape of the home location into the view and frames are drawn.
 * While hidden it is silent; it follows what its settings screen stores.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperLandscapeTest {
    @Test
    fun theEngineShowsTheHomeLocationsLandscape() {
        AppStart.makeProviders()
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        attach(engine)
        val holder = engine.surfaceHolder
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800)
        engine.onVisibilityChanged(true)

        AppStart.runMainLooper(20000) { shownLandscape(engine) != null }
        val landscape = shownLandscape(engine)!!
        val homeLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
        assertEquals(homeLandscapeId, landscape.info!!.id)
        assertTrue("landscape active in the view", landscape.isActive)
        val drawn = ShadowGles20.drawCount
        AppStart.runMainLooper(15000) { ShadowGles20.drawCount > drawn }
        assertTrue("frames drawn", ShadowGles20.drawCount > drawn)

        // Hidden, the wallpaper is silent; shown again, it plays at the volume of its settings.
        WallpaperOptions.sound.volume = 0.5f
        engine.onVisibilityChanged(false)
        assertEquals(0f, engine.getSoundManager().volume)
        engine.onVisibilityChanged(true)
        assertEquals(0.5f, engine.getSoundManager().volume)

        // With parallax on, its tilt sensor follows the animation switch of its settings.
        changeSettings("parallax_effect", "enable_animations")
        assertTrue("animation off: no tilt", sensors.listeners.isEmpty())
        changeSettings("enable_animations")
        assertEquals("animation on: tilt", 1, sensors.listeners.size)
        engine.onDestroy()
    }

    /** The user opens the wallpaper settings, flips the switches and leaves (which stores them). */
    private fun changeSettings(vararg keys: String) {
        val settings = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val fragment = settings.get().getCurrentFragment() as WallpaperSettingsActivity.SettingsFragment
        AppStart.runMainLooper(5000) { fragment.findPreference<Preference>("landscape")?.summary != null }
        for (key in keys) fragment.findPreference<SwitchPreferenceCompat>(key)!!.performClick()
        settings.pause()
    }

    /**
     * What the service's binding (IWallpaperEngineWrapper, made by the system's attach) gives the
     * engine before its onCreate: the home screen's wallpaper, not a preview.
     */
    private fun attach(engine: Wallpaper.WallpaperEngine) {
        val wrapperClass = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val wrapper = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, wrapperClass)
        wrapperClass.getDeclaredField("mIsPreview").apply { isAccessible = true }.setBoolean(wrapper, false)
        android.service.wallpaper.WallpaperService.Engine::class.java.getDeclaredField("mIWallpaperEngine")
            .apply { isAccessible = true }.set(engine, wrapper)
    }

    /** The view's landscape, read on the GL thread, where the view sets it up (once there is one). */
    private fun shownLandscape(engine: Wallpaper.WallpaperEngine): Landscape? {
        val thread = runCatching { engine.glThreadController }.getOrNull() ?: return null
        return onGlThread(thread) { landscapeOf(engine) }
    }

    private fun landscapeOf(engine: Wallpaper.WallpaperEngine): Landscape? {
        val landscape = runCatching { engine.view.viewController.landscape }.getOrNull() ?: return null
        return if (landscape.isInitialized) landscape else null
    }
}
