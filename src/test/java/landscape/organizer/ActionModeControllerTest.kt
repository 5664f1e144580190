/*
 * Checks ActionModeController's selection state. The first pick starts action mode and selects the
 * item, a toggle adds or drops a pick, and dropping the last pick ends the mode. The offered
 * actions are flags tested with hasAction, and they depend on the categories of the picks.
 * Selection changes are published on itemUpdates as LandscapeSelectionItem values that carry the
 * list position.
 */
package landscape.organizer

import android.os.Handler
import android.os.Looper
import app.organizer.LandscapeSelectionItem
import app.organizer.LandscapeViewItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActionModeControllerTest {

    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    /**
     * Every test item allows action mode.
     */
    private fun item(category: String, id: String) = LandscapeViewItem(category, id).apply { supportsActionMode = true }

    @Test
    fun thePickStartsActionModeAndDroppingTheLastPickEndsIt() {
        val controller = ActionModeController()
        val events = mutableListOf<LandscapeSelectionItem>()
        controller.itemUpdates.connectFunction { events.add(it as LandscapeSelectionItem) }
        val picked = item("recent", "photo1")

        // Position 3 is passed through to the update event.
        controller.startActionMode(3, picked)
        assertTrue(controller.actionModeState.value.started)
        assertTrue(picked.isSelected)
        assertEquals(3, events.last().position)
        // A single recent pick offers flag 4096.
        assertTrue(controller.actionModeState.value.actions.hasAction(4096))

        controller.toggleItemSelection(3, picked)
        assertFalse(picked.isSelected)
        assertFalse(controller.actionModeState.value.started)
        // One update for the pick and one for the drop.
        assertEquals(2, events.size)
    }

    @Test
    fun anAuthorPickIsNotOfferedSkyErasingOrProperties() {
        val controller = ActionModeController()
        controller.startActionMode(0, item("author", "a1"))
        val authorActions = controller.actionModeState.value.actions
        // An author pick lacks both of these flags, while a recent pick has them.
        assertFalse(authorActions.hasAction(268435456))
        assertFalse(authorActions.hasAction(1))

        // Starting again with a recent item recomputes the actions from that pick.
        controller.startActionMode(0, item("recent", "r1"))
        val recentActions = controller.actionModeState.value.actions
        assertTrue(recentActions.hasAction(268435456))
        assertTrue(recentActions.hasAction(1))
    }

    @Test
    fun droppingTheSecondPickLeavesOnlyTheFirstPicksActions() {
        val controller = ActionModeController()
        val author = item("author", "a1")
        val recent = item("recent", "r1")
        controller.startActionMode(0, author)
        controller.toggleItemSelection(1, recent)
        controller.toggleItemSelection(1, recent)
        // After the recent pick is added and then dropped, the author pick's actions come back. So
        // actions follow the remaining selection rather than keeping what was once offered.
        assertFalse(controller.actionModeState.value.actions.hasAction(268435456))
    }
}
