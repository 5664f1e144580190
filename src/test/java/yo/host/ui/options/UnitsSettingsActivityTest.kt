package yo.host.ui.options

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.host.YoWindowApplication

/**
 * The units page as Settings opens it: its rows offer and show the units by their English short
 * labels, the text the app's English translations give the units' `id_unit_short_*` keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class UnitsSettingsActivityTest {
    @Test
    fun theUnitRowsShowTheirLabels() {
        val page = SettingsPages.open("units").get() as UnitsSettingsActivity
        val fragment = page.getCurrentFragment() as UnitsSettingsActivity.UnitsSettingsFragment
        fun row(key: String) = fragment.findPreference<CustomListPreference>(key)!!
        fun labels(key: String) = row(key).entries.map { it.toString() }.toSet()
        assertEquals(setOf("m/s", "km/h", "mph", "kn", "Bft"), labels("wind_speed"))
        assertEquals(setOf("mbar", "mm", "hPa", "in"), labels("pressure"))
        assertEquals(setOf("m", "km", "ft", "mi"), labels("distance"))
        assertEquals(listOf("mph", "in", "mi"), listOf("wind_speed", "pressure", "distance").map { row(it).summary.toString() })
    }
}
