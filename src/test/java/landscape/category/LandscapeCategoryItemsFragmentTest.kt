/*
 * Builds the landscape organizer activity under Robolectric and waits for its categories. It then
 * mounts a category's full list the way the organizer's More does, and checks the round trip to
 * the editor. The list fragment's arguments come from the ControllerArguments that the organizer
 * model emits on stateEvents. That is why the listener is connected before onMoreClick.
 */
package landscape.category

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.organizer.CategoryViewItem
import app.organizer.LandscapeOrganizerViewModel
import app.util.MapBundles
import controller.ControllerArguments
import landscape3.LandscapeCategoryViewModel
import navigation.ActivityResultEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.ViewModelFactory

/**
 * A category's full list opened from the organizer (its More): the landscape editor request
 * (code 4, as EditLandscapeController2 makes it) opens the editor on the landscape, and the
 * editor's result comes back to the list's editor controller.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LandscapeCategoryItemsFragmentTest {
    @Test
    fun editorRequestOpensTheEditorAndItsResultReportsTheEditedLandscape() {
        // Providers must exist before the activity is built.
        AppStart.makeProviders()
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        // page and model are functions rather than values, so each call sees the fragment present
        // at that moment.
        fun page() = organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        fun model() = ViewModelProvider(page() as Fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
        // Waits until the page has a view and at least one non-stub category has items to open.
        AppStart.runMainLooper(20000) { page()?.view != null && model().categories.value.orEmpty().any { !it.isStub && it.items.isNotEmpty() } }
        val category: CategoryViewItem = model().categories.value!!.first { !it.isStub && it.items.isNotEmpty() }
        // the organizer's More, shown as LandscapeOrganizerController.showCategoriesFragment shows it
        var args: ControllerArguments? = null
        // Connected before the click so the emitted arguments are captured.
        model().stateEvents.connectFunction<ControllerArguments> { args = it }
        model().onMoreClick(category)
        val list = LandscapeCategoryItemsFragment()
        // The captured arguments become the list fragment's Bundle.
        list.arguments = MapBundles.toBundle(args!!.asMap())
        (page() as Fragment).childFragmentManager.beginTransaction().replace(R.id.landscape_categories_fragment, list).commitNow()
        // commitNow has attached the list synchronously, so its own view model can be obtained
        // here.
        val listModel = ViewModelProvider(list)[LandscapeCategoryViewModel::class.java]
        // Waits until the list has loaded items, and then takes the first landscape's id.
        AppStart.runMainLooper(20000) { listModel.itemsProperty.value.orEmpty().isNotEmpty() }
        val landscapeId = listModel.itemsProperty.value!!.first().landscapeId

        val editorArgs = ControllerArguments()
        editorArgs.putString("EXTRA_SCREEN", valdero.ValdeRoType.SKY_EDITOR.screenName())
        // Emits the editor request on the list model, with the landscape id as its data.
        listModel.requestEvent.emit(ActivityResultEvent(4, editorArgs, landscapeId))
        // The organizer's shadow records the intent started for a result. Its data must carry the
        // landscape id.
        val editor = shadowOf(organizer).nextStartedActivityForResult.intent
        assertEquals("yo.valdero.activity.ValdeRoActivity", editor.component!!.className)
        assertEquals(landscapeId, editor.dataString)

        // The editor's answer reaches the list's editor controller, which has the list reload the
        // edited landscape (the spinner shows while it does).
        val result = Intent().setData(Uri.parse(landscapeId)).putExtra("param_landscape_updated", true)
        val loading = mutableListOf<Boolean>()
        // Records every loading flag change from this point on. A reload shows up as true being
        // the first value.
        listModel.loadingFlag.connectFunction<Boolean> { loading.add(it) }
        // Delivers the result to the organizer as if the editor had finished.
        shadowOf(organizer).receiveResult(editor, Activity.RESULT_OK, result)
        assertTrue("reloading after the edit: $loading", loading.firstOrNull() == true)
    }
}
