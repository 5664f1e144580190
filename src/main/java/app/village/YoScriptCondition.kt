package app.village

import app.seasons.SeasonMap

/**
 * Defaults leave a condition open to every season, temperature and hour; the
 * Int.MIN_VALUE..Int.MAX_VALUE ranges cover every Int.
 */
internal data class YoScriptCondition(
    val seasons: List<String> = SeasonMap.seasonIds,
    val clouds: List<String> = emptyList(), val temp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    val waterTemp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    val hour: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    val ignoreSleep: Boolean = false,
    val ignorePrecip: Boolean = true,
    val ignoreOvercast: Boolean = true
)
