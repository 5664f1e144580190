/*
 * Shows one moment's weather as pages that scroll sideways. The first page has the time, air
 * temperature and wind at the top, with two-column rows of parts below them, and later pages hold
 * the parts that do not fit. Parts are made from keyed factories on first use and cached by key.
 * onUpdate places them in key order, moves views between pages and adds or drops pages as needed.
 * Listeners on the moment, the unit system and the locale either refresh the part values or force
 * a new layout. doInit must run before onUpdate does any layout, because the header parts and the
 * first page are created there.
 */
package app.weather.inspector

import app.button.RsControl
import app.button.ScrollController
import backgrounds.Background
import rs.lib.mp.ui.LayoutContainer
import app.core.UnitSystemManager
import app.landscape.effects.TimeLabel
import app.locale.LocaleManager
import app.time.TimeService
import inspector.MomentContainer
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import app.text.FontStyle
import app.text.TextField
import app.text.TextFieldFactory
import app.moment.MomentModel
import app.moment.MomentDelta
import kotlin.math.floor

class WeatherInspector(momentModel: MomentModel) : MomentContainer(momentModel) {
    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var hugeFontStyle: FontStyle
    lateinit var windFontStyle: FontStyle
    private lateinit var mainPage: RsControl
    private lateinit var temperaturePart: TemperatureWidget
    private lateinit var timePart: TimePart
    private lateinit var windPart: WindPart

    private var pageSpacing = 0
    private var inspectorStyleName = "PhoneInspector"

    var textColor = 0xFFFFFF
    private val partCache: MutableMap<String, InspectorPart> = HashMap()

    init {
        setName("PhoneInspector")
        // Rows per page that onUpdate uses; the first page gets fewer rows because the header
        // parts take its top.
        rowCount = 4
    }

    private fun createPart(key: String): InspectorPart {
        // Every entry in keys has a factory registered in the companion, so this fails only for a
        // key outside that list.
        val factory = partFactories[key] ?: error("Required value was null.")
        return factory.invoke()
    }

    /**
     * Used by TextRowPart, so fontStyle must be set before the first text part is created;
     * textColor is only a starting colour, since applyColors later replaces it with the style
     * colour.
     */
    fun createText(text: String): TextField {
        val result = TextFieldFactory.createTextFieldWithDefaultManager(fontStyle)
        result.text = text
        result.multColor = textColor
        return result
    }

    private fun positionContent(position: Float) {
        // The page strip follows the scroll controller's position, floored to whole pixels.
        getScrolledContainer().x = floor(position + 0f)
    }

    /**
     * Each key gets one part that is reused by every layout until doBeforeChildrenDispose clears
     * the cache.
     */
    private fun getPart(key: String): InspectorPart {
        val part = partCache[key]
        return if (part != null) {
            part
        } else {
            createPart(key).also { partCache[key] = it }
        }
    }

    /**
     * The header parts always update. Cached parts update only while attached, because a part that
     * was never attached has no inspector set and would fail reading the moment.
     */
    private fun refreshAllParts() {
        temperaturePart.update()
        windPart.update()

        for ((_, value) in partCache) {
            if (value.isAttached()) {
                value.update()
            }
        }

        invalidate()
    }

    override fun createShape(): TextField {
        return temperaturePart.getView() as TextField
    }

    /**
     * Returns null before doInit has created timePart, since reading that lateinit field earlier
     * would throw.
     */
    override fun createLayoutModel(): TimeLabel? {
        if (isInitialized()) {
            return timePart.getView() as TimeLabel
        }
        return null
    }

    override fun onContentChanged() {
        temperaturePart.applyColors()
        windPart.applyColors()

        for ((_, value) in partCache) {
            if (value.isAttached()) {
                value.applyColors()
            }
        }
    }

    /**
     * Clearing ready makes the next layout keep the provider part in its own key position.
     * Otherwise it would take the last cell of the first page.
     */
    public override fun layoutContent() {
        momentModel.location.weather.forecast.requestUpdate()
        ready = false
        refreshAllParts()
    }

    /**
     * The listeners are removed before the scroll controller is disposed. Attached parts are
     * detached so their views leave the pages and they release their resources. The cache is
     * cleared so a later layout builds fresh parts.
     */
    override fun doBeforeChildrenDispose() {
        if (isInitialized()) {
            getWorldLayout().cellChanged.remove(forecastListener)
            getWorldLayout().positionChanged.remove(temperatureListener)
            getWorldLayout().dispose()
        }

        for ((_, value) in partCache) {
            if (value.isAttached()) {
                value.detach()
            }
        }

        partCache.clear()

        super.doBeforeChildrenDispose()
    }

    /**
     * With one cell per page and no edge offset, each page is one full scroll step.
     */
    override fun doInit() {
        super.doInit()

        getWorldLayout().positionChanged.add(temperatureListener)
        getWorldLayout().cellChanged.add(forecastListener)
        getWorldLayout().cellIndex = 0
        getWorldLayout().cellsPerPage = 1
        getWorldLayout().setEdgeOffset(0.0f)
        val uiScale = requireStage().getUiManager().getDpiScale()
        mainPage = RsControl()
        mainPage.setName("mainPage")
        // 48 dp is the height of the header band. Rows on the first page start at this y.
        pageSpacing = (48 * uiScale).toInt()
        timePart = TimePart()
        timePart.attach(this, mainPage)
        temperaturePart = TemperatureWidget()
        temperaturePart.attach(this, mainPage)
        windPart = WindPart()
        windPart.attach(this, mainPage)

        val itemList = items
        // mainPage becomes items[0], so onUpdate treats it as the first page and lays the grid
        // rows out under the header parts.
        itemList.add(mainPage)
        getScrolledContainer().addChild(mainPage)
    }

    /**
     * Each subscription made here is undone in doStageRemoved.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.deltaEvent.add(momentListener)
        UnitSystemManager.changeEvent.add(threadListener)
        LocaleManager.localeChanged.addCallback(updateCallback)
        invalidateLayout()
    }

    override fun doStageRemoved() {
        momentModel.deltaEvent.remove(momentListener)
        UnitSystemManager.changeEvent.remove(threadListener)
        LocaleManager.localeChanged.removeCallback(updateCallback)
        super.doStageRemoved()
    }

    /**
     * Skipped while off stage or before doInit, because the header parts and the pages do not
     * exist yet.
     */
    override fun onUpdate() {
        if (getStage() == null) return
        if (!isInitialized()) return
        val screenResolution = requireStage().getUiManager().getDpiScale()
        val padding = 8 * screenResolution
        val pageWidth = getWidth()
        val valueSpacing = 4 * screenResolution
        var twoColumnSpacing = 95 * screenResolution
        // The 12-hour format widens the time box by 25 dp. At a scale of 2, the width goes from
        // 190 px to 240 px.
        if (!TimeService.getFormat().is24Hour()) twoColumnSpacing += 25 * screenResolution
        DisplayUtil.setSize(timePart.getView(), twoColumnSpacing, 37 * screenResolution)
        timePart.getView().x = floor(0f)
        timePart.getView().y = floor(valueSpacing.toDouble()).toFloat()
        val labelGap = 82 * screenResolution
        val temperatureX = pageWidth / 2f - DisplayUtil.getWidthOf(temperaturePart.getView()) / 2f
        // This is always 0, so the temperature sits at the very top of the page, centred
        // horizontally.
        val temperatureY = valueSpacing - valueSpacing
        val disp = temperaturePart.getView()
        // The temperature is placed only while it sits on mainPage.
        if (disp.parent === mainPage) {
            disp.x = floor(temperatureX.toDouble()).toFloat()
            disp.y = floor(temperatureY.toDouble()).toFloat()
        }
        // The wind view gets half of the width left after an 82 dp gap, and is then aligned to the
        // right edge.
        DisplayUtil.setSize(
            windPart.getView(),
            (getWidth() - labelGap) / 2,
            pageSpacing.toFloat()
        )
        DisplayUtil.refreshText(windPart.getView())
        val side = pageWidth - DisplayUtil.getWidthOf(windPart.getView())
        windPart.getView().x = floor(side.toDouble()).toFloat()
        windPart.getView().y = floor(valueSpacing.toDouble()).toFloat()
        var rowY = pageSpacing.toFloat()
        val verticalPadding = valueSpacing.toInt()
        val limit = rowCount
        // Rows left on the current page; the first page also holds the header parts
        var rem = limit - 2
        // With rowCount 4, the first page has 2 rows, or 3 when ready. The extra row's right cell
        // is where the provider part goes.
        if (ready) rem = limit - 1
        val providerPart = getPart("provider")
        val partCount = keys.size
        var contentHeight = 0f
        var column = 0
        var pageIndex = 0
        var rowHeight = 0
        var row = 0
        var page: RsControl? = null
        var partIndex = 0
        var hasProvider = false
        while (partIndex < partCount) {
            // The provider part takes the last cell of the first page when there is room for it
            val placeProvider = ready && pageIndex == 0 && row == rem - 1 && column == 1
            var part = getPart(keys[partIndex])
            if (!placeProvider) {
                // Once the provider has been placed early, its own key is skipped so it is not
                // laid out twice.
                if (part === providerPart && hasProvider) {
                    ++partIndex
                    continue
                }
            } else if (!hasProvider) {
                // Revisit the current key after placing the provider
                partIndex--
                part = providerPart
                hasProvider = true
            }
            // Pages are reused from items by index. A new page is created and added to both the
            // scrolled container and items only when the layout needs more pages than exist.
            if (pageIndex < this.items.size) {
                page = this.items[pageIndex] as RsControl
            } else {
                page = RsControl()
                page.setName("page")
                getScrolledContainer().addChild(page)
                this.items.add(page)
            }
            // attach adds the view to this page and fills it, so a new part starts on the page it
            // is laid out on.
            if (!part.isAttached()) {
                part.attach(this, page)
            }
            val view = part.getView()
            // A hidden part, such as a TextRowPart whose readText gave null, takes no cell, so the
            // next part fills its slot.
            if (!view.isVisible()) {
                ++partIndex
                continue
            }
            // A view left on another page by an earlier layout is moved here. requireParent holds
            // because attach always gives the view a parent.
            if (view.parent !== page) {
                view.requireParent().removeChild(view)
                page.addChild(view)
            }
            if (view is RsControl) {
                view.validate()
            }
            // Column 0 is left aligned at the padding and column 1 right aligned. For example, a
            // width of 400, a view of 120 and padding 16 give x = 264.
            if (column == 0) {
                view.x = floor(padding.toDouble()).toFloat()
            } else {
                view.x = floor(
                    (pageWidth - DisplayUtil.getWidthOf(view) - padding).toDouble()
                ).toFloat()
            }
            view.y = rowY
            rowHeight = maxOf(rowHeight.toFloat(), DisplayUtil.getHeightOf(view))
                .toInt()
            // A row closes after its second cell. Its bottom is set by the taller cell, and the
            // next row starts verticalPadding lower.
            if (++column == 2) {
                ++row
                contentHeight = rowY + rowHeight
                rowY = contentHeight + verticalPadding
                column = 0
                rowHeight = 0
            }
            val separate =
                (if (partIndex + 1 < keys.size) keys[partIndex + 1] else null) == "sunRise"
            // A page is closed when it is full, or before the sun parts if they would not fit
            val complete =
                (row == rem && partIndex + 1 < partCount) || (separate && rem * 2 - (row * 2 + column) < 2)
            // For example, with rem 2, row 1 and column 1 just before sunRise, 2*2 - 3 = 1 cell is
            // free, so the page closes and sunrise and sunset start together on the next page. A
            // half-filled row still counts toward the closed page's height, and every later page
            // gets the full rowCount rows.
            if (complete) {
                if (column != 0) contentHeight = rowY + rowHeight
                page.resize(pageWidth, contentHeight)
                page.validate()
                rowY = verticalPadding.toFloat()
                rem = limit
                pageIndex++
                contentHeight = 0f
                row = 0
                column = 0
                rowHeight = 0
            }
            ++partIndex
        }
        // The loop never closes the last page, because row == rem also needs more parts to follow,
        // so the last page is sized here.
        val lastHeight = rowY + rowHeight
        val lastPage = checkNotNull(page)
        lastPage.resize(pageWidth, lastHeight)
        lastPage.validate()
        // Pages after the last one used are dropped. removeAt shifts the rest down, so k stays
        // fixed while size shrinks.
        var k = pageIndex + 1
        var size = this.items.size
        while (k < size) {
            val extraPage = this.items[k] as RsControl
            getScrolledContainer().removeChild(extraPage)
            this.items.removeAt(k)
            size--
        }
        // Each scroll cell spans the width minus padding on both sides, and cells are two paddings
        // apart.
        getWorldLayout().setGap(padding * 2)
        getWorldLayout().setCellSize(getWidth() - padding * 2)
        getScrolledContainer().invalidate()
        getWorldLayout().setCellCount(this.items.size)
        getScrolledContainer().validate()
        // The inspector's height follows the first page only.
        val contentBottom: Int = (padding + (this.items[0] as RsControl).getHeight()).toInt()
        val totalHeight: Int
        // The background is moved up so 80% of it overlaps the content. A 100 px background gives
        // y = contentBottom - 80 and adds 20 px to the total height.
        if (isBackgroundEnabled() && getBackground().parent != null) {
            getBackground().setPageCount(this.items.size)
            getBackground().setWidth(getWidth())
            getBackground().validate()
            val scrollBg: Int = getBackground().getHeight().toInt()
            val overlap: Float = scrollBg * 0.8f
            getBackground().setY(contentBottom - overlap)
            totalHeight = contentBottom + (scrollBg - overlap.toInt())
        } else {
            totalHeight = contentBottom + (4 * screenResolution).toInt()
        }
        // When pages were dropped below the current cell, the view scrolls to the new last page.
        if (getWorldLayout().cellIndex > this.items.size - 1) {
            getWorldLayout().scrollToPage(this.items.size - 1)
        }
        val bounds = content
        if (enabled) {
            bounds.setX(0f)
            bounds.setY(0f)
            bounds.setWidth(getWidth())
            bounds.setHeight(totalHeight.toFloat())
            setClipRect(bounds)
        }
        val height: Float = totalHeight.toFloat()
        DisplayUtil.setSize(header, getWidth(), height)
        setSizeInternal(getWidth(), height, false)
    }

    override fun getStyleName(): String {
        return inspectorStyleName
    }

    /** The parts' text colour and alpha: the inspector's style. */
    fun getContentColor(): Int = styleColor

    fun getContentAlpha(): Float = styleAlpha

    @JvmName("worldLayoutOfInspector")
    private fun getWorldLayout(): ScrollController = worldLayout

    @JvmName("scrolledContainerOfInspector")
    private fun getScrolledContainer(): LayoutContainer = scrolledContainer

    @JvmName("backgroundOfInspector")
    private fun getBackground(): Background = background

    private fun setSizeInternal(width: Float, height: Float, update: Boolean) {
        applySize(width, height, update)
    }

    private fun ScrollController.setCellSize(size: Float) {
        cellSize = size
    }

    private fun ScrollController.getPosition(): Float = position

    /** A page takes the size its rows need. */
    private fun RsControl.resize(width: Float, height: Float) {
        setSize(width, height)
    }

    companion object {
        /**
         * The keys array sets the layout order, and each key's factory makes that part; provider
         * comes right before the sun parts.
         */
        private val partFactories: MutableMap<String, () -> InspectorPart> = HashMap()
        private val keys = arrayOf(
            "description", "feelsLike", "pressure", "water", "humidity", "uvIndex",
            "visibility", "dewPoint", "provider",
            "sunRise", "sunSet", "dayLength", "moonPhase"
        )

        init {
            partFactories["description"] = {
                DescriptionWidget()
            }
            partFactories["feelsLike"] = {
                FeelsLikeWidget()
            }
            partFactories["pressure"] = {
                PressureWidget()
            }
            partFactories["humidity"] = {
                HumidityWidget()
            }
            partFactories["water"] = {
                WaterWidget()
            }
            partFactories["uvIndex"] = {
                UvIndexWidget()
            }
            partFactories["visibility"] = {
                VisibilityWidget()
            }
            partFactories["dewPoint"] = {
                DewPointWidget()
            }
            partFactories["provider"] = {
                ButtonWidget()
            }
            partFactories["sunRise"] = {
                SunriseWidget()
            }
            partFactories["sunSet"] = {
                SunsetWidget()
            }
            partFactories["dayLength"] = {
                DayLengthWidget()
            }
            partFactories["moonPhase"] = {
                MoonPhaseWidget()
            }
        }
    }

    /**
     * A full or location change forces a new layout, since the visible parts and the page count
     * can change. A weather or day change only refreshes the values.
     */
    private val momentListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val dv = value.delta as MomentDelta
            if (dv.allChanged || dv.locationDelta != null) {
                invalidateLayout()
                return
            }
            if (dv.allChanged || dv.weatherChanged || dv.dayChanged) {
                refreshAllParts()
            }
        }
    }
    /**
     * A unit change posts the refresh through the thread controller instead of running it inside
     * the event.
     */
    private val threadListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            getThreadController().post { refreshAllParts() }
        }
    }

    private val updateCallback: () -> Unit = {
        getThreadController().post { refreshAllParts() }
    }
    /**
     * On each scroll position change, the page strip is moved to match.
     */
    private val temperatureListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            positionContent(getWorldLayout().getPosition())
        }
    }
    /**
     * On a page change, the matching background page is selected and visibilityState is notified.
     */
    private val forecastListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val isBackground = isBackgroundEnabled()
            if (isBackground) {
                getBackground().selectPage(getWorldLayout().cellIndex)
            }
            visibilityState.dispatch(null)
        }
    }
}
