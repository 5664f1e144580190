package app.weather5

import app.button.RsControl
import app.weather2.WeatherIconCodes
import app.weather2.WeatherIconPicker
import app.weather2.WeatherState
import weather3.Sky
import landscape.YoStage
import app.analytics.Logger
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.TextureDisplayObject

class WeatherSprite(private val subTextures: Array<AtlasUvMapper>) : RsControl() {
    private var mainSprite: TextureDisplayObject? = null
    private var overlaySprite: TextureDisplayObject? = null

    var currentIndex = -1

    private var _timestamp: Long = 0
    var timestamp: Long
        get() = _timestamp
        set(value) {
            _timestamp = value
            // Zero is still stored; it is only logged as an error.
            if (value == 0L) {
                Logger.logException(IllegalStateException("value is 0"))
            }
        }

    private var _temperature: Float = Float.NaN
    var temperature: Float
        get() = _temperature
        set(value) {
            // Equal values skip the alpha update; NaN never equals itself, so setting NaN always
            // re-runs it.
            if (_temperature == value)
                return
            _temperature = value
            updateAlphas()
        }

    fun applyWeather(weather: WeatherState, tomorrow: Boolean) {
        val index = WeatherIconPicker().iconCodeFor(weather, tomorrow)
        showFrame(index)

        val obs = weather.sky.reading
        // An invalid reading stores NaN, and mapOpacity turns that into the alpha.
        temperature = if (obs.isValid()) obs.value else Float.NaN
    }

    /** The sky of the weather shown last through setWeather, null before. */
    var sky: Sky? = null
        private set

    private var moonPhase = Float.NaN

    /** Shows [weather] (the forecast tiles' name for applyWeather) and keeps its sky. */
    fun setWeather(weather: WeatherState, tomorrow: Boolean) {
        sky = weather.sky
        applyWeather(weather, tomorrow)
    }

    /**
     * Moon phase (0..1) of a night icon, NaN for none. The icon frames draw no moon, so the phase
     * is only held (getPhase).
     */
    fun setPhase(value: Float) {
        moonPhase = value
    }

    fun getPhase(): Float = moonPhase

    fun setFrameByName(value: String) {
        val index = WeatherIconCodes.withIntensity(currentIndex, value)
        showFrame(index)
    }

    private fun showFrame(index: Int) {
        // This early return applies only while the control is visible, so showing the same frame
        // again restores visibility.
        if (currentIndex == index && visible)
            return

        // The unsupported code and -1 hide the control and leave currentIndex and the textures as
        // they were.
        val show = (index != WeatherIconCodes.unsupported
                && index != -1)
        visible = show
        if (!show)
            return

        if (currentIndex == index)
            return
        currentIndex = index

        val subTexture = subTextures[index]
        var sprite = mainSprite
        if (sprite == null) {
            sprite = TextureDisplayObject(subTexture)
            sprite.mode = 2
            this.addChild(sprite)
            mainSprite = sprite
        } else {
            sprite.setTexture(subTexture)
        }
        // Reset to opaque here; updateAlphas runs again below only for precipitation frames.
        sprite.alpha = 1f

        val isPrecipitation = WeatherIconCodes.isPrecipitation(index)
        val isThunderStorm = index == WeatherIconCodes.thunderstorm
        // Non-thunderstorm precipitation icons draw a precipitation-cloud overlay on top; it is
        // created on first use and hidden for other frames.
        if (isPrecipitation && !isThunderStorm) {
            val cloudSprite = overlaySprite ?: run {
                val s = subTextures[WeatherIconCodes.precipitationCloud]
                val sprite = TextureDisplayObject(s)
                sprite.mode = 2
                this.addChild(sprite)
                overlaySprite = sprite
                sprite
            }
            val cloudIndex = WeatherIconCodes.precipitationCloud
            cloudSprite.setTexture(subTextures[cloudIndex])
            cloudSprite.visible = true
            updateAlphas()
        } else {
            overlaySprite?.visible = false
        }
        // The control takes the main sprite's size; the overlay is not counted.
        setSize(sprite.width, sprite.height)
    }

    private fun updateAlphas() {
        val alpha = WeatherIconCodes.mapOpacity(temperature)
        mainSprite?.alpha = alpha
        overlaySprite?.alpha = alpha
    }

    val label: String get() = WeatherIconCodes.intensityOf(currentIndex)

}

/**
 * The sky's cloud cover (0 clear to 1 overcast) as a reading: invalid while the answer gave no
 * clouds.
 */
private val Sky.reading: CloudCoverReading
    get() = CloudCoverReading(if (clouds.isProvided() && clouds.value != null) cloudCover else Float.NaN)

private class CloudCoverReading(val value: Float) {
    fun isValid(): Boolean = !value.isNaN()
}
