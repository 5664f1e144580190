package rs.lib.mp.pixi

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import app.scene2.MotionEventInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import platform.AppContext
import rs.core.event.ObjectEventListener
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

/**
 * Touches reach the stage as the GL view hands them on (a MotionEventInput to dispatchRsEvent):
 * the topmost visible interactive child under the point takes a press, in the children's list
 * order, through its parents' transforms; the pressed child keeps the moves until the release; an
 * image inside an interactive parent without a hit area of its own presses that parent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StageHitTestTest {
    private lateinit var stage: RenderStage
    private lateinit var renderer: PixiRenderer
    private val received = ArrayList<String>()

    @Before
    fun setUp() {
        // The drag threshold is the device's touch slop.
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        renderer = object : PixiRenderer("test") {
            init {
                threadController = controller
            }

            override fun shouldDispatchDraw() = false
            override fun onInitialize() {}
            override fun createTextureManager(): MpTextureManager = throw UnsupportedOperationException()
        }
        stage = object : RenderStage(renderer) {}
    }

    private fun button(name: String, x: Float): ColorBox = ColorBox().apply {
        this.name = name
        this.x = x
        setSize(40f, 40f)
        isInteractive = true
        onMotion.add(ObjectEventListener<InputEvent> { received.add("$name ${it.getType2()}") })
    }

    private fun touch(action: Int, x: Float, y: Float) {
        stage.dispatchRsEvent(MotionEventInput(MotionEvent.obtain(0L, 0L, action, x, y, 0), 0L), 0L)
    }

    @Test
    fun aPressGoesToTheTopmostVisibleChildUnderThePoint() {
        // A panel at (100, 50) drawn at twice its size: its local (30, 10) is the stage's (160, 70).
        val panel = DisplayObjectContainer()
        panel.x = 100f
        panel.y = 50f
        panel.scale = 2f
        stage.addChild(panel)
        val back = button("back", 0f)
        val front = button("front", 20f)
        panel.addChild(back)
        panel.addChild(front)

        touch(MotionEvent.ACTION_DOWN, 160f, 70f)
        touch(MotionEvent.ACTION_UP, 160f, 70f)
        assertEquals(listOf("front 0", "front 1"), received)

        // Moved to the end of the list, back is on top.
        received.clear()
        panel.addChildAt(back, 1)
        assertEquals(listOf(front, back), panel.children)
        touch(MotionEvent.ACTION_DOWN, 160f, 70f)
        assertEquals(listOf("back 0"), received)
        touch(MotionEvent.ACTION_UP, 160f, 70f)

        // A hidden child is passed over; a point outside both (local 70) reaches neither.
        received.clear()
        back.isVisible = false
        touch(MotionEvent.ACTION_DOWN, 160f, 70f)
        touch(MotionEvent.ACTION_UP, 160f, 70f)
        touch(MotionEvent.ACTION_DOWN, 240f, 70f)
        assertEquals(listOf("front 0", "front 1"), received)
        assertNull(stage.getHitTester().hitTest(240f, 70f))
    }

    @Test
    fun thePressedChildKeepsTheMovesUntilTheRelease() {
        val left = button("left", 0f)
        val right = button("right", 100f)
        stage.addChild(left)
        stage.addChild(right)

        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // Dragged over the other button: the move and the release still go to the pressed one,
        // which is no longer hit.
        touch(MotionEvent.ACTION_MOVE, 120f, 10f)
        assertFalse(left.isHit)
        touch(MotionEvent.ACTION_UP, 120f, 10f)
        touch(MotionEvent.ACTION_DOWN, 120f, 10f)
        assertEquals(listOf("left 0", "left 2", "left 1", "right 0"), received)
    }

    @Test
    fun aCancelledTouchReleasesThePressedChild() {
        val left = button("left", 0f)
        stage.addChild(left)
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_CANCEL, 10f, 10f)
        // A later move over nothing interactive reaches no child.
        touch(MotionEvent.ACTION_MOVE, 60f, 10f)
        assertEquals(listOf("left 0", "left 3"), received)
    }

    @Test
    fun anImageInsideAnInteractiveParentPressesTheParent() {
        // A button without a hit area of its own: its image counts as a hit, a plain box does not.
        val button = DisplayObjectContainer()
        button.isInteractive = true
        button.onMotion.add(ObjectEventListener<InputEvent> { received.add("button ${it.getType2()}") })
        button.x = 200f
        val textures = MpTextureManager(renderer)
        val texture = MpTexture(textures, 0)
        textures.registerTexture(texture)
        button.addChild(TextureDisplayObject(AtlasUvMapper(texture, Rect2(0f, 0f, 30f, 30f))))
        button.addChild(ColorBox().apply { x = 50f; setSize(30f, 30f) })
        stage.addChild(button)

        touch(MotionEvent.ACTION_DOWN, 210f, 10f)
        touch(MotionEvent.ACTION_UP, 210f, 10f)
        assertNull(stage.getHitTester().hitTest(260f, 10f))
        assertEquals(listOf("button 0", "button 1"), received)
    }
}
