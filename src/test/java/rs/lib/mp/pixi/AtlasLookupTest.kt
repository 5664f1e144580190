/*
 * Loads real atlas and sprite-tree assets through a PixiRenderer built for the test, then checks
 * lookups on what was loaded. setUp binds the renderer to a main-looper thread controller
 * registered for the test thread and gives it an MpTextureManager. load() starts a task and runs
 * the main looper until the task's finish callback fires. The lightning test also builds an atlas
 * file in memory with FlatBuffers, on the loaded texture, to check that file's rules. The tree
 * test builds a library symbol.
 */
package rs.lib.mp.pixi

import android.os.Handler
import android.os.Looper
import app.dob.DobFactories
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import app.dob.TextureAtlas as AtlasFile

/**
 * Atlases and sprite trees loaded from the app's assets as the sky and the airplane spawner load
 * them: regions are found by name, sequences listed in name order, and a tree's library symbols
 * are built on demand, not in the tree's own display tree.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = android.app.Application::class,
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AtlasLookupTest {
    private lateinit var renderer: PixiRenderer

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        GlCapabilities.instance.detect()
        renderer = object : PixiRenderer("test") {
            init {
                threadController = controller
            }

            override fun shouldDispatchDraw() = false
            override fun onInitialize() {}
            override fun createTextureManager() = MpTextureManager(this)
        }
    }

    /**
     * The method is generic so callers keep the task's own type for requireAtlas or getSpriteTree.
     * It waits up to 10 s and fails the test unless the task succeeded.
     */
    private fun <T : Task2> load(task: T): T {
        var finished = false
        task.onFinishCallback = Task2.FinishCallback { finished = true }
        task.start()
        AppStart.runMainLooper(10000) { finished }
        assertTrue(task.isSuccess)
        return task
    }

    @Test
    fun theLightningAtlasGivesItsFramesByName() {
        val atlas = load(TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)).requireAtlas()
        // These are the names lightening_01 to lightening_07, which the prefix listing must return
        // in this order.
        val frames = (1..7).map { "lightening_0$it" }
        assertEquals(frames, atlas.listNames("lightening_"))
        assertEquals(listOf(0f, 0f, 16f, 16f), atlas.requireRegion("lightening_03").frame.values())
        assertNull(atlas.findRegion("lightening_08"))
        val sprite = atlas.getSprite("lightening_01")
        assertEquals("lightening_01", sprite.name)
        // The sprite's texture sits on the atlas's base texture.
        assertEquals(atlas.getTexture(), sprite.texture.texture)

        // An atlas file's rules on the same texture: y shifted by the offset, a repeated name keeps
        // its last rectangle, names listed without regard to case, found regions appended to a list.
        val b = FlatBufferBuilder()
        // Each string fills the next slot of a table, starting from slot 0. The strings are
        // created before startTable because FlatBuffers allows no nested object while a table is
        // open.
        fun region(vararg fields: String): Int {
            val offsets = fields.map { b.createString(it) }
            b.startTable(7)
            offsets.forEachIndexed { slot, offset -> b.addOffset(slot, offset, 0) }
            return b.endTable()
        }
        // Run2 appears twice, and run1's last field is x, which is not a number.
        val items = b.createVectorOfTables(intArrayOf(
            region("Run2", "0", "0", "8", "8"), region("run1", "8", "10", "4", "x"), region("Run2", "16", "2", "8", "8"),
        ))
        // The root table holds the region vector in slot 0.
        b.startTable(1)
        b.addOffset(0, items, 0)
        b.finish(b.endTable())
        val file = checkNotNull(DobFactories.factories["FbTextureAtlas"]).create(b.dataBuffer()) as AtlasFile
        // With offset 32, run1's y of 10 becomes 42, and its unparsable height x gives 0. Run2
        // keeps its second rectangle, whose y of 2 becomes 34. run1 is listed before Run2 because
        // case is ignored.
        val rules = TextureAtlas(atlas.getTexture(), file, 32)
        assertEquals(listOf("run1", "Run2"), rules.listNames(""))
        assertEquals(listOf(8f, 42f, 4f, 0f), rules.getEntry("run1")!!.values())
        assertEquals(listOf(16f, 34f, 8f, 8f), rules.getEntry("Run2")!!.values())
        // collectRegions appends to the given list, so lightening_01 stays first, followed by run1
        // and then Run2.
        val list = arrayListOf(atlas.requireRegion("lightening_01"))
        assertEquals(listOf(listOf(0f, 0f, 16f, 16f), listOf(8f, 42f, 4f, 0f), listOf(16f, 34f, 8f, 8f)),
            rules.collectRegions("", list).map { it.frame.values() })
    }

    @Test
    fun anAtlasTaskDisposedBeforeItStartsIsReleased() {
        // A task that never started has no child loads to cancel; dispose must not throw.
        TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2).dispose()
    }

    @Test
    fun aTreeBuildsItsSymbolsOnDemand() {
        val tree = load(SpriteTreeDiskLoadTask(renderer, "landscape/share/aircrafts", 4)).getSpriteTree()
        // A recursive search from the tree's root does not find the symbol.
        assertNull("a symbol is not in the tree's own display tree", tree.getRoot().getChildByNameOrNullRecursive("AirplaneMc"))
        val plane = tree.createDisplayObject("AirplaneMc") as DisplayObjectContainer
        val color = plane.getChildByName("color") as TextureDisplayObject
        assertEquals(tree.getBaseTexture(), color.texture.texture)
        // The color part is drawn from the tree's base texture with a 16 by 16 frame.
        assertEquals(listOf(0f, 0f, 16f, 16f), color.texture.frame.values())
        // Each call builds a new plane.
        assertTrue(plane !== tree.createDisplayObject("AirplaneMc"))
    }
}

/**
 * Flattens a rectangle to x, y, width and height so frames can be compared as plain lists.
 */
private fun Rect2.values() = listOf(getX(), getY(), getWidth(), getHeight())
