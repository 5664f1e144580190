package app.landscape.effects

import android.os.Handler
import android.os.Looper
import app.button.RsControl
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WrapperPanelTest {

    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    private fun layOut(panel: WrapperPanel) {
        panel.scheduleUpdate()
        panel.validate()
    }

    @Test
    fun takesTheSizeOfItsChild() {
        val child = RsControl()
        child.setSize(50f, 30f)
        val panel = WrapperPanel(child)
        layOut(panel)
        assertEquals(50f, panel.getWidth(), 0f)
        assertEquals(30f, panel.getHeight(), 0f)
    }

    @Test
    fun withoutAChildItIsTwentyByTwenty() {
        val panel = WrapperPanel(null)
        layOut(panel)
        assertEquals(20f, panel.getWidth(), 0f)
        assertEquals(20f, panel.getHeight(), 0f)
    }
}
