package app.weather.inspector

import app.analytics.Logger
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.landscape.effects.TimeLabel
import app.locale.LocaleManager
import app.text.TextField
import app.text.TextFieldFactory
import app.weather2.WeatherFormatter

abstract class InspectorPart {

    protected lateinit var inspector: WeatherInspector
    private var attached = false

    fun attach(inspector: WeatherInspector, parent: DisplayObjectContainer) {
        // attached is set before prepare and update, so isAttached is already true while they run.
        attached = true
        this.inspector = inspector
        prepare()
        update()
        // The view is added only after update, so it is first shown with current data.
        parent.addChild(getView())
    }

    fun detach() {
        release()
        detachView()
    }

    private fun detachView() {
        // This guard makes detach safe to call twice. Note that release still runs each time.
        if (!attached) return

        attached = false
        val view: DisplayObject = getView()
        val parent = view.parent
        // A view with no parent is reported instead of failing, and attached stays false either
        // way.
        if (parent != null) {
            parent.removeChild(view)
        } else {
            Logger.setProperty("this", "" + this)
            val exc = NullPointerException("parent is null")
            Logger.recordException(exc)
        }
    }

    abstract fun prepare()
    abstract fun getView(): DisplayObject
    abstract fun release()
    abstract fun update()
    open fun applyColors() {}
    fun isAttached(): Boolean {
        return attached
    }
}

/**
 * A part that is one line of text in the inspector's font, left aligned; it is hidden while
 * [readText] gives null.
 */
abstract class TextRowPart(private val placeholder: String) : InspectorPart() {
    private val field = lazy { createField() }

    private fun createField(): TextField {
        val t = inspector.createText(placeholder)
        t.alignment = 0
        return t
    }

    protected fun getTextField(): TextField = field.value

    /** The line to show for the inspector's moment, or null to hide the part. */
    protected abstract fun readText(): String?

    override fun prepare() {
    }

    override fun release() {
    }

    override fun getView(): DisplayObject = getTextField()

    override fun update() {
        val text = readText()
        getTextField().isVisible = text != null
        if (text != null) getTextField().text = text
        applyColors()
    }

    override fun applyColors() {
        getTextField().multColor = inspector.getContentColor()
        getTextField().alpha = inspector.getContentAlpha()
    }
}

/** The weather's description ("Light rain"); "Description ?" while there is no reading. */
class DescriptionWidget : TextRowPart("[description]") {
    override fun readText(): String = WeatherFormatter.formatDescription(inspector.momentModel.momentWeather)
}

/** "Feels like -5°"; the part is hidden when the weather gives no apparent temperature. */
class FeelsLikeWidget : TextRowPart("[feelsLike]") {
    override fun readText(): String? {
        val w = inspector.momentModel.momentWeather
        if (!w.hasData || w.feelsLike.error != null || w.feelsLike.value.isNaN()) return null
        return WeatherFormatter.formatFeelsLike(w)
    }
}

/** "Humidity 65%", with "?" while there is no reading. */
class HumidityWidget : TextRowPart("[humidity]") {
    override fun readText(): String = WeatherFormatter.formatHumidity(inspector.momentModel.momentWeather)
}

/** "Water 18°", the swimming water temperature; hidden where the weather gives none. */
class WaterWidget : TextRowPart("[water]") {
    override fun readText(): String? {
        val w = inspector.momentModel.momentWeather
        val reading = w.water.swimmingTemperature
        if (!w.hasData || reading.error != null || reading.value.isNaN()) return null
        return LocaleManager.getString("Water") + " " + WeatherFormatter.formatTemperatureOf(w, reading, false, false)
    }
}

/** "UV index 7"; hidden unless the weather has a valid UV reading. */
class UvIndexWidget : TextRowPart("[uvIndex]") {
    override fun readText(): String? {
        val w = inspector.momentModel.momentWeather
        if (!w.hasData || !w.uvIndex.isValid()) return null
        return LocaleManager.getString("UV index") + " " + w.uvIndex.value
    }
}

/** "Visibility 10 km" (or "Unlimited"); hidden while there is no weather. */
class VisibilityWidget : TextRowPart("[visibility]") {
    override fun readText(): String? {
        val w = inspector.momentModel.momentWeather
        if (!w.hasData) return null
        return WeatherFormatter.formatVisibility(w)
    }
}

/** "Dew point 12°"; hidden where the weather gives no dew point. */
class DewPointWidget : TextRowPart("[dewPoint]") {
    override fun readText(): String? {
        val w = inspector.momentModel.momentWeather
        val dewPoint = w.getDewPoint()
        if (!w.hasData || dewPoint.error != null || dewPoint.value.isNaN()) return null
        return WeatherFormatter.formatDewPoint(w)
    }
}

/**
 * "Day length 12:34", from sunrise to sunset of the moment's day (a polar day gives 24:00, a polar
 * night 0:00).
 */
class DayLengthWidget : TextRowPart("[dayLength]") {
    override fun readText(): String {
        val range = inspector.momentModel.seasonModel.getSunRiseSet()
        val minutes = ((range.end - range.start) / 60000L).coerceAtLeast(0L)
        val text = (minutes / 60).toString() + ":" + (minutes % 60).toString().padStart(2, '0')
        return LocaleManager.getString("Day length") + " " + text
    }
}

/** The air temperature in the inspector's huge font, centred on the main page ("-5°", "?"). */
class TemperatureWidget : InspectorPart() {
    private val field = lazy { createField() }

    private fun createField(): TextField {
        val t = TextFieldFactory.createTextFieldWithDefaultManager(inspector.hugeFontStyle)
        t.name = "temperature"
        return t
    }

    override fun prepare() {
    }

    override fun release() {
    }

    override fun getView(): DisplayObject = field.value

    override fun update() {
        field.value.text = WeatherFormatter.formatAirTemperature(inspector.momentModel.momentWeather, false)
        applyColors()
    }

    override fun applyColors() {
        field.value.multColor = inspector.getContentColor()
        field.value.alpha = inspector.getContentAlpha()
    }
}

/**
 * The moment's local time at the top left of the main page; the label ticks on its own while the
 * moment is live.
 */
class TimePart : InspectorPart() {
    private val label = lazy { TimeLabel(inspector.momentModel.moment) }

    override fun prepare() {
        label.value.setActive(true)
    }

    override fun release() {
        label.value.setActive(false)
    }

    override fun getView(): DisplayObject = label.value

    override fun update() {
        label.value.invalidate()
    }
}
