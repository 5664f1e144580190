/*
 * Draws the header's location button and keeps it in step with the chosen location, the
 * landscape's colors and a remote-config flag. The constructor builds the icons and subscribes to
 * theme, geo and location changes. The text fields are only made on the first stage addition, so
 * any path that reaches the text colors needs the button on a stage. Location changes flow through
 * updateContent into setTitle and setSummary, and layoutWithoutContent then places the icons and
 * text from those values. Geo events hop from the clock thread to the header's thread before the
 * region flag is stored, and each hop checks disposal; a release over the button emits onAction
 * and, unless it is consumed, opens the location search.
 */
package app.header

import app.button.AlphaSkin
import app.locale.LocaleManager
import app.location2.LocationInfo
import app.text.TextField
import app.text.TextFieldFactory
import device.DeviceInfo
import landscape.YoStage
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.SkinnedContainer
import runtime.Clock
import app.analytics.Analytics2
import app.analytics.Logger
import xd.YoGlView
import yo.lib.mp.model.YoModel

/**
 * Needs header.screen.view at construction, because the init block reads its stage, mode and
 * location controller right away.
 */
class HeaderLocationButton(
    private val header: HeaderBar
) : SkinnedContainer(null) {
    private lateinit var titleTxt: TextField
    private lateinit var summaryTxt: TextField
    /**
     * Null hides the summary line; a non-null setTitleOverride also clears it.
     */
    private var summary: String? = null
    /**
     * While non-null, layout shows only this text and hides the summary; a non-null setTitle
     * clears it.
     */
    private var titleOverride: String? = null
    /**
     * True between enterHighlight and exitHighlight; a tap or a defined location ends it.
     */
    private var highlighted = false

    /**
     * Flag that can be switched on by remote config.
     */
    private var showRegionInHeader = false
    private var title: String? = null
    /**
     * Taken once at construction; the region flag is applied on this controller's thread.
     */
    private val headerThreadController = header.getThreadController()
    private var typeName = "HeaderLocationButton"
    /**
     * The text width from the last layout, NaN before the first one; the wrapping of title and
     * summary reads this field.
     */
    private var maxWidth = Float.NaN
    /**
     * Keeps doStageAdded from creating the text fields a second time when the button is added to a
     * stage again.
     */
    private var initPending = true

    /** The press state follows the pointer moving over and out of the button (onMotionMove). */
    private var bePressedOnOverOut = false

    /**
     * Emits an [Event] on each tap of the title, before the search opens.
     */
    @JvmField
    val onAction = FunctionSignal()
    /**
     * Any landscape change recolors the icons and text; it is added in init and removed in
     * doDispose.
     */
    private val colorListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onThemeChanged()
        }
    }
    /**
     * Geo events re-read the region flag from remote config.
     */
    private val locationListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            onLocationChanged()
        }
    }
    /**
     * Kept as a field so doDispose passes the identical function reference that init subscribed.
     */
    private val skinListener: (Event) -> Unit = {
        onLocationEvent(it)
    }

    /**
     * Shown only for geo locations (see updateContent); its width and visibility drive the layout.
     */
    private val geoLocationIcon: TextureDisplayObject
    /**
     * Created only in mode 1 and null otherwise, so each use checks for null.
     */
    private var searchIcon: TextureDisplayObject? = null

    private fun registerLocationListener() {
        YoModel.locationManager.geoEvent.add(locationListener)
    }

    /**
     * Runs posted from init, so it may fire after disposal; hence the check.
     */
    private fun refreshRegionIfAlive() {
        if (isDisposed) return
        updateRegionFlag()
    }

    private fun onLocationChanged() {
        updateRegionFlag()
    }

    private fun onThemeChanged() {
        updateColors()
    }

    private fun handleSearchTap() {
        // Ends the initial-search highlight first, so any tap also leaves that state.
        if (this.highlighted) {
            exitHighlight()
        }
        // A listener that consumes the action keeps the search closed.
        val action = Event("action")
        onAction.emit(action)
        if (action.consumed) return
        // Opening is posted to the clock thread rather than done inside the emit, and
        // requestSearch re-checks disposal since the button may be gone by then.
        Clock.getThreadController().post { requestSearch() }
    }

    private fun requestSearch() {
        if (isDisposed) return
        locationModel.getUiController().openLocationSearch()
    }

    private fun unregisterLocationListener() {
        YoModel.locationManager.geoEvent.remove(locationListener)
    }

    val locationModel: YoGlView get() = this.header.screen.view

    init {
        val stageModel = locationModel.stage
        val landscapeContext = stageModel.manager
        val dpiScale = landscapeContext.densityScale
        val atlas = YoStage.getInstance().uiAtlas

        setName("location-button")
        isInteractive = true
        setFocusable(true)
        bePressedOnOverOut = true
        // Sets 8 density units on every side; at densityScale 2 each margin is 16.
        setPadding(8 * dpiScale)

        geoLocationIcon = TextureDisplayObject(atlas.findRegion("geo-location-arrow"))
        addChild(geoLocationIcon)
        // Placeholder shown until updateContent supplies a real title, which clears this override.
        setTitleOverride("?")

        // The search icon exists only in mode 1, so layout reserves room for it only then.
        if (locationModel.getMode() == 1) {
            this.searchIcon = TextureDisplayObject(atlas.requireRegion("search")).also {
                addChild(it)
            }
        }

        landscapeContext.changeEvent.add(colorListener)
        Clock.getThreadController().post { registerLocationListener() }
        // Geo registration and the first region refresh are posted to the clock thread rather than
        // run here, and the refresh checks disposal when it runs.
        locationModel.getLocationController().getLocation().onChange.subscribe(skinListener)
        Clock.getThreadController().post {
            refreshRegionIfAlive()
        }
    }

    /**
     * The skin must be an AlphaSkin, or the cast throws.
     */
    fun enterHighlight() {
        Analytics2.logEvent("enter_initial_search", null)
        this.highlighted = true
        (this.getSkin() as AlphaSkin).startHighlight()
        updateContent()
    }

    private fun exitHighlight() {
        Analytics2.logEvent("exit_initial_search", null)
        // A call while not highlighted reports severe and leaves the skin untouched.
        if (!this.highlighted) {
            severe("Not in highlight state")
            return
        }
        this.highlighted = false
        (this.getSkin() as AlphaSkin).stopHighlight()
        updateContent()
    }

    private fun updateRegionFlag() {
        // Reads remote config on the caller's thread, then posts the value so the field and
        // content change on the header's thread.
        if (isDisposed) return
        val value = YoModel.remoteConfig.getBoolean("show_region_in_header")
        headerThreadController.post { applyRegionFlag(value) }
    }

    private fun applyRegionFlag(
        value: Boolean
    ) {
        // Checked again because the button may be disposed between the post and its run.
        if (isDisposed) return
        this.showRegionInHeader = value
        updateContent()
    }

    /**
     * Any location change rebuilds the text; the event itself is not read.
     */
    private fun onLocationEvent(e: Event) {
        updateContent()
    }

    private fun onMotionDown() {
        setPressed(true)
    }

    private fun onMotionUp(e: InputEvent) {
        setPressed(false)
        // Releases outside the button, or with button code 3, only clear the press state.
        if (!isHit) return
        if (e.getButton() == 3) {
            return
        }
        handleSearchTap()
    }

    private fun onMotionMove() {
        // While the pointer moves, the press state tracks whether it is still over the button.
        setPressed(isHit)
    }

    private fun setSummary(value: String?) {
        // Equal values return early, so an unchanged text does not trigger a relayout.
        if (this.summary == value) return
        this.summary = value
        invalidate()
    }

    fun setTitle(value: String?) {
        if (this.title == value) return
        this.title = value
        // A real title replaces the override, so the initial "?" gives way to the first location
        // name; a null title keeps the override.
        if (value != null) {
            this.titleOverride = null
        }
        invalidate()
    }

    fun setTitleOverride(value: String?) {
        if (this.titleOverride == value) return
        this.titleOverride = value
        // An override hides the summary, so the summary is dropped here.
        if (value != null) {
            this.summary = null
        }
        invalidate()
    }

    private fun isSpecialLocation(location: LocationInfo): Boolean {
        // An unknown type counts as not special.
        val type = location.requireServer().getType() ?: return false
        // Matches "PPLX" exactly or any type beginning with "ADM", such as "ADM1"; "PPL" or "XADM"
        // do not match.
        return type == "PPLX" || type.indexOf("ADM") == 0
    }

    private fun updateContent() {
        val locationModel = locationModel
        val location = locationModel.getLocationController().getLocation()
        // A location without info throws here, so this needs a location whose info is loaded.
        val info = location.getInfo() ?: throw IllegalStateException("Required value was null.")
        var title: String? = info.getName()
        var summary: String? = info.getRegion()

        // For a geo location the region is hidden for special resolved locations,
        // otherwise only when remote config does not enable it
        val hideSummary = if (location.isGeoLocation()) {
            (info.requireServer().isResolved() && isSpecialLocation(info)) || !this.showRegionInHeader
        } else {
            false
        }
        // Example: a resolved geo location of type "ADM2" loses its region even with the flag on,
        // while a chosen non-geo location keeps its region.
        if (hideSummary) {
            summary = null
        }

        // An undefined location shows the search prompt in place of both lines and keeps any
        // highlight; once a location is defined, the highlight ends.
        if (location.isUndefined()) {
            title = LocaleManager.getString("Tap to search for a location")
            summary = null
        } else if (this.highlighted) {
            exitHighlight()
        }

        geoLocationIcon.setVisible(location.isGeoLocation())

        setTitle(title)
        setSummary(summary)
        // Colors are applied again on each update, since updateColors returns early while the
        // button has no stage.
        updateColors()

        invalidate()
        // The header is invalidated too, so it lays out again around the new text.
        this.header.invalidate()
    }

    private fun updateColors() {
        // Without a stage the text fields may not exist yet, so nothing is colored;
        // updateTextColors relies on this check because it requires a stage.
        val stage = this.stage ?: return
        val landscapeContext = stage.manager
        updateTextColors()
        val c = landscapeContext.getIntProperty("color")
        val a = landscapeContext.getFloatProperty("alpha")
        this.geoLocationIcon.setColor(c)
        // The geo icon is drawn at 70% of the theme alpha: with alpha 0.8 it gets 0.56, while the
        // search icon and the text get 0.8.
        this.geoLocationIcon.setAlpha(0.7f * a)
        val searchIcon = this.searchIcon
        if (searchIcon != null) {
            searchIcon.setColor(c)
            searchIcon.setAlpha(a)
        }
    }

    private fun updateTextColors() {
        val stage = requireStage()
        val landscapeContext = stage.manager
        val c = landscapeContext.getIntProperty("color")
        val a = landscapeContext.getFloatProperty("alpha")
        titleTxt.setMultColor(c)
        titleTxt.setAlpha(a)

        summaryTxt.setMultColor(c)
        summaryTxt.setAlpha(a)
    }


    /*
    Children layout
    searchIcon                 |	geoLocationIcon     (title (summary)?  )
     */
    override fun layoutWithoutContent() {
        // A zero width means the button is not sized yet, so layout is skipped.
        if (width == 0f) {
            return
        }
        val rtl = LocaleManager.isRtl
        val dpiScale = requireStage().manager.densityScale
        val gap = 8 * dpiScale
        val p = getPadding()
        // Example at densityScale 2: max width 400 gives 368, width 360 gives 344, so 344; a
        // 48-wide search icon takes 96, and a 32-wide geo icon plus a 16 gap leaves 200.
        var maxWidth = minOf(getMaxContentWidth(), width - p)
        val sideGap = 12 * dpiScale
        val si = searchIcon
        if (si != null) {
            maxWidth -= si.width + 2 * sideGap
        }
        if (geoLocationIcon.isVisible()) {
            maxWidth = maxWidth - geoLocationIcon.width - gap
        }
        this.maxWidth = maxWidth
        // A width this small is only logged; layout goes on with it.
        if (maxWidth < 10) {
            val avoid = IllegalStateException(
                "HeaderLocationButton.maxWidth is small, " +
                    "maxWidth=${maxWidth}, getIconWidth()=${width}, gap=${gap}, " +
                    "searchIcon=${searchIcon?.width ?: "null"}, " +
                    "geoLocationIcon=${geoLocationIcon.width}"
            )
            Logger.logException(avoid)
        }


        // The title wraps to at most two lines in every branch.
        titleTxt.setMaxLines(2)

        var titleWidth: Float
        val titleOverride = this.titleOverride
        // The override is shown alone, as with the "?" placeholder.
        if (titleOverride != null) {
            titleTxt.setMaxWidth(maxWidth)
            titleTxt.setText(titleOverride)
            summaryTxt.setVisible(false)
        } else {

            val hasSummary = summary != null
            summaryTxt.setVisible(hasSummary)


            if (hasSummary) {
                // With a summary present, both fields wrap to the same width, taken from the field
                // set above.
                DisplayUtil.wrapTextToField(titleTxt, title, this.maxWidth)
                DisplayUtil.wrapTextToField(summaryTxt, summary, this.maxWidth)
            } else {
                titleTxt.setMaxWidth(maxWidth)
                titleTxt.setText(title ?: "")
            }


        }

        // The text column is as wide as the wider of title and summary.
        titleWidth = titleTxt.width
        if (summaryTxt.isVisible()) {
            titleWidth = maxOf(titleWidth, summaryTxt.width)
        }
        // Example: a 32 icon, a 16 gap and a 200 column give 248, and a 48 search icon with two 24
        // side gaps raises it to 344.
        var contentWidth = if (geoLocationIcon.isVisible()) {
            geoLocationIcon.width + gap + titleWidth
        } else {
            titleWidth
        }
        if (si != null) {
            contentWidth += si.width + 2 * sideGap
        }
        // Left-to-right starts at the padding and moves right; right-to-left starts at minus the
        // padding, and each element is placed by subtracting its width first.
        var x = getPadding()
        if (rtl) {
            x = -getPadding()
        }
        val d = 2f
        val singleLine = DeviceInfo.isCenteredLayout()
        // Centered layout replaces the start: a width of 360 and content of 300 give x = 30.
        if (singleLine) {
            x = width / d - contentWidth / d
        }

        val y = height / d

        if (geoLocationIcon.isVisible()) {
            if (rtl) {
                x -= geoLocationIcon.width
            }
            geoLocationIcon.setX(x)
            if (rtl) {
                x -= gap
            } else {
                x += geoLocationIcon.width + gap
            }
        }

        if (rtl) x -= titleTxt.width

        if (singleLine) {
            // Centers the title in the text column: a column of 200 and a title of 150 put it at x
            // + 25.
            titleTxt.setX(x + titleWidth / d - titleTxt.width / d)
        } else {
            titleTxt.setX(x)
        }
        if (summaryTxt.isVisible()) {
            titleTxt.setY(gap)
            // The title starts one gap from the top, and the summary sits 4 density units below
            // it.
            summaryTxt.setY(gap + titleTxt.height + 4 * dpiScale)
            if (singleLine) {
                summaryTxt.setX(x + titleWidth / d - summaryTxt.width / d)
            } else {
                summaryTxt.setX(x)
            }
            if (geoLocationIcon.isVisible()) {
                geoLocationIcon.setY(titleTxt.getY() + titleTxt.height / 2 - geoLocationIcon.height / 2)
            }

        } else {
            // A lone title is centered vertically on half the height.
            titleTxt.setY(y - titleTxt.height / d)
        }

        val textureBaseLine = titleTxt.font.getBaseline()
        // Puts the icon's centre at half the baseline depth below the title's top; that depth is
        // the negated font ascent.
        geoLocationIcon.setY(titleTxt.getY() + textureBaseLine / 2 - geoLocationIcon.height / d)


        // Search icon
        val si2 = searchIcon
        if (si2 != null) {
            // Example: with width 360, content 300 and a 48 icon, centered gives 330 - 72 = 258
            // and otherwise 360 - 72 = 288.
            var iconX = if (singleLine) width / d + contentWidth / d else width
            iconX -= si2.width + sideGap
            if (rtl) {
                // Right-to-left puts the icon at the far left, one side gap in from -width.
                iconX = -width + sideGap
            }
            si2.setX(iconX)
            si2.setY(y - si2.height / d)
        }
        // end of search icon
    }

    /**
     * Undoes the three subscriptions from init; geo removal is posted to the clock thread, as the
     * registration was.
     */
    override fun doDispose() {
        val landscapeContext = locationModel.stage.manager
        landscapeContext.changeEvent.remove(colorListener)
        Clock.getThreadController().post { unregisterLocationListener() }
        locationModel.getLocationController().getLocation().onChange.unsubscribe(skinListener)
        super.doDispose()
    }

    override fun doMotion(e: InputEvent) {
        // A non-interactive button ignores all input.
        if (!isInteractive) return
        when {
            e.isStart() -> onMotionDown()
            // Secondary events are handled as pointer moves.
            e.isSecondary() -> onMotionMove()
            e.isEnd() -> onMotionUp(e)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (initPending) {
            initPending = false
            val tf = stage.manager.fontManager
            titleTxt = TextFieldFactory.createTextFieldWithDefaultManager(tf.mediumFontStyle)
            // centered alignment
            if (DeviceInfo.isCenteredLayout()) titleTxt.alignment = 1
            addChild(titleTxt)
            summaryTxt = TextFieldFactory.createTextFieldWithDefaultManager(tf.smallFontStyle)
            if (DeviceInfo.isCenteredLayout()) summaryTxt.alignment = 1
            addChild(summaryTxt)
            // The summary stays hidden until layout finds a summary to show.
            summaryTxt.setVisible(false)
        }
    }

    override fun getStyleName(): String {
        return this.typeName
    }

    companion object {
    }
}

// The names the button reads the window, its location and its own frame by.

/** Content padding on every side: the container's margins. */
private fun SkinnedContainer.setPadding(value: Float) {
    setMarginLeft(value)
    setMarginRight(value)
    setMarginTop(value)
    setMarginBottom(value)
}

/**
 * Reads only the left margin, which matches the others because setPadding sets all four together.
 */
private fun SkinnedContainer.getPadding(): Float = getMarginLeft()

/** The widest the content may be: the button's maximum width less its padding on both sides. */
private fun SkinnedContainer.getMaxContentWidth(): Float = getMaxWidth() - 2 * getPadding()

/** The title's font: its metrics; the baseline lies the ascent below the top. */
private val TextField.font: app.text.FontMetrics
    get() = getFont()

private fun app.text.FontMetrics.getBaseline(): Float = -ascent

/** Opens the location search of the main screen's fragment (none while another host shows the window). */
private class HeaderSearchOpener(private val view: YoGlView) {
    fun openLocationSearch() {
        // Both are as? casts, so a different window or fragment type makes this return with no
        // search opened.
        val fragment = (view.settings.win as? base.AndroidWindow)?.fragment as? app.debug.MainFragment ?: return
        fragment.openLocationSearch()
    }
}

/**
 * A new opener is built on each call; it holds only the view.
 */
private fun YoGlView.getUiController(): HeaderSearchOpener = HeaderSearchOpener(this)

/** The change signal of the location, for listeners of the event type. */
private class HeaderLocationChanges(private val signal: FunctionSignal) {
    fun subscribe(listener: (Event) -> Unit) {
        signal.connectFunction(listener)
    }

    fun unsubscribe(listener: (Event) -> Unit) {
        signal.disconnectFunction(listener)
    }
}

/** The window's location as the header reads it. */
private class HeaderLocation(private val location: app.location2.Location3) {
    val onChange = HeaderLocationChanges(location.onChange)

    fun getInfo(): LocationInfo? = location.getInfo()

    fun isGeoLocation(): Boolean = location.isGeoLocation()

    /**
     * No location is chosen yet: the home is shown and no home is fixed (no location fix, no home
     * picked), so the header asks for a search.
     */
    fun isUndefined(): Boolean = location.isPendingHomeUnfixed && location.requestedId == "#home"
}

private class HeaderLocationController(private val view: YoGlView) {
    /**
     * Each call wraps the view's current client-data location, so callers see the present
     * location, not one captured at construction.
     */
    fun getLocation(): HeaderLocation = HeaderLocation(view.clientData.location)
}

private fun YoGlView.getLocationController(): HeaderLocationController = HeaderLocationController(this)

private fun LocationInfo.getName(): String = name

/** The line under the name: for a district, the city it lies in; other locations have none. */
private fun LocationInfo.getRegion(): String? = displayName.takeIf { it != name }

/** The kind of place (its GeoNames feature code: "PPLX", "ADM1", ...). */
private fun app.location2.WeatherLocation.getType(): String? = featureCode

/** The server has told what kind of place the location is. */
private fun app.location2.WeatherLocation.isResolved(): Boolean = featureCode != null
