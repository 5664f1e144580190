/*
 * Checks UnitsSettings against UnitSystemManager: each test selects the metric system and builds
 * the screen, then sets a row's selected value and reads the manager's current system and the
 * other rows. Changing one unit moves to a custom system that holds that unit plus the rest of the
 * previous system. Choosing a system fills every unit row with that system's units, and any row
 * change reaches the screen's onChange. A last test checks Beaufort formatting of a wind speed.
 */
package app.settings3

import app.core.UnitSystemManager
import app.system.SystemContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.ui.settings.core.SettingsListItem

@RunWith(RobolectricTestRunner::class)
class UnitsSettingsTest {
    // The unit systems are bound to the main thread, which the app's start registers.
    @Before
    fun setUp() {
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
    }

    /**
     * Each row is looked up by id and cast, so a wrong id or a wrong row type fails the test right
     * here.
     */
    private fun row(screen: UnitsSettings, id: String) = screen.requireNode(id) as SettingsListItem

    @Test
    fun oneUnitChangedSwitchesToCustomAndKeepsTheOthers() {
        // Selecting metric first gives a known starting point whatever an earlier test left
        // selected.
        UnitSystemManager.selectSystem("metric")
        val screen = UnitsSettings()
        screen.buildItems()
        assertEquals("kph", row(screen, "wind_speed").getSelected().value)

        row(screen, "wind_speed").getSelected().value = "mph"

        assertEquals("custom", row(screen, "unit_system").getSelected().value)
        assertEquals("custom", UnitSystemManager.currentSystem().id)
        val custom = UnitSystemManager.getSystem("custom")
        assertEquals("mph", custom.getUnit("wind_speed"))
        // Pressure and distance keep their metric units, hpa and km, in the custom system.
        assertEquals("hpa", custom.getUnit("pressure"))
        assertEquals("km", custom.getUnit("distance"))
    }

    @Test
    fun choosingASystemShowsItsUnits() {
        UnitSystemManager.selectSystem("metric")
        val screen = UnitsSettings()
        screen.buildItems()

        row(screen, "unit_system").getSelected().value = "us"

        assertEquals("us", UnitSystemManager.currentSystem().id)
        assertEquals("f", row(screen, "temperature").getSelected().value)
        assertEquals("mile", row(screen, "distance").getSelected().value)
    }

    @Test
    fun aRowChangeReachesOnChange() {
        UnitSystemManager.selectSystem("metric")
        val screen = UnitsSettings()
        screen.buildItems()
        var changes = 0
        screen.onChange = { changes++ }

        row(screen, "wind_speed").getSelected().value = "mph"

        assertTrue(changes > 0)
    }

    @Test
    fun windOfSixteenKnotsShowsForceFourInBeaufort() {
        // 8.2 m/s is about 15.9 knots, within force 4 (11 to 16 knots)
        assertEquals("4", UnitSystemManager.formatAspectWithUnit("wind_speed", 8.2f, false, "beaufort"))
    }
}
