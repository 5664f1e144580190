/*
 * Starts the app in Robolectric with native graphics and GL shadows, then switches the home
 * location to the village. It waits for a playing WinterLandscape and checks, through
 * ShadowAssetSoundPool, that the wind loop asset was played once and looped. It then plays an
 * AndroidMusic of the same asset through a SoundContext on the landscape's thread and checks that
 * muting the context stops it.
 */
package app.ambience

import app.debug.MainFragment
import app.village.WinterLandscape
import app.weather.precip.ShadowAssetSoundPool
import landscape2.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import sound.android.AndroidMusic
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import yo.host.YoWindowApplication
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The winter village (village2) chosen for the home after the start: its landscape sounds
 * (LandscapeSounds) start the wind loop from the app's assets (sound/core/wind_loop.ogg) and play
 * it through SoundPool, looped; muting the landscape's sounds pauses their music (MediaPlayer).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class, ShadowAssetSoundPool::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VillageWindSoundTest {
    @Test
    fun theWinterVillagePlaysTheWindLoop() {
        // Robolectric's MediaPlayer prepares any source at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        var started: MainActivity? = null
        // The condition both captures the activity and holds once the landscape's root part is
        // attached. The limit is 30000 ms.
        AppStart.start(30000) { started = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        // This throws a NullPointerException if the condition never received an activity.
        val activity = started!!
        // The landscape shown before may remain until the wait below sees a WinterLandscape that
        // plays.
        YoModel.landscapeManager.selectLandscape("#home", NativeLandscapeIds.ID_LANDSCAPE_VILLAGE)
        AppStart.runMainLooper(30000) { (landscapeOf(activity) as? WinterLandscape)?.isPlay == true }

        // The key is "fd@" followed by the asset's start offset in the package. This is the form
        // under which getPathPlaybacks is asked for the wind loop.
        val wind = "fd@" + RuntimeEnvironment.getApplication().assets.openFd("sound/core/wind_loop.ogg").startOffset
        // Gathers the playbacks from all pools in ShadowAssetSoundPool.pools.
        fun plays() = ShadowAssetSoundPool.pools.flatMap { it.getPathPlaybacks(wind) }
        AppStart.runMainLooper(10000) { plays().isNotEmpty() }
        // A loop of -1 is SoundPool's value for looping forever. The list must hold exactly one
        // such playback.
        assertEquals("the wind loop plays, looped", listOf(-1), plays().map { it.loop })

        val landscape = landscapeOf(activity)!!
        val manager = landscape.context.soundManager
        // The SoundContext and the music are built, played and queried only inside onGlThread with
        // the landscape's threadController.
        val (sounds, music) = onGlThread(landscape.threadController) {
            val sounds = SoundContext(manager, landscape.context)
            val music = AndroidMusic(manager, "assets://sound/core/wind_loop.ogg")
            sounds.addPlayer(music)
            music.play()
            sounds to music
        }
        // Polls isPlaying for up to 10000 ms before the assertion below.
        AppStart.runMainLooper(10000) { onGlThread(landscape.threadController) { music.isPlaying() } }
        assertTrue("the music plays", onGlThread(landscape.threadController) { music.isPlaying() })
        // Muting the context must stop the AndroidMusic added to it with addPlayer.
        onGlThread(landscape.threadController) { sounds.setMuted(true) }
        assertFalse("muted, it pauses", onGlThread(landscape.threadController) { music.isPlaying() })
    }

    private fun landscapeOf(activity: MainActivity): Landscape? {
        // Returns null until the current fragment is a MainFragment.
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        // runCatching turns a failure anywhere along this chain into null, so the conditions above
        // read false instead of throwing.
        return runCatching { fragment.win.glView.screen.landscapeNest.landscape }.getOrNull()
    }
}
