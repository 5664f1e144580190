/*
 * Shows the current location as a header button: a geo-location arrow, a column holding the title
 * and an optional subtitle, and, on some screens, a search icon. The constructor builds this row.
 * updateLayout does the real work: it reads the location from the view's client data, works out a
 * width budget, sets and wraps the texts, refreshes the containers and recolours everything. It
 * runs after children are added, and again on location, highlight and interactivity changes, using
 * listeners that are attached in doStageAdded and detached in doStageRemoved. A completed tap or
 * the select key clears the highlight and fires blinkController, and setTargetY moves the button
 * vertically.
 */
package app.tablet

import app.animation.ObjectTweens
import xd.YoGlView
import app.button.AlphaSkin
import landscape.YoStage
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import app.locale.LocaleManager
import app.analytics.Logger
import rs.core.event.ActionSignal
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import app.text.TextField
import app.text.TextFieldFactory
import app.tween.Property

/**
 * The content container is built in the companion because the superclass argument is evaluated
 * before this instance exists.
 */
class HeaderLocationButton(private val view: YoGlView) : SkinnedContainer(createContainer()) {
    companion object {
        private fun createContainer(): LayoutContainer {
            val layout = HorizontalLayout()
            layout.setVerticalAlign(2)
            val container = LayoutContainer(layout)
            container.name = "container"
            return container
        }
    }

    /**
     * Built on the first setTargetY call; it tweens this button's y over 250 ms.
     */
    @get:JvmName("positionTweenValue") private val positionTween by lazy {
        createPositionTween(this)
    }

    private val defaultName = "LocationButton"
    private val geoLocationIcon: TextureDisplayObject
    private val locationContainer: LayoutContainer
    @get:JvmName("titleTextValue") val titleText: TextField
    private val subtitleText: TextField
    /**
     * Recomputed by every updateLayout and NaN before the first one.
     */
    private var maxWidth = Float.NaN
    private var searchIcon: TextureDisplayObject? = null
    /**
     * Dispatched by resetHighlight, so once per completed tap or select key, whether or not a
     * highlight was showing.
     */
    @JvmField
    var blinkController = ActionSignal()
    /**
     * Set by highlight even while off stage, but the skin highlight only starts when a stage
     * exists.
     */
    private var highlighted = false
    /**
     * Names a manager property read by updateColors; it must be set before updateColors runs while
     * enabled, or checkNotNull throws, and changing it does not recolour by itself.
     */
    private var colorKey: String? = null
    private var alphaKey: String? = null
    /**
     * NaN means no position has been given yet, which makes the next setTargetY jump instead of
     * animate.
     */
    private var targetY = Float.NaN

    /**
     * The first layout and drawing of the button wait for the next update: RsControl's dirty
     * flags under the names the constructor sets.
     */
    private var doLayout: Boolean
        get() = layoutDirty
        set(value) {
            layoutDirty = value
        }

    private var doIdle: Boolean
        get() = renderDirty
        set(value) {
            renderDirty = value
        }

    /**
     * The event itself is ignored, and any location change reruns the whole layout.
     */
    private val locationListener: (DeltaEvent) -> Unit = {
        this.onLocationChanged(it)
    }

    /**
     * Any change event from the stage manager recolours the texts and icons.
     */
    private val colorUpdater = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            dispatchColorUpdate()
        }
    }

    /**
     * Input is dropped while the button is not interactive, so a disabled header cannot become
     * pressed.
     */
    private val motionListener = object : ObjectEventListener<InputEvent> {
        override fun onEvent(value: InputEvent) {
            if (!this@HeaderLocationButton.isInteractive) {
                return
            }
            if (value.isStart()) {
                this@HeaderLocationButton.dispatchMotionStart()
            } else if (value.isSecondary()) {
                this@HeaderLocationButton.dispatchMotionUpdate()
            } else if (value.isEnd()) {
                this@HeaderLocationButton.dispatchMotionEnd()
            }
        }
    }

    init {
        this.isInteractive = true
        // Both dirty flags are raised so that the first layout and drawing happen on the next
        // update.
        doIdle = true
        doLayout = true

        val atlas = YoStage.instance.uiAtlas
        val manager = view.stage.manager
        val sx = manager.densityScale

        // The cast holds because createContainer supplied a LayoutContainer with a
        // HorizontalLayout.
        val contentControl = checkNotNull(getContent())
        val contentContainer = contentControl as LayoutContainer
        val iconLayout = contentContainer.layout as HorizontalLayout
        // Spacing scales with density; at densityScale 2 the gap is 16 and the padding is 32 on
        // each side.
        iconLayout.setGap(8 * sx)
        iconLayout.setPaddingLeft(16 * sx)
        iconLayout.setPaddingRight(16 * sx)

        this.geoLocationIcon = TextureDisplayObject(atlas.findRegion("geo-location-arrow"))
        contentContainer.addChild(this.geoLocationIcon)

        val rs = manager.requireLayout

        val textContainerLayout = VerticalLayout()
        // The negative gap pulls the subtitle up against the title by 2 × densityScale.
        textContainerLayout.setGap(-2f * sx)
        textContainerLayout.setHorizontalAlign(4)
        this.locationContainer = LayoutContainer(textContainerLayout).apply { name = "location" }
        contentContainer.addChild(this.locationContainer)

        val fieldFactory = TextFieldFactory
        this.titleText = fieldFactory.createTextFieldWithDefaultManager(rs.mediumFontStyle)
        // The placeholder text stays until updateLayout sets the real title.
        this.titleText.text = "?"
        this.locationContainer.addChild(this.titleText)

        this.subtitleText = fieldFactory.createTextFieldWithDefaultManager(rs.smallFontStyle)
        this.subtitleText.text = "?"
        // Hidden until updateLayout finds a subtitle for a resolved location.
        this.subtitleText.isVisible = false
        this.locationContainer.addChild(this.subtitleText)
        invalidateLayout()

        // Outside this case searchIcon stays null, and every later use skips it.
        if (view.displayDensity != 2 && view.screen.styleIndex == 0) {
            this.searchIcon = TextureDisplayObject(atlas.findRegion("search"))
            contentContainer.addChild(this.searchIcon!!)
        }
    }

    private fun getPositionTween(): Property {
        return positionTween
    }

    /**
     * Ends a highlight only if one is active, then always fires blinkController.
     */
    private fun resetHighlight() {
        if (this.highlighted) {
            unhighlight()
        }
        this.blinkController.dispatch()
    }

    private fun onMotionStart() {
        setPressed(true)
    }

    private fun onMotionEnd() {
        setPressed(false)
        // A release counts as a tap only while the pointer is still over the button.
        if (!this.isHit()) {
            return
        }
        resetHighlight()
    }

    private fun onMotionUpdate() {
        // The pressed state follows whether the pointer is over the button.
        setPressed(this.isHit())
    }

    private fun onLocationChanged(e: DeltaEvent) {
        updateLayout()
    }

    /**
     * Needs a stage; when disabled it uses white at full alpha and ignores both keys.
     */
    private fun updateColors() {
        val engine = checkNotNull(stage).manager
        val color = when {
            isDisabled() -> 0xffffff
            else -> engine.getIntProperty(checkNotNull(this.colorKey))
        }
        var alpha = when {
            isDisabled() -> 1f
            else -> engine.getFloatProperty(checkNotNull(this.alphaKey))
        }
        // When the world is disabled the alpha is halved, so a property alpha of 0.8 becomes 0.4.
        if (!isWorldEnabled) {
            alpha *= 0.5f
        }
        this.titleText.multColor = color
        this.titleText.alpha = alpha
        this.subtitleText.multColor = color
        this.subtitleText.alpha = alpha
        this.geoLocationIcon.setColor(color)
        this.geoLocationIcon.alpha = alpha
        this.searchIcon?.let {
            it.setColor(color)
            it.alpha = alpha
        }
    }

    private fun createPositionTween(self: HeaderLocationButton): Property {
        val result = ObjectTweens.yTween(self)
        result.setDuration(250)

        return result
    }

    private fun dispatchMotionStart() {
        this.onMotionStart()
    }

    private fun dispatchMotionEnd() {
        this.onMotionEnd()
    }

    private fun dispatchMotionUpdate() {
        this.onMotionUpdate()
    }

    private fun dispatchColorUpdate() {
        this.updateColors()
    }

    /**
     * If there is no stage, only the flag is recorded; the skin highlight and relayout are
     * skipped.
     */
    fun highlight() {
        highlighted = true
        if (stage == null) {
            return
        }
        (getSkin() as AlphaSkin).startHighlight()
        updateLayout()
    }

    fun unhighlight() {
        // Calling unhighlight while not highlighted only reports an error.
        if (!highlighted) {
            severe("Not in highlight state")
            return
        }
        this.highlighted = false
        (getSkin() as AlphaSkin).stopHighlight()
        updateLayout()
    }

    fun isDisabled(): Boolean {
        return !isEnabled()
    }

    fun getTitleText(): TextField {
        return titleText
    }

    override fun getStyleName(): String {
        return defaultName
    }

    fun setAlphaKey(value: String?) {
        if (this.alphaKey == value) {
            return
        }
        this.alphaKey = value
    }

    override fun setEnabled(value: Boolean) {
        super.setEnabled(value)
        // Colours are refreshed only while on stage, because updateColors needs the stage manager.
        if (stage != null) {
            updateColors()
        }
    }

    fun setColorKey(value: String?) {
        if (colorKey == value) {
            return
        }
        this.colorKey = value
    }

    override fun onSelectKey(e: KeyEvent2) {
        this.resetHighlight()
        // The select key behaves like a tap, and the event is consumed so it goes no further.
        e.consumed = true
    }

    override fun onOtherKey(e: KeyEvent2) {
    }

    fun setTargetY(value: Float) {
        // Repeating the current target does nothing, so a running animation is not restarted.
        if (targetY == value) {
            return
        }
        // The first position is applied at once, later ones are animated
        if (targetY.isNaN()) {
            y = value
        }
        this.targetY = value
        // The running tween is cancelled and restarted so the new move begins from the current y.
        // For example, a first call with 100 sets y to 100 at once, and a later call with 60
        // animates to 60 over 250 ms.
        getPositionTween().setTargetValue(value)
        if (getPositionTween().isRunning()) {
            getPositionTween().cancel()
        }
        getPositionTween().start()
    }

    fun updateLayout() {
        val location = this.view.clientData.location
        val info = location.getInfo()
        val density = requireStage().manager.densityScale
        val gap = 8 * density
        // Worked example at density 1 with a 24-wide search icon and a visible 16-wide geo icon:
        // 400 − (24 + 24) − (16 + 8) = 328.
        this.maxWidth = 400 * density
        val padding = 12 * density
        val searchIcon = searchIcon
        if (searchIcon != null) {
            this.maxWidth -= searchIcon.width + padding * 2
        }
        val geoLocationIcon = geoLocationIcon
        geoLocationIcon.isVisible = location.isGeoLocation()
        if (geoLocationIcon.isVisible) {
            this.maxWidth -= geoLocationIcon.width + gap
        }
        // A budget under 10 is only recorded; layout continues with that width.
        if (this.maxWidth < 10) {
            Logger.recordException(IllegalStateException("HeaderLocationButton.maxWidth is small, maxWidth=" + this.maxWidth + ", getIconWidth()=" + width + ", gap=" + gap + ", searchIcon=" + searchIcon?.width + ", geoLocationIcon=" + geoLocationIcon.width))
        }
        titleText.setMaxLines(2)
        // "?" is shown when there is no info, and an unresolved location on an interactive button
        // shows the search prompt instead.
        var title = info?.name ?: "?"
        if (location.getResolvedId() == null && isInteractive) {
            title = LocaleManager.getString("Tap to search for a location")
        }
        // The text is assigned only when it differs from the current one.
        if (titleText.text != title) {
            titleText.text = title
        }
        val info2 = location.getSubtitleInfo()
        var subtitle = info2?.getDescription()
        val s = subtitle
        // A subtitle shows only when a description exists and the location has a resolved id.
        val hasSubtitle = subtitle != null &&location.getResolvedId() != null
        if (subtitleText.isVisible != hasSubtitle) {
            subtitleText.isVisible = hasSubtitle
        }
        // The title wraps to the budget within the two-line limit set above.
        DisplayUtil.wrapTextToField(titleText, title, maxWidth)
        if (subtitleText.isVisible) {
            DisplayUtil.wrapTextToField(subtitleText, s, maxWidth)
        }
        // The text column is refreshed before the outer content, so the outer row lays out with
        // the new text sizes.
        locationContainer.scheduleUpdate()
        locationContainer.refresh()
        // The geo icon's visibility is set before the width budget above; the search icon's
        // visibility is set here, after the text is wrapped.
        searchIcon?.let {
            it?.isVisible = this.isInteractive
        }
        updateColors()
        // The content is refreshed after recolouring so that the row picks up the new text and
        // icon visibility.
        checkNotNull(getContent()).apply {
            this.scheduleUpdate()
            this.refresh()
        }
        invalidateLayout()
        this.refresh()
    }

    override fun doAfterChildrenAdded() {
        // Layout reads the stage manager, so reaching here without a stage throws.
        if (stage == null) {
            throw IllegalStateException("stage is null")
        }
        updateLayout()
    }

    /**
     * Interactivity changes both the title prompt and the search icon's visibility, so the layout
     * is redone while on stage.
     */
    override fun doSetInteractive(value: Boolean) {
        if (stage == null) {
            return
        }
        updateLayout()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = checkNotNull(stage)
        // Each listener added here is removed in doStageRemoved; the two lists must stay paired.
        stage.manager.changeEvent.addListener(colorUpdater)
        this.onMotion.addListener(motionListener)
        this.view.clientData.location.changes.connectFunction(locationListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val stage = checkNotNull(stage)
        stage.manager.changeEvent.removeListener(colorUpdater)
        this.onMotion.removeListener(motionListener)
        this.view.clientData.location.changes.disconnectFunction(locationListener)
    }

    /** Sizes the icons (geo-location arrow, search) to the given height, keeping their proportions. */
    fun setDimension(value: Float) {
        for (icon in listOfNotNull(geoLocationIcon, searchIcon)) {
            // Dividing by scaleY gives the unscaled height; for example, a 24-high icon asked for
            // 36 gets scale 1.5.
            val h = icon.height / icon.scaleY
            // Icons with no measurable height are skipped to avoid dividing by zero.
            if (h.isNaN() || h == 0f) continue
            icon.setScale(value / h)
        }
        invalidateLayout()
    }
}

/** The line under the location's name. */
private class SubtitleInfo(private val description: String?) {
    fun getDescription(): String? = description
}

/**
 * For a district, the line under its name names the city it lies in; other locations have none.
 */
private fun app.location2.Location3.getSubtitleInfo(): SubtitleInfo? {
    // A location with no info has no subtitle.
    val info = getInfo() ?: return null
    val city = info.displayName
    // When displayName equals name there is nothing extra to show, so the result is null.
    return if (city != info.name) SubtitleInfo(city) else null
}
