package yo.activity

import app.creature.Man
import app.debug.MainFragment
import app.galvira.ThrottledUpdater
import app.host.Host
import app.scene.Car
import app.scenery2.FirstLineHouse
import app.scenery2.WelriVexScene
import app.time.TimelineController
import landscape2.Landscape
import landscape2.LandscapePart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import random.threadlocal.ThreadLocalRandomSource
import rs.core.event.ObjectEventListener
import server.LocalServer
import server.ServerConfig
import util.DirectionUtil
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File
import java.time.Instant
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * The town chosen for the home after the start, as the organizer's Open writes it: the main screen
 * opens it, its parts attach on the landscape's own tree (the street with its houses and doors),
 * the street's men walk, and over the frames a car of its traffic crosses to the edge of its range
 * and is released (disposed, its actor taken off the street).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TownSceneTest {
    @Test
    fun theTownChosenForHomeOpensItsMenWalkAndACarCrossesAndIsReleased() {
        var started: MainActivity? = null
        AppStart.start(30000) { started = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        val activity = started!!
        YoModel.landscapeManager.selectLandscape("#home", "com.yowindow.town")
        AppStart.runMainLooper(20000) { (landscapeOf(activity) as? WelriVexScene)?.rootPart?.isAttached() == true && ShadowGles20.drawCount > 0 }
        val landscape = landscapeOf(activity)
        assertTrue("the town is shown", landscape is WelriVexScene)
        // the landscape's parts attach on the GL thread, after its root
        val parts = ArrayList<LandscapePart>()
        fun housesAttached() = parts.filterIsInstance<FirstLineHouse>().let { it.size == 8 && it.all { h -> h.isAttached() } }
        AppStart.runMainLooper(5000) { onGlThread(landscape!!.threadController) { parts.clear(); collect(landscape.rootPart, parts); housesAttached() } }
        assertTrue("the street's houses attached", housesAttached())

        val street = (landscape as WelriVexScene).welriVex
        val startX = HashMap<Any, Float>()
        // the street is read on the GL thread, where its actors move
        AppStart.runMainLooper(60000) {
            onGlThread(landscape.threadController) {
                for (a in street.container.children.toList()) if (a is Man) startX.getOrPut(a) { a.getWorldX() } else if (a is Car) startX.getOrPut(a) { a.getWorldX() }
                startX.keys.any { it is Car && it.isDisposed }
            }
        }
        val men = startX.keys.filterIsInstance<Man>().filter { !it.isDisposed }
        assertTrue("men walk the street", men.any { it.getWorldX() != startX[it] })
        assertTrue("every man keeps his place on the street (crossing men walk at their base speed)", men.none { it.getWorldX().isNaN() || it.getWorldZ().isNaN() })
        val released = startX.keys.filterIsInstance<Car>().firstOrNull { it.isDisposed }
        assertTrue("a car crossed and was released", released != null)
        val x = released!!.getWorldX()
        assertTrue("it drove its way to the edge of its range", (x - startX[released]!!) * DirectionUtil.getDeltaX(released.direction) > 0 &&
            (x <= released.getMinX() || x >= released.getMaxX()))
        assertNull("its actor is off the street", released.parent)
    }

    private fun collect(part: LandscapePart, into: MutableList<LandscapePart>) {
        into.add(part)
        for (child in part.children.toList()) collect(child, into)
    }
}

private fun landscapeOf(activity: MainActivity): Landscape? {
    val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
    return runCatching { fragment.win.glView.screen.landscapeNest.landscape }.getOrNull()
}

/**
 * The street's car schedule (CarManager's ThrottledUpdater) on the renderer's timeline, without the
 * app: a car falls due once its delay has passed, however often the street refreshes the schedule.
 */
class TownCarScheduleTest {
    @Test
    fun theNextCarIsDueWhileTheStreetRefreshesItsScheduleEveryFrame() {
        // the street's car schedule (CarManager's): one car short of two, a car due after 1 s
        val timeline = TimelineController()
        timeline.setActive(true)
        val schedule = ThrottledUpdater(timeline)
        schedule.delayOverride = 1000L
        var due = 0
        schedule.changed.add(ObjectEventListener<Any?> { due++ })
        schedule.setTargetCount(2)
        schedule.setCurrentCount(1)
        // 100 ms frames, each refreshing the schedule as a moment change does
        repeat(15) {
            timeline.setCurrentTime(100L)
            schedule.refresh()
        }
        assertEquals("a car is due after 1 s of frames", 1, due)
    }
}

/**
 * The town chosen for the home on a warm day (20 degrees from the server stand-in: the girls go
 * bareheaded): the street's men controller makes a girl of each hair style, and each is built.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class, ShadowThreadLocalRandomSource::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil", "random.threadlocal.ThreadLocalRandomSource"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TownGirlsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server.close()
    }

    @Test
    fun aGirlOfEveryHairStyleIsBuiltInTheTown() {
        File(folder.root, "world.json").writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "6295630/2635167/6269131/2640729", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+00:00"}}"""
        )
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "${Instant.now()}"},
               "provider": {"id": "metno"}, "temperature": {"value": "20"}, "sky": {"clouds": {"value": "clear"}}}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        var started: MainActivity? = null
        AppStart.start(30000) { started = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        YoModel.landscapeManager.selectLandscape("#home", "com.yowindow.town")
        AppStart.runMainLooper(20000) { (landscapeOf(started!!) as? WelriVexScene)?.rootPart?.isAttached() == true && ShadowGles20.drawCount > 0 }
        val landscape = landscapeOf(started!!) as WelriVexScene
        val weather = landscape.context.getLocation().weatherData.currentWeather.weatherData
        AppStart.runMainLooper(15000) { onGlThread(landscape.context.getLocation().thread) { weather.hasData } }
        val street = landscape.welriVex
        // the street's men controller starts as the street attaches, with its first men
        AppStart.runMainLooper(10000) { onGlThread(landscape.threadController) { street.container.children.any { it is Man } } }
        // GirlBody.update draws her hair style as the style count (5) × a draw of the random source
        for (style in 0 until 5) onGlThread(landscape.threadController) {
            val girl = street.menController.manFactory.createMan("girl")
            ShadowThreadLocalRandomSource.draw.set((style + 0.5) / 5)
            try { girl.updateLayout() } finally { ShadowThreadLocalRandomSource.draw.remove() }
            assertNotNull("a girl of hair style $style is built", girl.body.selectArmature("Profile"))
            girl.dispose()
        }
    }
}

/**
 * The app's random source (RandomSource's draws) with a set draw: while [draw] holds a value on a
 * thread, every nextDouble and nextFloat of the source there gives it. Its class must be
 * instrumented: @Config(instrumentedPackages = ["random.threadlocal.ThreadLocalRandomSource"]).
 */
@Implements(ThreadLocalRandomSource::class)
class ShadowThreadLocalRandomSource {
    companion object {
        val draw = ThreadLocal<Double>()
    }

    @Implementation
    fun asJavaRandom(): Random {
        val value = draw.get() ?: return ThreadLocalRandom.current()
        return object : Random() {
            override fun nextDouble() = value
            override fun nextFloat() = value.toFloat()
        }
    }
}
