package app.weather.inspector

import app.moment.AstroModel
import app.moment.SeasonModel
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.pixi.UiAtlas
import kotlin.math.PI
import kotlin.math.cos

/**
 * The lookups the inspector's parts make on the stage atlas and on the moment's sun and moon, in
 * the form they call them.
 */

/** A new sprite of the atlas region [name]; throws when the atlas has no such region. */
internal fun UiAtlas.findTexture(name: String): TextureDisplayObject = getSprite(name)

/** Local sunrise and sunset of the moment's day; 0 where the sun does not rise or set. */
internal class DaySunTimes(val sunrise: Long, val sunset: Long)

internal fun SeasonModel.getSunTimes(): DaySunTimes {
    val range = getSunRiseSet()
    return DaySunTimes(range.getSunrise(), range.getSunset())
}

/** True at a location south of the equator, where the moon is seen the other way up. */
internal val SeasonModel.isSouthern: Boolean
    get() = getSunRiseSet().earthPosition.latitude < 0.0

/** The moon as the inspector shows it: the lit fraction of its disc, 0..1. */
internal class MoonLight(val illumination: Double)

/**
 * The moon of the moment: the lit fraction follows from the phase (0 new, 0.5 full) as
 * (1 - cos(2 pi phase)) / 2.
 */
internal fun AstroModel.getMoon(): MoonLight {
    ensureComputed()
    val phase = sunMoonState.phase
    return MoonLight((1.0 - cos(2.0 * PI * phase)) / 2.0)
}
