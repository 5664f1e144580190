package app.forecast

import app.button.RsControl
import app.core.UnitSystemManager
import color.ColorTransform
import landscape.YoStage
import rs.lib.mp.pixi.AtlasUvMapper
import app.location2.Location3
import app.text.FontStyle
import app.time.Moment
import app.time.TimeUtils
import chart.temperature.TimeBar
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.pixi.KeyEvent2
import rs.core.event.ObjectEventListener

/**
 * The row of forecast day tiles. [dateModel] is the moment the panel shows: a tap on a tile moves
 * it to the tile's day (or back to now for a compact tile), and whoever listens to
 * dateModel.onChange passes it on to the screen's moment.
 */
class ForecastPanel(val location: Location3) : RsControl() {

    val dateModel = Moment()

    /**
     * Number of day tiles in the row.
     */
    val maxDays = 10

    var sideMargin = 0
    var leftPadding = 0
    var rightPadding = 0

    /**
     * Tiles from this index on show the limited (unpaid) state; -1 when no tile is limited.
     */
    var highlightIndex = -1
        set(value) {
            if (field == value) return
            field = value
            updateLimitedTiles()
        }

    /**
     * The time bar under the panel; key down on a tile moves the focus there.
     */
    lateinit var timeBar: TimeBar
        private set

    lateinit var mediumFontStyle: FontStyle
        private set

    private var compactMode = false
    private var focused = false
    private var timeBarForced = false
    private var backgroundVisible = true
    private var backgroundColor = 0
    private var dimAlpha = 1f
    private val tiles = ArrayList<DayTile>()

    /** Scratch HSL colour the tiles work their special-day colours in. */
    val hsl = ColorTransform()

    /** Where the tiles take their weather icon frames from. */
    val iconResources = IconResources()

    /**
     * The weather icon frames: the stage's UI atlas regions "weather_icons_..." in name order, as
     * the time bar's weather layer takes them.
     */
    class IconResources {
        private var weatherIcons: Array<AtlasUvMapper>? = null

        fun getWeatherIcons(): Array<AtlasUvMapper> =
            weatherIcons ?: YoStage.getInstance().uiAtlas.collectRegions("weather_icons_").also { weatherIcons = it }
    }
    private var selectedTile: DayTile? = null

    /** The stage's keys come to onKey while the panel is on stage. */
    private val keyListener = PanelKeyDispatcher(this)

    /** A unit change formats the tiles' temperatures anew, on the panel's thread. */
    private val unitsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            getThreadController().post { for (tile in tiles) { tile.invalidate(); tile.requestUpdate() } }
        }
    }

    init {
        setName("forecastPanel")
        // The skin factory styles the panel under this name.
        setStyleName("ForecastPanel")
        setInteractive(true)
        for (i in 0 until maxDays) {
            val tile = DayTile(this)
            tiles.add(tile)
            addChild(tile)
        }
        dateModel.onChange.connectFunction {
            updateTileDays()
            true
        }
        // The tiles take their days at once: the live moment of a location in this zone (UTC)
        // equals the panel's own, so assigning it to dateModel changes nothing and fires no change.
        updateTileDays()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        UnitSystemManager.changeEvent.add(unitsListener)
        requireStage().childEvents.connectFunction(keyListener)
    }

    override fun doStageRemoved() {
        UnitSystemManager.changeEvent.remove(unitsListener)
        requireStage().childEvents.disconnectFunction(keyListener)
        super.doStageRemoved()
    }

    fun setTimeBar(value: TimeBar) {
        timeBar = value
    }

    fun setTimeBarForced(value: Boolean) {
        timeBarForced = value
    }

    fun isTimeBarForced(): Boolean = timeBarForced

    fun setCompactMode(value: Boolean) {
        if (compactMode == value) return
        compactMode = value
        for (tile in tiles) tile.compact = value
        invalidate()
    }

    fun isCompactMode(): Boolean = compactMode

    /**
     * Focused, the tiles take part in the stage's key focus.
     */
    fun setFocused(value: Boolean) {
        focused = value
        for (tile in tiles) tile.setFocusRequested(value)
    }

    fun isFocused(): Boolean = focused

    fun setBackgroundVisible(value: Boolean) {
        backgroundVisible = value
        invalidate()
    }

    fun setBackgroundColor(value: Int) {
        backgroundColor = value
    }

    fun setDimAlpha(value: Float) {
        dimAlpha = value
    }

    fun setMediumFontStyle(value: FontStyle) {
        mediumFontStyle = value
        for (tile in tiles) tile.mediumFontStyle = value
        invalidate()
    }

    /**
     * Moves the shown moment to the day that holds [localTime], keeping the time of day.
     */
    fun setStartDate(localTime: Long) {
        val timeOfDay = dateModel.localTime - dayStartOf(dateModel.localTime)
        dateModel.setLocalTime(dayStartOf(localTime) + timeOfDay)
    }

    /**
     * Moves the shown moment back to the present.
     */
    fun resetLiveDate() {
        dateModel.setGmt(TimeUtils.nowGmt())
    }

    fun onTileSelected(tile: DayTile) {
        selectedTile?.selected = false
        tile.selected = true
        selectedTile = tile
    }

    /**
     * A tile that was pressed and released is laid out again, so its pressed look goes away.
     */
    fun updateTileVisibility(tile: DayTile) {
        tile.invalidate()
    }

    fun onKey(event: KeyEvent2) {
        // Only a key down on a focused tile, while the time bar (which takes left and right) is not focused.
        if (event.getAction() != 0 || !hasFocus() || timeBar.isFocused()) return
        val index = tiles.indexOf(selectedTile)
        // Left and right (key codes 21 and 22) move the selection one day.
        val next = when (event.getKeyCode()) {
            21 -> index - 1
            22 -> index + 1
            else -> return
        }
        if (next < 0 || next >= tiles.size) return
        val tile = tiles[next]
        setStartDate(tile.clock.localTime)
        onTileSelected(tile)
    }

    private fun dayStartOf(localTime: Long): Long = TimeUtils.startOfDay(localTime)

    private fun updateTileDays() {
        val today = dayStartOf(TimeUtils.getTimeWithOffset(dateModel.getTimeZone()))
        val shownDay = dayStartOf(dateModel.localTime)
        selectedTile = null
        for (i in tiles.indices) {
            val tile = tiles[i]
            val day = today + i * DAY_MS
            // The tile's clock runs in the location's zone, so its UTC time finds the day's
            // forecast interval.
            tile.clock.setTimeZone(location.getTimeZone())
            tile.clock.setLocalTime(day + DAY_MS / 2)
            // The tile shows its selection once laid out (onUpdate): its underline is made on stage.
            if (day == shownDay) selectedTile = tile
        }
        updateLimitedTiles()
        invalidate()
    }

    private fun updateLimitedTiles() {
        for (i in tiles.indices) {
            tiles[i].limitedMode = highlightIndex >= 0 && i >= highlightIndex
        }
    }

    override fun onUpdate() {
        val count = tiles.size
        if (count == 0) return
        val w = getWidth() - sideMargin * 2 - leftPadding - rightPadding
        // The row shows as many whole days as fit, from today, each tile sharing the width and at
        // least as wide as the widest title or icon-and-temperature row.
        for (tile in tiles) tile.validate()
        val contentWidth = tiles.maxOf { tile -> tile.getContent()!!.children.maxOfOrNull { it.width } ?: 0f }
        val shownCount = if (timeColumnWidth > 0f) count else floor(w / ceil(contentWidth)).toInt().coerceIn(1, count)
        val tileWidth = if (timeColumnWidth > 0f) timeColumnWidth else floor(w / shownCount)
        var x = (sideMargin + leftPadding).toFloat()
        var height = 0f
        for ((i, tile) in tiles.withIndex()) {
            tile.setVisible(i < shownCount)
            tile.setWidth(tileWidth)
            tile.validate()
            if (tile.isInitialized()) tile.selected = tile === selectedTile
            tile.setX(x)
            tile.setY(0f)
            x += tileWidth
            height = max(height, tile.getHeight())
        }
        // The panel is as high as its tiles; the screen stacks the time bar under it.
        applySize(getWidth(), height, false)
    }

    /**
     * Width of one day's column (tile); 0 shares the panel's width among the days.
     */
    private var timeColumnWidth = 0f

    fun setTimeColumnWidth(value: Float) {
        if (timeColumnWidth == value) return
        timeColumnWidth = value
        invalidate()
    }

    /**
     * Whether the panel may be folded away by its screen (the phone's); the tablet keeps it open.
     */
    var isCollapsible = true
        private set

    fun setCollapsible(value: Boolean) {
        isCollapsible = value
    }

    companion object {
        private const val DAY_MS = 86400000L

        /**
         * Set by the host under tests.
         */
        @JvmStatic
        var isTestMode = false
    }
}
