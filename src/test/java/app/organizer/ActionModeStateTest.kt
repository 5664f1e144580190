/*
 * Checks ActionModeState's action list: actions are added under an integer flag and found by it,
 * removing a flag drops every entry with that flag, and equality depends on the Boolean passed to
 * the constructor and on the actions in their order of adding.
 */
package app.organizer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.os.Handler
import android.os.Looper
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActionModeStateTest {

    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    @Test
    fun actionsAreFoundByTheirFlag() {
        val state = ActionModeState(true)
        val share = state.addAction(16)
        // checked marks the action as checked, which findAction(4096) reads back below.
        state.addAction(4096, checked = true)

        assertSame(share, state.findAction(16))
        assertTrue(state.findAction(4096).checked)
        assertEquals(16, share.id)
        assertTrue(state.actions.hasAction(4096))
        assertFalse(state.actions.hasAction(1))
        try {
            // Flag 1 was never added to this state, so the lookup is expected to throw.
            state.findAction(1)
            fail("an action that was not added must not be found")
        } catch (e: Error) {
        }
    }

    @Test
    fun removingAnActionRemovesEveryEntryOfItsFlag() {
        val state = ActionModeState(false)
        state.addAction(1)
        state.addAction(2)
        // Flag 1 is added twice, so the list holds 1, 2, 1.
        state.addAction(1)

        // Both entries with flag 1 go, leaving only 2.
        state.actions.removeAction(1)

        assertEquals(listOf(2), state.actions.getActions().map { it.id })
    }

    @Test
    fun statesAreEqualOnlyWithTheSameActionsAndStart() {
        val a = ActionModeState(true)
        a.addAction(1)
        a.addAction(16)
        val b = ActionModeState(true)
        b.addAction(1)
        b.addAction(16)
        assertEquals(a, b)

        val stopped = ActionModeState(false)
        stopped.addAction(1)
        stopped.addAction(16)
        // The same actions with a different constructor flag make the states unequal.
        assertNotEquals(a, stopped)

        val otherOrder = ActionModeState(true)
        otherOrder.addAction(16)
        otherOrder.addAction(1)
        // The same actions in reverse order are unequal too, so the comparison depends on order.
        assertNotEquals(a, otherOrder)
    }
}
