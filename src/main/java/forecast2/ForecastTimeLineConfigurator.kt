/*
 * Picks the number of forecast cells, the hours between them and the hour of the first cell from
 * nowHour, maxCellCount, hourStep and today, all of which are set before configure is called. For
 * a whole day the count shrinks until the cells split 24 hours evenly from hour 0. For today the
 * interval is sized from the hours left after nowHour is aligned to hourStep. It is then widened
 * until the cells counted back from hour 24 end within one interval of that hour.
 */
package forecast2

import util.MathUtil
import debug.DebugFlags
import app.analytics.Logger

class ForecastTimeLineConfigurator {
    var hourStep = 12
    var maxCellCount: Int = 2
    var nowHour = 0
    var today = false

    /**
     * Used when maxCellCount is below 2 outside strict mode: two cells, the first at hour 24,
     * spaced 24 minus nowHour apart.
     */
    private fun buildFallbackConfig(nowHour: Int): ForecastConfig {
        val config = ForecastConfig()
        config.cellCount = 2
        config.forecastStartHour = 24
        config.forecastCellInterval = 24 - nowHour
        return config
    }

    fun configure(): ForecastConfig {
        val hourStep = this.hourStep

        if (debug) {
            Logger.debug("ForecastTimeLineConfigurator", "configure: today=" + this.today + ", maxCellCount=" + this.maxCellCount + ", nowHour=" + this.nowHour)
        }

        val hour = this.nowHour
        if (hour < 0 || hour >= 24) {
            throw IllegalStateException("Check failed.".toString())
        }

        var defaultHalfday = this.maxCellCount
        if (defaultHalfday < 2) {
            val strictMode = DebugFlags.strictMode
            if (strictMode) {
                throw IllegalStateException("Check failed.".toString())
            } else {
                return buildFallbackConfig(hour)
            }
        }

        if (!this.today) {
            var cellCount = defaultHalfday

            // Reduce the cell count until the day splits into equal intervals
            while (24 % (cellCount - 1) != 0) {
                --cellCount
            }

            val config = ForecastConfig()
            config.cellCount = cellCount
            // With maxCellCount 6 the loop stops at 5 cells because 24 % 4 == 0, giving a 6-hour
            // interval; a count of 2 always passes with one 24-hour interval.
            config.forecastCellInterval = 24 / (config.cellCount - 1)
            config.forecastStartHour = 0
            return config
        } else {
            val nextHalfday = MathUtil.alignToStep(hour, hourStep)
            val hoursLeft = 24 - nextHalfday
            val cellsLeft = defaultHalfday - 1

            // The aligned hour must be before 24, or no hours remain to divide.
            if (hoursLeft <= 0) {
                throw IllegalStateException("Check failed.".toString())
            }

            var bestInterval: Int = (hoursLeft.toFloat() / cellsLeft.toFloat()).toInt()

            // Drop cells until each interval is at least one hour long
            while (bestInterval < 1) {
                // Each pass lowers the count by one and divides the hours left by the new count
                // minus one; a pass that starts from 2 cells or fewer throws.
                val reducedCellCount = defaultHalfday - 1

                defaultHalfday -= 2
                if (defaultHalfday <= 0) {
                    throw IllegalStateException("Check failed.".toString())
                }

                bestInterval = (((24 - nextHalfday).toFloat()) / (defaultHalfday.toFloat())).toInt()
                defaultHalfday = reducedCellCount
            }

            var bestHour = 24
            var bestCellCount = defaultHalfday
            // Fixed from the count the loop above leaves; with 2 cells or fewer the widening loop
            // is skipped and the start stays at hour 24.
            val innerCells: Int = defaultHalfday - 2
            var done = false

            // Widen the interval until the cells counted back from midnight reach the start hour
            while (!done && defaultHalfday > 2) {
                if (innerCells <= 0) {
                    throw IllegalStateException("Check failed.".toString())
                }

                var spaceLeft = 24
                var innerHoursUsed  = 0

                while (spaceLeft > nextHalfday && innerHoursUsed < innerCells) {
                    spaceLeft -= bestInterval
                    ++innerHoursUsed
                }

                // Steps back when the last subtraction reached or passed the aligned hour, so the
                // first cell stays after it.
                if (spaceLeft <= nextHalfday) {
                    spaceLeft += bestInterval
                    --innerHoursUsed
                }

                // Example: aligned hour 13 and 5 cells give interval 2; stepping back from 24
                // stops at 18 with a gap of 5, so the interval becomes 3; the next pass reaches 15
                // with a gap of 2, giving 5 cells every 3 hours from 15.
                if (spaceLeft - nextHalfday > bestInterval) {
                    ++bestInterval
                } else {
                    bestHour = spaceLeft
                    bestCellCount = innerHoursUsed + 2
                    done = true
                }
            }

            if (debug) {
                Logger.debug("ForecastTimeLineConfigurator", "configure: cellCount=" + bestCellCount + ", forecastCellInterval=" + bestInterval)
            }

            val config = ForecastConfig()
            config.cellCount = bestCellCount
            config.forecastCellInterval = bestInterval
            config.forecastStartHour = bestHour

            return config
        }
    }

    companion object {
        private var debug = false
    }
}
