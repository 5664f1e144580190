/*
 * Starts the alarm list after AppStart.makeProviders and waits for a ListView under R.id.content.
 * It then compares the adapter's count and the alarm provider's row count against a baseline taken
 * before Add and after the long press. Because counts are compared to that baseline, the test
 * holds whatever alarms already exist.
 */
package yo.host.ui.alarm

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication

/**
 * The alarm clock's list: its Add button adds the default alarm (8:00, off), which the list and
 * the alarm content provider then hold; a long press removes it from both.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class AlarmListActivityTest {
    /**
     * Queries every row of the alarm URI with no projection or selection. use closes the cursor,
     * and !! fails the test if the query returns null.
     */
    private fun alarmCount() = RuntimeEnvironment.getApplication().contentResolver
        .query(Uri.parse("content://yo.app.alarms/alarm"), null, null, null, null)!!.use { it.count }

    /**
     * Depth-first, pre-order search that returns the first view of the type. A root that is itself
     * an instance is returned without looking at its children.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun addsAndRemovesAnAlarm() {
        AppStart.makeProviders()
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        // Looked up on each call, since the content view may not exist until the layout arrives.
        val content = { activity.findViewById<View>(R.id.content) }
        AppStart.runMainLooper(20000) { content() != null && find(content(), ListView::class.java) != null }
        val list = find(content(), ListView::class.java)!!
        val before = alarmCount()

        // The first Button in tree order is taken as Add.
        find(content(), Button::class.java)!!.performClick()
        AppStart.runMainLooper(1000) { list.adapter.count > before }
        assertEquals(before + 1, list.adapter.count)
        assertEquals(before + 1, alarmCount())
        // The new alarm sits at index before, after every existing row. A null convertView makes
        // the adapter build a fresh row.
        val row = list.adapter.getView(before, null, list) as CheckBox
        assertEquals("08:00", row.text.toString())
        assertEquals(false, row.isChecked)

        // Calls the listener directly with position before and id 0. The counts are checked with
        // no looper run, so the removal must complete within the call.
        list.onItemLongClickListener.onItemLongClick(list, row, before, 0)
        assertEquals(before, list.adapter.count)
        assertEquals(before, alarmCount())
    }
}
