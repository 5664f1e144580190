/*
 * Writes a photo landscape folder into the authored landscapes directory, opens the organizer, and
 * mounts the author category's full list the way More does. It then waits for the item's info and
 * its tile's thumbnail, checks the thumbnail's pixels, and taps the tile. Native graphics mode
 * makes Bitmap, Canvas and JPEG encoding produce real pixels for the check. Every wait polls the
 * main looper until its condition holds, because loading and thumbnail making finish later.
 */
package landscape.category

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.host.Host
import app.organizer.LandscapeOrganizerViewModel
import app.util.MapBundles
import controller.ControllerArguments
import landscape3.LandscapeCategoryViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.landscape.LandscapeUtils
import java.io.File

/**
 * A photo landscape saved in its folder under "My landscapes" (as the photo wizard saves it): the
 * category's full list (its More) loads it (its info is read on a worker) with its title and a
 * thumbnail made from its photo, and a tap on it opens its card.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLandscapeItemTest {
    @Test
    fun aPhotoLandscapeLoadsWithItsTitleAndATapOpensItsCard() {
        AppStart.makeProviders()
        // Waits for the host to report ready before using the landscapes directory.
        AppStart.runMainLooper(20000) { Host.isReady() }
        val dir = File(LandscapeUtils.getAuthoredLandscapesDir().getPath(), "p1")
        dir.mkdirs()
        // A minimal picture-type manifest placed next to the photo.
        File(dir, "landscape.ywlj").writeText("""{"type": "picture", "name": "p1"}""")
        // blue sky over red ground
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // Red fills the whole canvas, then the clip limits blue to rows 0 to 149, so the top half
        // is blue and the bottom half red.
        Canvas(photo).apply { drawColor(Color.RED); clipRect(0, 0, 400, 150); drawColor(Color.BLUE) }
        File(dir, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        fun page() = organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        fun model() = ViewModelProvider(page() as Fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
        // The author category, skipping any stub entry.
        fun mine() = model().categories.value.orEmpty().firstOrNull { it.categoryId == "author" && !it.isStub }
        AppStart.runMainLooper(20000) { page()?.view != null && mine()?.items.orEmpty().isNotEmpty() }
        var args: ControllerArguments? = null
        model().stateEvents.connectFunction<ControllerArguments> { args = it }
        // The same capture of More's arguments as in the organizer flow, this time for the author
        // category.
        model().onMoreClick(mine()!!)
        val list = LandscapeCategoryItemsFragment()
        list.arguments = MapBundles.toBundle(args!!.asMap())
        (page() as Fragment).childFragmentManager.beginTransaction().replace(R.id.landscape_categories_fragment, list).commitNow()
        val listModel = ViewModelProvider(list)[LandscapeCategoryViewModel::class.java]
        val rows = list.requireView().findViewById<RecyclerView>(R.id.list)
        // The item is matched by the folder name at the end of its id.
        fun item() = listModel.itemsProperty.value.orEmpty().firstOrNull { it.landscapeId.endsWith("/p1") }
        // Waits both for the item to finish loading and for the RecyclerView to apply its pending
        // adapter changes, so the view holder lookup below finds the tile.
        AppStart.runMainLooper(20000) { item()?.needsLoading == false && !rows.hasPendingAdapterUpdates() }
        assertEquals("loaded with its title", "p1", item()?.title)
        fun tile() = rows.findViewHolderForAdapterPosition(listModel.itemsProperty.value!!.indexOf(item()))!!.itemView
        // Only a BitmapDrawable yields a bitmap. Any other drawable reads as null.
        fun thumbnail() = (tile().findViewById<ImageView>(R.id.photo).drawable as? BitmapDrawable)?.bitmap
        // Waits for a bitmap wider than 48 pixels.
        AppStart.runMainLooper(20000) { (thumbnail()?.width ?: 0) > 48 }
        val bitmap = thumbnail()
        assertTrue("its tile shows a thumbnail made from its photo: ${tile().findViewById<ImageView>(R.id.photo).drawable} $bitmap",
            bitmap != null && Color.blue(bitmap.getPixel(bitmap.width / 2, bitmap.height / 5)) > 200 && Color.red(bitmap.getPixel(bitmap.width / 2, bitmap.height * 4 / 5)) > 200)

        // The tap must start the card activity for a result.
        tile().performClick()
        val card = shadowOf(organizer).nextStartedActivityForResult?.intent
        assertTrue("its card opens: $card", card?.component?.className == LandscapeCardActivity::class.java.name)
    }
}
