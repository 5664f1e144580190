/*
 * Maps each sprite request to a concrete sheet class while returning a base type, so callers
 * depend only on that base type.
 */
package app.tuning

import app.sky.clouds.CloudSheetLayer
import app.sky.clouds.DoubleBitmapCloudSheet
import stars.StarSheet
import stars.StarSheetBase
import app.weather.precip.ParticleSheet
import app.weather.precip.RainSheet
import app.weather.precip.SnowSheet
import app.weather.precip.WeatherSheet
import rs.lib.mp.pixi.MpTexture

object SpriteFactory {
    fun createPlainSprite(texture: MpTexture): DoubleBitmapCloudSheet = CloudSheetLayer(texture)

    fun createTintedSprite(texture: MpTexture): WeatherSheet = RainSheet(texture)

    fun createAnimatedSprite(texture: MpTexture): ParticleSheet = SnowSheet(texture)

    fun createMaskedSprite(texture: MpTexture): StarSheetBase = StarSheet(texture)
}
