/*
 * Shows weather and day details for the current moment as a horizontally paged panel. The first
 * page holds a temperature view followed by rows of detail parts, and further pages hold the
 * remaining rows, scrolled one page at a time by the pager. Parts are built lazily from a shared
 * name-to-factory table, cached per inspector, and attached to a page the first time layout
 * reaches them. Model, unit-system and locale changes reach updateModel, which refreshes every
 * attached part and invalidates; each validation then runs layoutParts from onUpdate to rebuild
 * the pages and resize the pager, the background and the clip. doInit must run before the
 * temperature part is read, and the subscriptions live between doStageAdded and doStageRemoved.
 */
package app.info

import app.button.RsControl
import device.DeviceInfo
import app.text.FontStyle
import app.text.TextField
import app.landscape.effects.TimeLabel
import rs.lib.mp.ui.layout.HorizontalLayout
import app.locale.LocaleManager
import app.analytics.Logger
import app.moment.MomentModel
import app.moment.MomentDelta
import inspector.MomentContainer
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import app.core.UnitSystemManager
import kotlin.math.floor
import app.button.ScrollController
import backgrounds.Background
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.layout.Layout

class ClassicInspector(momentModel: MomentModel) : MomentContainer(momentModel) {
    /**
     * A full or location change also relayouts, because the set and size of rows may differ; a
     * weather or day change only refreshes the values. Any other delta is ignored.
     */
    private val myMomentListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.data as MomentDelta
            if (delta.allChanged || delta.locationDelta != null) {
                refreshModel()
            } else if (delta.allChanged || delta.weatherChanged || delta.dayChanged) {
                updateModel()
            }
        }
    }
    /**
     * Unit-system changes are posted to the thread controller rather than handled on the
     * dispatching thread.
     */
    private val mySettingsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.post { updateModel() }
        }
    }
    /**
     * Held in a field so that doStageRemoved can remove the same callback instance it added.
     */
    private val myRefreshCallback: () -> Unit = { scheduleRefresh() }
    /**
     * Keeps the content's x on whole pixels while the pager scrolls.
     */
    private val myScrollListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateContentX(worldLayout.getScrollX())
        }
    }
    /**
     * When the pager settles on another page, the background's page marker follows it (if a
     * background is enabled) and onPageChange is dispatched.
     */
    private val myIndexListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isBackgroundEnabled()) {
                background.setSelectedIndex(worldLayout.getPageIndex())
            }
            onPageChange.dispatch(null)
        }
    }

    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle

    private lateinit var mainPage: RsControl
    private var headerPart: InspectorPart? = null
    private lateinit var temperaturePart: PressureWidget
    private var textColor = 0xffffff

    /** The parts' text colour and alpha: the inspector's style. */
    fun getTextColor(): Int = styleColor

    fun getTextAlpha(): Float = styleAlpha

    /** The parts' font styles, under the names the Java parts read them. */
    fun getContext(): FontStyle = fontStyle

    fun getAppContext(): FontStyle = smallFontStyle

    fun getTemperatureContext(): FontStyle = temperatureFontStyle

    /**
     * One part instance for each field name, created on first use and kept until dispose.
     * updateModel and onContentChanged only touch the entries that are attached.
     */
    private val partCache = HashMap<String, InspectorPart>()

    /**
     * Phones show 6 rows a page and tablets 8; layoutParts uses rowCount to decide where each page
     * breaks.
     */
    init {
        name = "inspector"
        rowCount = 6
        if (DeviceInfo.isTablet()) {
            rowCount = 8
        }
    }

    private fun updateContentX(scrollX: Float) {
        scrolledContainer.x = floor(scrollX)
    }

    private fun scheduleRefresh() {
        threadController.post { refreshOnThread() }
    }

    private fun refreshOnThread() {
        updateModel()
    }

    /**
     * The temperature part is refreshed unconditionally, because doInit attaches it; it is
     * lateinit, so calling this before doInit throws. revalidate then makes the next validation
     * run layoutParts.
     */
    private fun updateModel() {
        temperaturePart.updateValues()
        for (part in partCache.values) {
            if (part.isAttached()) {
                part.updateValues()
            }
        }
        revalidate()
    }

    /**
     * Lazily builds and caches a part, so repeated layouts reuse the same instance and its view.
     */
    private fun getOrCreatePart(name: String): InspectorPart {
        var part = partCache.get(name)
        if (part == null) {
            part = createPart(name)
            partCache.put(name, part)
        }
        return part
    }

    /**
     * A name with no registered factory fails here with an IllegalStateException.
     */
    private fun createPart(name: String): InspectorPart {
        return checkNotNull(partFactories.get(name)).invoke()
    }

    override fun createShape(): TextField {
        return temperaturePart.getView() as TextField
    }

    override fun createLayoutModel(): TimeLabel? {
        return null
    }

    /**
     * Restyles the temperature part and every attached part; parts that have not been attached yet
     * have no view to restyle.
     */
    override fun onContentChanged() {
        temperaturePart.onStyleChanged()
        for (part in partCache.values) {
            if (part.isAttached()) part.onStyleChanged()
        }
    }

    /**
     * Asks the forecast to update, clears ready and refreshes the values. With ready false,
     * layoutParts does not move the provider row to the end of the first page.
     */
    override fun layoutContent() {
        momentModel.location.weather.forecast.requestUpdate()
        ready = false
        updateModel()
    }

    /**
     * The pager listeners and the pager are disposed only when initialized. Detaching every part
     * and clearing the cache means any later layout builds fresh parts.
     */
    override fun doBeforeChildrenDispose() {
        if (this.isInitialized()) {
            worldLayout.onIndexChange.remove(myIndexListener)
            worldLayout.onScroll.remove(myScrollListener)
            worldLayout.dispose()
        }

        for (part in partCache.values) {
            if (part.isAttached()) {
                part.detach()
            }
        }
        partCache.clear()
        super.doBeforeChildrenDispose()
    }

    /**
     * The horizontal gap between pages is 8·density. The main page is always items[0], and it
     * carries the temperature view attached here.
     */
    override fun doInit() {
        super.doInit()

        val density = requireStage().manager.getDensity()
        val container = this.scrolledContainer
        val containerLayout = container.getLayout() as HorizontalLayout
        containerLayout.setGap(density * 2 * 4)
        worldLayout.onScroll.add(myScrollListener)
        worldLayout.onIndexChange.add(myIndexListener)

        // One cell per page, starting at the first page.
        worldLayout.mode = 1
        worldLayout.setScrollX(0f)
        mainPage = RsControl()
        temperaturePart = PressureWidget()
        temperaturePart.attach(this, mainPage)
        items.add(mainPage)
        container.addChild(mainPage)
        width = density * 275
        container.setMinHeight(density * 100)
    }

    /**
     * Subscribes to model, unit and locale changes, then does a full refresh, so the values are
     * current as soon as the inspector is on stage.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.deltaEvent.add(myMomentListener)
        UnitSystemManager.changeEvent.add(mySettingsListener)
        LocaleManager.localeChanged.addCallback(myRefreshCallback)
        refreshModel()
    }

    /**
     * Removes exactly the three subscriptions added in doStageAdded.
     */
    override fun doStageRemoved() {
        momentModel.deltaEvent.remove(myMomentListener)
        UnitSystemManager.changeEvent.remove(mySettingsListener)
        LocaleManager.localeChanged.remove(myRefreshCallback)
        super.doStageRemoved()
    }

    /**
     * Arranges the parts top to bottom into pages of at most rowCount rows, reusing existing page
     * controls and dropping the surplus ones. It then sizes the pager, the background, the clip
     * and this control. For example, with density 2 and width 550: w = 518, the padding and
     * spacing are 8, and the pager margin is 50.
     */
    private fun layoutParts() {
        if (!isInitialized()) {
            return
        }

        val density = requireStage().manager.getDensity()
        val pageTopPadding = density * 1 * 4
        val itemHeight = density * 25
        val w = width - density * 16
        var x: Float
        var y: Float
        val spacing = (density * 1 * 4).toInt()
        var partNo = 0
        lateinit var page: RsControl

        if (headerPart != null) {
            y = 0f
            val headerView = headerPart!!.getView()
            x = w / 2 - DisplayUtil.getBoundsWidth(headerView) / 2
            headerView.x = x
            headerView.y = y
            y += DisplayUtil.getBoundsHeight(headerView) + spacing
        } else {
            y = 0f
        }

        // The temperature view is centred in w and lifted by 4·density. It is only placed while it
        // still sits on the main page, and the next row starts at its bottom.
        var view: DisplayObject = temperaturePart.getView()
        x = w / 2 - DisplayUtil.getBoundsWidth(view) / 2
        y += -4 * density
        if (view.parent === mainPage) {
            view.x = floor(x.toDouble()).toFloat()
            view.y = floor(y.toDouble()).toFloat()
        }
        y = view.y + DisplayUtil.getBoundsHeight(view)
        // The index of the last row on the first page. On a phone (rowCount 6) it is 4, so 5 parts
        // fit, or 5 when ready, giving 6 parts with the provider as the last. Later pages use
        // rowCount, so they take up to 7 parts (partNo 0..6).
        var page2Order = rowCount - 2 + (if (ready) 1 else 0)

        // The names are fetched in list order. The provider part is fetched up front so it can be
        // compared by identity.
        val partNames = if (DeviceInfo.isTablet()) compactFieldKeys else defaultFieldKeys
        val providerPart = getOrCreatePart("provider")

        var totalHeight = 0f
        val n2 = partNames.size
        // Set once the provider part has been placed at the end of the first page
        var flag = false
        var i1 = 0
        var i2 = 0
        while (i1 < n2) {
            // When ready and the first page reaches its last row, the provider is placed there in
            // place of the current name. The current name is retried on the next pass (hence the
            // decrement of i1), and the provider's own slot later in the list is then skipped.
            val isSecond = ready && i2 == 0 && partNo == page2Order
            var part: InspectorPart = getOrCreatePart(partNames[i1])
            if (!isSecond) {
                if (part === providerPart && flag) {
                    ++i1
                    continue
                }
            } else if (!flag) {
                --i1
                part = providerPart
                flag = true
            }

            // Pages are reused by index. A page is created and appended only when layout runs past
            // the existing ones.
            if (i2 < this.items.size) {
                page = items.get(i2) as RsControl
            } else {
                page = RsControl()
                scrolledContainer.addChild(page)
                items.add(page)
            }
            // The first layout that reaches a part attaches it to the current page; later moves go
            // through the reparenting below.
            if (!part.isAttached()) {
                part.attach(this, page)
            }

            view = part.getView()
            // Hidden views take no row: neither partNo nor y advances.
            if (!view.isVisible) {
                ++i1
                continue
            }

            if (view.parent == null) {
                throw RuntimeException("view.parent is null, view=" + view + ", part=" + part + ", attached=" + part.isAttached())
            }

            // A part attached to one page can land on another when the page breaks shift, so it is
            // moved to the page being filled.
            if (view.parent != page) {
                view.requireParent().removeChild(view)
                page.addChild(view)
            }
            if (view is RsControl) view.validate()
            // Rows hug the left edge, or the right edge for right-to-left locales, with the same
            // padding. For example, a 200-wide view with w = 518 and padding 8 sits at x = 310.
            if (!LocaleManager.isRtl) {
                view.x = floor(pageTopPadding.toDouble()).toFloat()
            } else {
                view.x =
                    floor((w - DisplayUtil.getBoundsWidth(view) - pageTopPadding).toDouble()).toFloat()
            }
            view.y = y
            // Negative heights count as 0, and the height is truncated to whole pixels.
            val bottom = y + Math.max(0f, DisplayUtil.getBoundsHeight(view)).toInt()
            y = spacing.toFloat()
            val next = bottom + y
            totalHeight = Math.max(totalHeight, next)
            // When a page is full and names remain, the page is closed at its last bottom, and
            // counting restarts on the next page, whose first row starts at y = spacing.
            if (partNo == page2Order && i1 + 1 < n2) {
                page.setSize(w, bottom)
                page.validate()
                page2Order = rowCount
                ++i2
                partNo = 0
            } else {
                ++partNo
                y = next
            }
            ++i1
        }

        // The last page is sized to the tallest bottom plus spacing seen on any page, not only its
        // own.
        page.setSize(w, totalHeight)
        page.validate()

        // Removes every page after the last one filled. Removing at the same index shifts the next
        // page into it, while n3 shrinks until the loop ends. The main page should never be
        // removed here, so removing it is recorded as an exception.
        val i3 = i2 + 1
        var n3 = items.size
        while (i3 < n3) {
            val itemControl = items.get(i3) as RsControl
            scrolledContainer.removeChild(itemControl)
            if (mainPage === itemControl) {
                Logger.recordException(IllegalStateException("main page removed"))
            }
            items.removeAt(i3)
            --n3
        }
        // The pager's page count follows items, and the page width and margins are matched to the
        // container's padding so that each page lines up with a cell.
        worldLayout.setPageCount(items.size)
        worldLayout.setPageMargin(itemHeight)
        worldLayout.setPageWidth(w)
        val containerLayout = scrolledContainer.getLayout() as HorizontalLayout
        containerLayout.setPadding(itemHeight)
        scrolledContainer.scheduleUpdate()
        scrolledContainer.validate()
        var newHeight = scrolledContainer.height.toInt()
        // The background is stacked below the pages and adds its height to the total.
        if (isBackgroundEnabled() && background.parent != null) {
            background.setCount(items.size)
            background.y = scrolledContainer.height
            background.width = width
            background.validate()
            newHeight += background.height.toInt()
        }
        // Keeps the shown page in range when pages were dropped, for example from page 3 of 3 back
        // to page 2 of 2.
        if (worldLayout.getPageIndex() > items.size - 1) {
            worldLayout.setPageIndex(items.size - 1)
        }
        // The world clip rectangle is only invalidated when the clip's size actually changed.
        if (isClipped) {
            val clip = clipBounds
            clip.x = 0f
            clip.y = 0f
            if (clip.width != width || clip.height.toInt() != newHeight) {
                clip.width = width
                clip.height = newHeight.toFloat()
                invalidateWorldClipRect()
            }
            setClipRect(clip)
        }
        DisplayUtil.setSize(contentFrame, width, newHeight.toFloat())
        setSize(width, newHeight.toFloat(), false)
    }

    override fun getStyleName(): String {
        return "ClassicInspector"
    }

    /**
     * The inspector stands inside the screen's inspector folder, whose skin frames it: it takes
     * the plain style; standing alone it takes the "background" style with its own rounded frame.
     */
    var isEmbedded = false
        set(value) {
            field = value
            name = if (value) "inspector" else "background"
        }

    /** Laid out for the TV screen: as many rows a page as on a tablet. */
    var isTvMode = false
        set(value) {
            field = value
            rowCount = if (value || DeviceInfo.isTablet()) 8 else 6
        }

    /** The pages are laid out on each validation. */
    override fun onUpdate() {
        layoutParts()
    }

    /** The provider button's text: the inspector's small style, as on the phone inspector. */
    fun getButtonFontStyle(): FontStyle = smallFontStyle

    /** A location or full change: the parts' values are read anew and the pages laid out again. */
    private fun refreshModel() {
        updateModel()
        invalidateLayout()
    }

    /** Dispatched when the shown page changes (the container's visibility state signal). */
    private val onPageChange: FunctionSignal
        get() = visibilityState

    /** The content is clipped to its bounds while the container is enabled. */
    private val isClipped: Boolean
        get() = enabled

    private val clipBounds: Rect2
        get() = content

    private val contentFrame: DisplayObjectContainer?
        get() = header

    private fun setSize(width: Float, height: Float, update: Boolean) {
        applySize(width, height, update)
    }

    private val DeltaEvent.data: Any
        get() = delta

    private fun LayoutContainer.getLayout(): Layout = layout

    // The pager's names for the scroll controller: one page a cell.
    private val ScrollController.onScroll: FunctionSignal
        get() = positionChanged

    private val ScrollController.onIndexChange: FunctionSignal
        get() = cellChanged

    /**
     * The pager mode maps onto the number of cells per page.
     */
    private var ScrollController.mode: Int
        get() = cellsPerPage
        set(value) {
            cellsPerPage = value
        }

    private fun ScrollController.getScrollX(): Float = position

    private fun ScrollController.setScrollX(value: Float) {
        position = value
    }

    private fun ScrollController.getPageIndex(): Int = cellIndex

    private fun ScrollController.setPageIndex(index: Int) {
        scrollToPage(index)
    }

    private fun ScrollController.setPageCount(count: Int) {
        setCellCount(count)
    }

    private fun ScrollController.setPageMargin(margin: Float) {
        setGap(margin)
    }

    private fun ScrollController.setPageWidth(width: Float) {
        cellSize = width
    }

    private fun Background.setSelectedIndex(index: Int) {
        selectPage(index)
    }

    private fun Background.setCount(count: Int) {
        setPageCount(count)
    }

    /**
     * The container update is scheduled only after initialization, because the scrolled container
     * is not yet set up before then.
     */
    fun revalidate() {
        invalidate()
        if (isInitialized()) {
            scrolledContainer.scheduleUpdate()
        }
    }

    companion object {
        /**
         * Phone order of the rows. The provider entry is where the provider shows when not ready;
         * otherwise it is moved to the end of the first page.
         */
        private val defaultFieldKeys = arrayOf<String>(
            "description",
            "wind",
            "feelsLike",
            "pressure",
            "water",
            "humidity",
            "uvIndex",
            "visibility",
            "dewPoint",
            "provider",
            "sunRiseSet",
            "dayLength",
            "moonPhase"
        )

        /**
         * Tablet rows. No entry is named provider, so the provider part is created and cached but
         * never placed from this list.
         */
        private val compactFieldKeys =
            arrayOf<String>("description", "wind", "feelsLike", "water", "pressure", "humidity", "forecastProvider")
        /**
         * Shared by all inspectors. Each lambda builds a new part on every call, so caching
         * happens per inspector in partCache.
         */
        private val partFactories = LinkedHashMap<String, () -> InspectorPart>()

        init {
            partFactories.put("location", { createLocationPart() })
            partFactories.put("wind", { createWindPart() })
            partFactories.put("description", { createDescriptionPart() })
            partFactories.put("feelsLike", { createFeelsLikePart() })
            partFactories.put("pressure", { createPressurePart() })
            partFactories.put("humidity", { createHumidityPart() })
            partFactories.put("water", { createWaterPart() })
            partFactories.put("uvIndex", { createUvIndexPart() })
            partFactories.put("visibility", { createVisibilityPart() })
            partFactories.put("dewPoint", { createDewPointPart() })
            partFactories.put("provider", { createProviderPart() })
            partFactories.put("sunRiseSet", { createSunriseSunsetPart() })
            partFactories.put("dayLength", { createDayLengthPart() })
            partFactories.put("moonPhase", { createMoonPhasePart() })
            partFactories.put("forecastProvider", { createForecastProviderPart() })
        }

        private fun createUvIndexPart(): InspectorPart {
            return UvIndexWidget()
        }

        private fun createVisibilityPart(): InspectorPart {
            return HumidityWidget()
        }

        private fun createDewPointPart(): InspectorPart {
            return CloudWidget()
        }

        private fun createProviderPart(): InspectorPart {
            return AntennaButton()
        }

        private fun createSunriseSunsetPart(): InspectorPart {
            return SunriseSunsetPart()
        }

        private fun createDayLengthPart(): InspectorPart {
            return MoonWidget()
        }

        private fun createMoonPhasePart(): InspectorPart {
            return MoonPhaseItem()
        }

        private fun createForecastProviderPart(): InspectorPart {
            return ButtonWidget()
        }

        private fun createLocationPart(): InspectorPart {
            return LocationTextItem()
        }

        private fun createWindPart(): InspectorPart {
            return WindItem()
        }

        private fun createDescriptionPart(): InspectorPart {
            return VisibilityWidget()
        }

        private fun createFeelsLikePart(): InspectorPart {
            return PrecipitationWidget()
        }

        private fun createPressurePart(): InspectorPart {
            return PressureItem()
        }

        private fun createHumidityPart(): InspectorPart {
            return WindWidget()
        }

        private fun createWaterPart(): InspectorPart {
            return WaterWidget()
        }
    }
}
