/*
 * Draws one day of the forecast row as a pressable tile: a title, a weather icon with temperature,
 * a lock image in limited mode, and an underline. doInit builds the children once. After that,
 * location changes, becoming visible and requestUpdate set the dirty flag, and onUpdate turns it
 * into one refreshContent call before it recolors and lays out. Motion and location listeners stay
 * attached only while the tile is shown, and the location listener also needs a stage; the theme
 * listener is attached only while the tile is on a stage. A release that a drag has not cancelled
 * opens the day through the panel.
 */
package app.forecast

import landscape.YoStage

import color.ColorTransforms as ColorMatrixUtil
import color.ColorUtils
import graphics.math.Vec2

import app.button.RsControl

import app.locale.DateNames
import app.locale.LocaleManager

import app.weather5.WeatherSprite
import kotlin.math.floor
import kotlin.math.abs

import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout

import app.location2.RefreshFlags

import device.DeviceInfo as Device

import ek.MeasureData
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer as RsButton

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener

import app.text.FontStyle
import app.text.TextField
import app.text.TextFieldFactory
import app.time.TimeFormat
import app.time.Moment
import app.time.TimeUtils
import app.core.UnitSystemManager
import weather.SkyUtil
import app.weather2.WeatherState
import app.weather2.WeatherPeriod
import app.button.ControlValidator
import app.core.UnitSystem
import app.location2.Location3
import app.location2.LocationInfo
import app.text.FontManager
import app.weather.ForecastWeather
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.ui.layout.Layout

/**
 * The panel supplies the location, forecast, icons and time bar that the tile reads, and it
 * receives the tile's selection and release callbacks.
 */
class DayTile(
    private val panel: ForecastPanel,
) : RsButton(LayoutContainer(createLayout())) {
    /**
     * Title and temperature color of the selected (focused) tile; white unless the skin says
     * otherwise.
     */
    var focusedTextColor: Int = 0xffffff
    /**
     * updateColors uses this in place of the theme color whenever isSelected() is true.
     */
    private val selectedColor: Int
        get() = focusedTextColor

    /**
     * First and last of the day tiles in the row; on tablets their outer top corner is rounded.
     */
    val isFirst: Boolean
        get() = parent?.getChildren()?.firstOrNull { it is DayTile } === this

    /**
     * Like isFirst, this compares identity with the last DayTile among the parent's children; it
     * is false when there is no parent.
     */
    fun isLast(): Boolean = parent?.getChildren()?.lastOrNull { it is DayTile } === this
    companion object {
        /**
         * This is called in the superclass constructor argument, before the instance exists, so it
         * cannot use any instance state.
         */
        private fun createLayout(): VerticalLayout {
            return VerticalLayout().apply {
                setHorizontalAlign(5)
                setVerticalAlign(2)
            }
        }
    }

    /**
     * Set by location changes, becoming visible, doInit and requestUpdate. onUpdate clears it and
     * calls refreshContent once, so several triggers between updates cost one rebuild.
     */
    private var dirty: Boolean = false

    lateinit var titleLabel: TextField
        private set

    lateinit var temperatureLabel: TextField
        private set

    /**
     * Both font styles are read in doInit and must be assigned before it runs. Large screens use
     * medium for the title, and compact tiles on other screens use small for the temperature
     * label.
     */
    lateinit var smallFontStyle: FontStyle

    lateinit var mediumFontStyle: FontStyle

    private lateinit var weatherIcon: WeatherSprite

    /**
     * Only doInit creates this, and only for non-compact tiles. It is touched only on the
     * non-compact path of refreshContent, so compact has to be settled before doInit.
     */
    private lateinit var limitedWeatherStub: DisplayObject

    private lateinit var selectionUnderline: ColorBox

    private lateinit var hackContentLayout: HorizontalLayout

    /**
     * Setting the same value again does nothing. A change flips the underline's visibility and
     * schedules an update. This is separate from isSelected(), which reads focusability.
     */
    var selected: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            selectionUnderline.setVisible(!value)
            invalidate()
        }

    var limitedMode: Boolean = false

    var compact: Boolean = false

    var highlighted: Boolean = false

    var marked: Boolean = false

    /**
     * The press start point in local coordinates, stored on every press start.
     */
    private var pressPoint: Vec2? = null

    private val tileName: String = "DayTile"

    /**
     * The moment this tile stands for: its local time gives the shown date, and its UTC time picks
     * the forecast interval.
     */
    val clock = Moment()
    private var currentWeather: WeatherState? = null

    /**
     * A single reusable measure that each computeTemperature call overwrites.
     */
    private val measure = MeasureData()

    /**
     * The last result of updateVisibility: true while the tile has a parent and is visible.
     */
    private var shown = false

    /**
     * Location changes that are neither full changes nor carry a weather change are ignored; any
     * other change marks the content dirty.
     */
    private val locationListener = ObjectEventListener { e: DeltaEvent ->
        val delta = e.delta as RefreshFlags
        if (!delta.all && delta.weatherDelta == null) return@ObjectEventListener
        dirty = true
        invalidate()
    }

    private var customTarget: DisplayObject? = null

    /**
     * Passing the same object again is ignored. Otherwise the skin is chosen again, because
     * selectSkin may return this target while the tile is pressed or selected.
     */
    fun setCustomTarget(dob: DisplayObject) {
        if (customTarget === dob) return
        customTarget = dob
        invalidateSkin()
    }

    var pressedIcon: DisplayObjectContainer? = null

    /**
     * Every event is dropped while the panel is not interactive. Otherwise a start begins a press,
     * a move goes to onIgnoredEvent, and an end finishes the press.
     */
    private val motionListener = ObjectEventListener { e: InputEvent ->
        if (!panel.isInteractive()) return@ObjectEventListener

        if (e.isStart()) {
            startPress(e)
        } else if (e.isSecondary()) {
            onIgnoredEvent(e)
        } else if (e.isEnd()) {
            endPress(e)
        }
    }

    /**
     * Any change of the stage's UI theme recolors the labels and the icon right away.
     */
    private val clockListener = ObjectEventListener<Any?> {
        updateColors()
    }

    // Drag detection (setDragDetection): a press that moves past the touch slop from where it
    // started counts as a drag, and dragged() cancels it, as the scroll controller's drag does.
    private var dragStart: Vec2? = null

    /**
     * Example: with a slop of 8 and a start at (10, 10), a move to (19, 10) is 9 away, which
     * exceeds 8, so dragged() fires once. The start is then cleared, so later moves in the same
     * press do nothing.
     */
    private val dragListener = ObjectEventListener<InputEvent> { e: InputEvent ->
        if (e.isStart()) {
            dragStart = Vec2(e.getLocalX(), e.getLocalY())
        } else if (e.isSecondary()) {
            val start = dragStart ?: return@ObjectEventListener
            val slop = Device.touchSlop()
            if (abs(e.getLocalX() - start.x) > slop || abs(e.getLocalY() - start.y) > slop) {
                dragStart = null
                dragged()
            }
        } else if (e.isEnd()) {
            dragStart = null
        }
    }

    /**
     * Turning detection off also forgets the start point, so a later move cannot fire from an old
     * press.
     */
    private fun setDragDetection(value: Boolean) {
        if (value) {
            getOnMotion().addListener(dragListener)
        } else {
            getOnMotion().remove(dragListener)
            dragStart = null
        }
    }

    /**
     * Drag detection is attached here for the tile's whole life, while updateVisibility attaches
     * and removes the motion listener separately.
     */
    init {
        setName("dayTile")

        setInteractive(true)
        buttonMode = true
        setDragDetection(true)
    }

    /**
     * Compact tiles return the panel to live time. Other tiles first move the panel to this tile's
     * local date, and then the selection is reported.
     */
    private fun openDetails() {
        if (compact) {
            panel.resetLiveDate()
        } else {
            panel.setStartDate(clock.getLocalTime())
        }
        panel.onTileSelected(this)
    }

    /**
     * This needs a stage for the color transform, so it runs from doInit. The lock image keeps its
     * shape, with its RGB multipliers set to 0.2.
     */
    private fun createLockOverlay(): DisplayObject {
        val display = YoStage.getInstance().uiAtlas
        val lockImage = display.requireRegion("lock")

        val lockLabel = TextureDisplayObject(lockImage)
        val colorTransform = this.requireStage().createColorTransform()
        ColorMatrixUtil.setBrightness(colorTransform, 0.2f)
        lockLabel.setColorTransform(colorTransform)
        return lockLabel
    }

    /**
     * Returns NaN in limited mode or when there is no interval, and NaN hides the label. Otherwise
     * the interval's temperature moves toward the next interval's by the elapsed fraction: an
     * interval from 12:00 to 18:00 with the clock at 14:00 gives a ratio of 2/6, about 0.33.
     * Without a next interval, the interval's own value is used.
     */
    private fun computeTemperature(interval: WeatherPeriod?): Float {
        if (limitedMode) return Float.NaN
        if (interval == null) return Float.NaN
        val measure = measure
        measure.set(interval.getWeather().temperature)
        val next = interval.next
        if (next != null) {
            val intervalRatio = (clock.getUtcTime() - interval.getStart()).toFloat() / (interval.getEnd() - interval.getStart() )
            measure.interpolate(next.getWeather().temperature, intervalRatio)
        }
        return measure.getValue()
    }

    /**
     * Formats the date with the language code of the current locale name.
     */
    private fun formatTime(timeMs: Long): String {
        val locale = LocaleManager.toLanguageCode(LocaleManager.getLocaleName())
        return DateNames.formatDate(timeMs, locale)
    }

    private fun startPress(e: InputEvent) {
        pressPoint = Vec2(e.getLocalX(), e.getLocalY())
        setPressed(true)
    }

    /**
     * Does nothing unless the tile is still pressed, so a press cancelled by dragged() never opens
     * the details. The panel hears of the release before the hit test. A release outside the tile,
     * or with button 3, stops there.
     */
    private fun endPress(e: InputEvent) {
        if (!isPressed()) return
        setPressed(false)
        panel.updateTileVisibility(this)
        if (!isHit()) return
        if (e.getButton() == 3) return
        openDetails()
    }

    private fun onIgnoredEvent(e: InputEvent) {
    }

    private fun subscribeMotion() {
        this.getOnMotion().addListener(motionListener)
    }

    private fun unsubscribeMotion() {
        this.getOnMotion().removeListener(motionListener)
    }

    /**
     * Returns early when there is no stage. The title takes the theme's minor color and alpha,
     * then the fixed warm color on a special day, then the focused color at full alpha when
     * isSelected(). Its alpha is halved when the world is disabled, so 0.8 becomes 0.4.
     */
    private fun updateColors() {
        if (this.getStage() == null) return
        val theme = this.requireStage().getUiManager()
        val now = clock.getLocalTime()

        val titleLabelColor = titleLabel
        var mainColor = theme.getColor("minorColor")
        val backgroundColor = theme.getColor("backgroundColor")
        var labelAlpha = theme.getFloat("alpha")
        if (panel.location.getCalendar().isSpecialDay(now)) {
            ColorUtils.toHsl(backgroundColor, panel.hsl)
            ColorUtils.toHsl(mainColor, panel.hsl)
            panel.hsl.setHue(0.02f)
            panel.hsl.setSaturation(0.6f)
            panel.hsl.setLightness(0.9f)
            mainColor = 0xFEDC8A
        }
        if (isSelected()) {
            mainColor = selectedColor
            labelAlpha = 1.0f
        }
        if (!isWorldEnabled) {
            labelAlpha *= 0.5f
        }
        titleLabelColor.setMultColor(mainColor)
        titleLabelColor.setAlpha(labelAlpha)

        // The temperature follows the title's rules, except that it never takes the special-day
        // color.
        val temperature = temperatureLabel
        mainColor = theme.getColor("minorColor")
        labelAlpha = theme.getFloat("alpha")
        if (isSelected()) {
            mainColor = selectedColor
            labelAlpha = 1.0f
        }
        if (!isWorldEnabled) {
            labelAlpha *= 0.5f
        }
        temperature.setMultColor(mainColor)
        temperature.setAlpha(labelAlpha)

        // The icon is drawn white at 0.9 scale. For example, a theme alpha of 0.8 gives 0.72, or
        // 0.36 when the world is disabled.
        var iconAlpha = theme.getFloat("alpha") * 0.9f
        if (!isWorldEnabled) {
            iconAlpha *= 0.5f
        }
        weatherIcon.setColor(0xFFFFFF)
        weatherIcon.setScale(0.9f)
        weatherIcon.setAlpha(iconAlpha)
    }

    private fun refreshContent() {
        if (compact) {
            updateCompactTitle()
        } else {
            updateWeatherContent()
        }
    }

    /**
     * Looks up the interval at the clock's UTC time. When there is none, the weather stays null
     * and the icon is hidden. The lock stub shows only in limited mode, and the content and the
     * stub's row are validated right away.
     */
    private fun updateWeatherContent() {
        val yrLocationForecast = panel.location.weather.forecast
        currentWeather = null
        val updateInterval = yrLocationForecast.findInterval(clock.getUtcTime())
        if (updateInterval != null) {
            currentWeather = updateInterval.getWeather()
        }
        val timeMs = clock.getLocalTime()
        titleLabel.setText(formatTime(timeMs))
        updateTemperatureLabel(updateInterval)
        updateWeatherIcon()
        limitedWeatherStub.setVisible(limitedMode)
        checkNotNull(getContent()).validate()
        (limitedWeatherStub.parent as LayoutContainer).validate()
    }

    /**
     * Listens only while shown and on a stage. The hasListener check keeps the listener from being
     * added twice, or removed when it is absent.
     */
    private fun syncLocationListener() {
        val shouldListen = shown && getStage() != null
        if (panel.location.onChange.hasListener(locationListener) == shouldListen) return
        if (shouldListen) {
            panel.location.onChange.addListener(locationListener)
        } else {
            panel.location.onChange.removeListener(locationListener)
        }
    }

    /**
     * The icon is hidden in limited mode or when there is no weather. A sky with nothing in it
     * gets a NaN phase.
     */
    private fun updateWeatherIcon() {
        val show = (!limitedMode && currentWeather != null)
        weatherIcon.setVisible(show)
        if (!show) return
        val weather = checkNotNull(currentWeather)
        weatherIcon.setWeather(weather, false)
        if (SkyUtil.isEmpty(weatherIcon.sky)) {
            weatherIcon.setPhase(Float.NaN)
        }
        (weatherIcon.parent as RsControl).validate()
    }

    /**
     * The value is formatted without a unit, and a degree sign is appended only when
     * hasDegreeSign() is false.
     */
    private fun updateTemperatureLabel(interval: WeatherPeriod?) {
        val label = temperatureLabel
        val temperature = computeTemperature(interval)
        val visible = !Float.isNaN(temperature) && !limitedMode
        label.setVisible(visible)
        if (!visible) return
        val temperatureString = UnitSystemManager.formatValue("temperature", temperature, false)
        label.setText(if (!UnitSystemManager.getUnitSystem().hasDegreeSign()) "${temperatureString}°" else temperatureString)
        (label.parent as RsControl).validate()
    }

    /**
     * Shows the weekday and day number instead of the weather, and puts the translated "Today" in
     * the temperature label. getDayOfWeek is treated as 1-based, so 1 picks the first short name.
     * For fa and ar the title becomes the plain weekday followed by the number. The row gap is 2.5
     * scaled, which is 5 at scale 2.
     */
    private fun updateCompactTitle() {
        val uiScale = this.requireStage().getUiManager().getDpiScale()
        val timeMs = clock.getLocalTime()
        val label = titleLabel
        val dayOfWeek = DateNames.getShortWeekdayNames()[TimeUtils.getDayOfWeek(timeMs) - 1]
        val dayNumber = TimeUtils.getDayOfMonth(timeMs).toString()
        val locale = LocaleManager.toLanguageCode(LocaleManager.getLocaleName())
        var title = TimeFormat.formatDayTitle(dayOfWeek, dayNumber, locale)
        if ("fa" == locale || "ar" == locale) {
            title = "$dayOfWeek $dayNumber"
        }
        hackContentLayout.setGap(uiScale * 2.5f)
        label.setX(0f)
        label.setText(title)
        weatherIcon.setVisible(false)
        (label.parent as RsControl).validate()
        checkNotNull(getContent()).validate()
        temperatureLabel.setText(LocaleManager.translate("Today"))
    }

    /**
     * Acts only when shown changes. Becoming shown attaches the motion listener and forces a
     * rebuild, so content missed while hidden catches up. Becoming hidden detaches the motion
     * listener.
     */
    private fun updateVisibility() {
        val visible = parent != null && isVisible()
        if (shown == visible) return
        shown = visible
        syncLocationListener()
        if (visible) {
            subscribeMotion()
            dirty = true
            invalidate()
        } else {
            unsubscribeMotion()
        }
    }

    /**
     * Focusability stands for selection here.
     */
    fun isSelected(): Boolean = isFocusable()

    // Marks the content dirty and validates right away.
    fun requestUpdate() {
        dirty = true
        validate()
    }

    /**
     * The panel's time bar is forced exactly while this tile is focusable.
     */
    override fun setFocusable(z: Boolean) {
        super.setFocusable(z)
        panel.setTimeBarForced(z)
    }

    /**
     * Rebuilds the skin only when the tile is visible and invalid.
     */
    fun validateSkin() {
        if (!isVisible()) return
        if (isInvalid()) updateSkin()
    }

    /**
     * Order of choice: the selected skin wins when the tile is focusable and that skin exists.
     * Then, when pressed or selected, the pressed icon is used in compact panel mode, or else the
     * custom target. Otherwise the default skin is used, which must exist or checkNotNull throws.
     */
    override fun selectSkin(): DisplayObject {
        val showAlternate = isPressed() || selected
        val alternate = getSelectedSkin()
        if (isSelected() && alternate != null) return alternate
        val pressedIcon = pressedIcon
        var target = customTarget
        if (showAlternate && pressedIcon != null && panel.isCompactMode()) return pressedIcon
        if (!showAlternate || target == null) {
            target = checkNotNull(getDefaultSkin())
        }
        return target
    }

    /**
     * Drops the motion listener and the weather. The theme listener is removed in doStageRemoved
     * instead.
     */
    override fun doDispose() {
        unsubscribeMotion()
        currentWeather = null
    }

    /**
     * Builds the tree once: the title on top, then a horizontal row with the icon, the temperature
     * and, for non-compact tiles, the lock stub. The underline sits on the tile itself and is 3
     * scaled units high. Marking dirty at the end makes the first update fill in the labels.
     */
    override fun doInit() {
        val stage = this.requireStage()
        val theme = stage.getUiManager()
        val uiScale = theme.getDpiScale()
        val layout = (getContent() as LayoutContainer).getLayout() as VerticalLayout
        layout.setGap(panel.maxDays)
        val baseStyle = (if (Device.isLargeScreen()) mediumFontStyle else smallFontStyle)

        val titleLabel = TextFieldFactory.create(stage.getFontManager(), baseStyle)
        titleLabel.setName("title")
        this.titleLabel = titleLabel
        val content = checkNotNull(getContent())
        content.addChild(titleLabel)

        hackContentLayout = HorizontalLayout()
        val hackContentContainer = LayoutContainer(hackContentLayout)
        hackContentContainer.setName("hc")
        hackContentLayout.setGap(0f)
        hackContentLayout.setPadding(0f)
        hackContentLayout.setVerticalAlign(2)
        content.addChild(hackContentContainer)

        weatherIcon = WeatherSprite(panel.iconResources.getWeatherIcons())
        weatherIcon.setName("sky_icon")
        hackContentContainer.addChild(weatherIcon)

        val tempStyle = (if (compact && !Device.isLargeScreen()) smallFontStyle else mediumFontStyle)
        val temperatureLabel = TextFieldFactory.create(stage.getFontManager(), tempStyle)
        temperatureLabel.setName("temperature")
        this.temperatureLabel = temperatureLabel
        temperatureLabel.setPivotX(floor(4 * uiScale))
        hackContentContainer.addChild(temperatureLabel)

        selectionUnderline = ColorBox()
        selectionUnderline.setColor(0xFFFFFF)
        selectionUnderline.setAlpha(0.5f)
        selectionUnderline.setHeight(3 * uiScale)
        addChild(selectionUnderline)

        if (!compact) {
            limitedWeatherStub = createLockOverlay()
            hackContentContainer.addChild(limitedWeatherStub)
        }

        dirty = true
        invalidate()
    }

    /**
     * Visibility is checked again first; then the theme listener is attached and the location
     * listener is synced with the new stage.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
        requireStage().getUiManager().getOnChange().addListener(clockListener)
        syncLocationListener()
    }

    /**
     * The theme listener is detached before super.doStageRemoved, while requireStage still finds
     * the stage.
     */
    override fun doStageRemoved() {
        requireStage().getUiManager().getOnChange().removeListener(clockListener)
        updateVisibility()
        syncLocationListener()
        super.doStageRemoved()
    }

    /**
     * Cancels the press so that the following release does not open the details.
     */
    override fun dragged() {
        super.dragged()
        setPressed(false)
    }

    override fun isVisible(): Boolean = super.isVisible()

    override fun onOtherKey(e: KeyEvent2) {
        // Key code 20 moves the focus down to the time bar.
        if (e.getAction() == 0 && e.getKeyCode() == 20 && e.getRepeatCount() == 0) {
            panel.timeBar.setFocused(true)
            e.consumed = true
        } else {
            super.onOtherKey(e)
        }
    }

    /**
     * Content is rebuilt only when dirty, but spacing, underline placement and colors run on every
     * update. The left padding is 4 scaled units on small or narrow stages and 7 otherwise, which
     * is 8 or 14 at scale 2.
     */
    override fun onUpdate() {
        if (dirty) {
            dirty = false
            refreshContent()
        }

        val stage = this.requireStage()
        val theme = stage.getUiManager()
        val uiScale = theme.getDpiScale()
        var spacing = 4 * uiScale
        val isLight = Device.isSmallScreen() || stage.isNarrow()
        if (!isLight) {
            spacing = 7 * uiScale
        }
        hackContentLayout.setPaddingLeft(spacing)

        // Keeps the underline flush with the bottom edge and as wide as the tile.
        selectionUnderline.setY(getHeight() - selectionUnderline.getHeight())
        selectionUnderline.setWidth(getWidth())

        updateColors()
        super.onUpdate()
    }

    override fun getStyleName(): String = tileName

    /**
     * Setting the same value again is ignored. A change runs updateVisibility again to attach or
     * detach the listeners.
     */
    override fun setVisible(z: Boolean) {
        if (super.isVisible() == z) return
        super.setVisible(z)
        updateVisibility()
    }

    // The skins of the button design this tile was written for, held by SkinnedContainer: the
    // default skin is its up skin (SkinFactory's skin), the selected skin its over skin, which
    // SkinFactory sets as disabledSkin (the focused look, as on RsButton).

    var disabledSkin: DisplayObject?
        get() = overSkin
        set(value) {
            overSkin = value
        }

    private fun getSelectedSkin(): DisplayObject? = overSkin

    private fun getDefaultSkin(): DisplayObject? = currentUpSkin

    private fun invalidateSkin() = invalidate3()
}

// The names this file reads for members that the tree holds under other names.

/** The whole location changed. */
private val RefreshFlags.all: Boolean
    get() = allChanged

/** The weather part of the change, null when the weather did not change. */
private val RefreshFlags.weatherDelta: Any?
    get() = weatherChanged

private fun FunctionSignal.hasListener(listener: ObjectEventListener<*>): Boolean = containsListener(listener)

/** A colour of the stage's UI theme (the int property of that name). */
private fun ControlValidator.getColor(name: String): Int = getIntProperty(name)

private fun ControlValidator.getFloat(name: String): Float = getFloatProperty(name)

private fun ControlValidator.getOnChange(): FunctionSignal = changeEvent

/**
 * The location's calendar of special days: its info on the location's thread, whose
 * isSeasonMatch knows them (1 Halloween, 2 St Valentine's, 3 April fools, 4 Easter, 5 the
 * location's own day). Null while no location is selected.
 */
private fun Location3.getCalendar(): LocationInfo? = pendingInfo

/**
 * Returns false when there is no calendar. Otherwise it is true if any of kinds 1 through 5
 * matches the time.
 */
private fun LocationInfo?.isSpecialDay(time: Long): Boolean {
    val info = this ?: return false
    return (1..5).any { info.isSeasonMatch(time, it) }
}

private fun RenderStage.createColorTransform(): FloatArray = ColorMatrixUtil.create()

/**
 * A narrow stage: under 360 dp wide (the width under which DeviceInfo calls the layout compact).
 */
private fun RenderStage.isNarrow(): Boolean = getPixelWidth() / getUiManager().getDpiScale() < 360f

/** Brightness is the rgb multiplier of the transform (as ColorTransforms.brightness makes it). */
private fun ColorMatrixUtil.setBrightness(ct: FloatArray, value: Float) {
    ct[0] = value
    ct[1] = value
    ct[2] = value
}

private fun WeatherPeriod.getWeather(): WeatherState = data

private fun ForecastWeather.findInterval(time: Long): WeatherPeriod? = getIntervalAt(time)

private fun Moment.getUtcTime(): Long = getGmt()

private fun MeasureData.set(p: MeasureData) = copyFrom(p)

/** Moves the value toward [p]'s by the fraction [k]. */
private fun MeasureData.interpolate(p: MeasureData, k: Float) = add(p, k)

private fun DateNames.getShortWeekdayNames(): List<String> = getShortDayNames()

private fun TimeFormat.formatDayTitle(dayOfWeek: String, dayNumber: String, locale: String): String =
    formatDayDate(dayOfWeek, dayNumber, locale)

private fun TextFieldFactory.create(fontManager: FontManager, style: FontStyle): TextField =
    createTextField(fontManager, style)

private fun UnitSystemManager.formatValue(aspect: String, value: Float, showUnit: Boolean): String =
    formatAspectWithUnit(aspect, value, showUnit)

private fun UnitSystemManager.getUnitSystem(): UnitSystem = currentSystem()

/**
 * Whether the unit system handles the degree sign itself, so the tile adds none: the systems that
 * hide it (isDegreeSignHidden), as WeatherFormatter does.
 */
private fun UnitSystem.hasDegreeSign(): Boolean = isDegreeSignHidden()

private fun LayoutContainer.getLayout(): Layout = layout

/**
 * Lets the Float.isNaN(x) call form compile as a Kotlin extension.
 */
private fun Float.Companion.isNaN(value: Float): Boolean = value.isNaN()
