/*
 * Checks how ForecastTimeLineConfigurator spreads the rest of today into forecast cells after the
 * "now" cell.
 */
package forecast2

import org.junit.Assert.assertEquals
import org.junit.Test

class ForecastTimeLineConfiguratorTest {

    @Test
    fun anAfternoonTodayStepsItsCellsBackFromMidnight() {
        // The hourly widget's today at 15:00 with five cells: now, then 15, 18, 21 and midnight.
        val configurator = ForecastTimeLineConfigurator()
        configurator.hourStep = 12
        configurator.maxCellCount = 5
        configurator.today = true
        configurator.nowHour = 15
        // Stepping back 3 hours from midnight gives 24, 21, 18 and 15. That fills the four cells
        // after "now", so the forecast starts at the current hour.
        val config = configurator.configure()
        assertEquals(5, config.cellCount)
        assertEquals(3, config.forecastCellInterval)
        assertEquals(15, config.forecastStartHour)
    }
}
