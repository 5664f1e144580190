package app.weather.precip

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import app.debug.MainFragment
import app.host.Host
import landscape2.Landscape
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import java.io.File
import java.time.Instant

/**
 * Robolectric's SoundPool records what it plays but loads only paths and resources: a sound
 * opened from the assets (a file descriptor) is loaded here under the name "fd@<offset in the
 * package>", and its load completes on the next main-looper turn as a device reports it.
 */
@Implements(SoundPool::class)
class ShadowAssetSoundPool : ShadowSoundPool() {
    init {
        pools.add(this)
    }

    @Implementation
    protected fun load(afd: AssetFileDescriptor, priority: Int): Int {
        val name = "fd@" + afd.startOffset
        val id = load(name, priority)
        Handler(Looper.getMainLooper()).post { notifyPathLoaded(name, true) }
        return id
    }

    companion object {
        val pools = ArrayList<ShadowAssetSoundPool>()
    }
}

/**
 * From the start, rain on the main screen's landscape (the server stand-in's current weather for the
 * location) plays the rain loop from the app's assets (sound/core/rain_universal.ogg) through
 * SoundPool: looped, at the volume of its intensity (regular rain 0.6, centred: 0.3 a side); the
 * rain does not make the day a winter one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class, ShadowAssetSoundPool::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RainSoundTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server.close()
    }

    @Test
    fun rainPlaysTheRainLoop() {
        File(folder.root, "world.json").writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "6295630/2635167/6269131/2640729", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+00:00"}}"""
        )
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "${Instant.now()}"},
               "provider": {"id": "metno"}, "temperature": {"value": "7"},
               "sky": {"clouds": {"value": "overcast"}, "precipitation": {"mode": "rain", "intensity": "regular", "rate": "1"}}}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        var activity: MainActivity? = null
        AppStart.start(20000) { activity = it; landscapeOf(it) != null }

        val rain = "fd@" + RuntimeEnvironment.getApplication().assets.openFd("sound/core/rain_universal.ogg").startOffset
        fun plays() = ShadowAssetSoundPool.pools.flatMap { it.getPathPlaybacks(rain) }
        AppStart.runMainLooper(20000) { plays().isNotEmpty() }
        val play = plays().single()
        assertEquals("looped", -1, play.loop)
        assertEquals(0.3f, play.leftVolume, 1e-4f)
        assertEquals(0.3f, play.rightVolume, 1e-4f)
        // At 7 degrees with no snow on the ground the rain leaves the day out of winter.
        val win = (activity!!.getCurrentFragment() as MainFragment).win
        assertNotEquals("winter", onGlThread(win.glThreadController) { win.glView.clientData.momentModel.seasonModel.getSeasonId() })
    }

    private fun landscapeOf(activity: MainActivity): Landscape? {
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        // the landscape is set up on the GL thread; the window's preload finishes after it
        if (runCatching { fragment.win.isPreloadCompleted }.getOrNull() != true) return null
        val task = runCatching { fragment.win.getLoadTask() }.getOrNull() ?: return null
        val landscape = runCatching { task.getLandscape() }.getOrNull() ?: return null
        return if (landscape.isInitialized) landscape else null
    }
}
