/*
 * Registers the main thread controller and both app contexts, then drives
 * LandscapeOrganizerViewModel through a click on a premium landscape and a pick from the add menu.
 * Card requests are recorded through the model's cardRequest signal and results through its result
 * callback, so each step can be checked for what it emitted and what it left alone.
 */
package app.organizer

import android.os.Handler
import android.os.Looper
import app.landscape.category.ViewItemRepository
import app.system.SystemContext
import controller.ControllerArguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The organizer's choices under the free licence: a paid landscape that is not unlocked opens its
 * card (which offers the unlock) instead of being chosen, and the add menu ends the organizer with
 * the camera or gallery request it picked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeOrganizerViewModelTest {
    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
        platform.AppContext.init("test", RuntimeEnvironment.getApplication())
    }

    @Test
    fun aLockedLandscapeOpensItsCardAndTheAddMenuAsksForAPhoto() {
        val model = LandscapeOrganizerViewModel(ViewItemRepository("test"))
        val cards = mutableListOf<ControllerArguments>()
        model.cardRequest.connectFunction { cards.add(it as ControllerArguments) }
        val results = mutableListOf<LandscapeOrganizerResult>()
        model.setOnResult { results.add(it) }

        // Marking the item premium makes the click take the locked path under the test's default
        // licence.
        val locked = LandscapeViewItem("showcase", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC).apply { isPremium = true }
        model.onItemClick(locked)
        assertEquals(1, cards.size)
        // The card request targets the "#home" location, and no result is delivered, so the
        // organizer stays open.
        assertEquals("#home", cards[0].getString("locationId"))
        assertEquals(0, results.size)

        model.onAddClick()
        // Right after onAddClick, both the menu state and its dialog items must exist, hence the
        // !! operators.
        val items = model.addMenuState.value!!.dialogState.items!!
        // The item at index 1 is the gallery choice, as the result code checked below shows.
        model.onAddItemClick(items[1])
        // Picking an item clears the menu state and ends the organizer with exactly one result.
        assertNull(model.addMenuState.value)
        assertEquals(LandscapeOrganizerResult.RESULT_CREATE_LANDSCAPE_GALLERY, results.single().resultCode)
    }
}
