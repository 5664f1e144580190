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
) {
    /**
     * The form the Java catalog (ActivityCatalog) calls: each bit set in [defaults] (bit 0 seasons
     * up to bit 7 ignoreOvercast) takes that parameter's default in place of the value passed;
     * [unused] is always null.
     */
    constructor(
        seasons: List<String>?, clouds: List<String>?, temp: IntRange?, waterTemp: IntRange?,
        hour: IntRange?, ignoreSleep: Boolean, ignorePrecip: Boolean, ignoreOvercast: Boolean,
        defaults: Int, unused: Any?
    ) : this(
        if ((defaults and 1) != 0) SeasonMap.seasonIds else seasons!!,
        if ((defaults and 2) != 0) emptyList() else clouds!!,
        if ((defaults and 4) != 0) IntRange(Int.MIN_VALUE, Int.MAX_VALUE) else temp!!,
        if ((defaults and 8) != 0) IntRange(Int.MIN_VALUE, Int.MAX_VALUE) else waterTemp!!,
        if ((defaults and 16) != 0) IntRange(Int.MIN_VALUE, Int.MAX_VALUE) else hour!!,
        if ((defaults and 32) != 0) false else ignoreSleep,
        if ((defaults and 64) != 0) true else ignorePrecip,
        if ((defaults and 128) != 0) true else ignoreOvercast
    )
}
