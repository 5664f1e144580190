/*
 * Builds and lays out a bottom bar over a gradient background, with a left label showing a social
 * link or a photo author credit and a right label naming the weather forecast provider. doInit
 * reads the location and landscape from the screen, connects listeners and creates both labels, so
 * fontStyle must be set before it runs, and it must run before onUpdate or doDispose touch the
 * lateinit fields. Location changes, landscape swaps, landscape refreshes and highlight changes
 * all just call scheduleUpdate. onUpdate then recomputes text, icon, link and colors and places
 * the labels at the bottom corners. Taps on either label post a URL open through the clock.
 */
package copyright

import app.button.RsControl
import device.DeviceInfo
import app.landscape.effects.Gradient
import app.locale.LocaleManager
import app.location2.Location3
import runtime.Clock
import app.model.StoreConfig
import app.tablet.LandscapeHudScreen
import app.text.FontStyle
import app.text.TextFieldFactory
import app.weather2.WeatherFormatter
import kotlin.math.floor
import kotlin.random.Random
import landscape.YoStage
import landscape2.Landscape
import landscape2.LandscapeEvent
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.IconTextLayout
import yo.lib.mp.model.YoModel

class CopyrightBar(private val screen: LandscapeHudScreen) : RsControl() {
    lateinit var fontStyle: FontStyle
    private var title: String? = null
    private var url: String? = null
    private var logo: TextureDisplayObject? = null
    private var photoUrl: String? = null
    private lateinit var location: Location3
    private lateinit var landscape: Landscape
    private lateinit var leftLabel: IconTextLayout
    private lateinit var providerLabel: IconTextLayout
    private var margin: Int = 0
    private var highlighted: Boolean = true
    private val background = Gradient()
    /**
     * Kept as fields so the same function objects can be disconnected later in onLandscapeChanged
     * and doDispose.
     */
    private val landscapeListener = { e: LandscapeEvent -> onLandscapeChanged(e) }
    private val landscapeChangeListener = { onLandscapeRefresh() }
    private val locationListener = { e: DeltaEvent -> onLocationChanged(e) }
    override fun getStyleName(): String = "CopyrightBar"

    init {
        background.setDirection(3)
    }
    /**
     * Opens photoUrl, which onUpdate sets to the social link, the photo link or null; a tap when
     * it is null is ignored.
     */
    private val leftLabelListener = object: ObjectEventListener<Any?> {
        private fun openLink(url: String) {
            DeviceInfo.openUrl(url)
        }

        fun handleInput(event: InputEvent) {
            // Acts only on end events whose type2 is not 3 and that land on the label.
            if (event.isEnd() && event.type2 != 3) {
                if (!leftLabel.isHit()) return
                val url = photoUrl ?: return
                Clock.get().post { openLink(url) }
            }
        }

        override fun onEvent(event: Any?) {
            handleInput(event as InputEvent)
        }
    }

    private val providerListener = object: ObjectEventListener<Any?> {
        private fun openLink(url: String) {
            DeviceInfo.openUrl(url)
        }

        fun handleInput(event: InputEvent) {
            if (!event.isEnd() || event.type2 == 3) {
                return
            }
            if (!providerLabel.isHit()) {
                return
            }

            // A missing provider link ignores the tap quietly, but missing URL logs severe because
            // updateProvider only makes the label interactive when a URL exists.
            val locationInfo = location.weather.forecast.link ?: return
            val url = locationInfo.getUrl()
            if (url == null) {
                severe("url missing")
                return
            }

            Clock.getMainThread().post { openLink(url) }
        }

        override fun onEvent(event: Any?) {
            handleInput(event as InputEvent)
        }
    }

    /**
     * A highlighted bar always uses one fixed color; otherwise the color depends on whether the
     * license is free.
     */
    private fun pickTextColor(): Int {
        val freeVersion = YoModel.licenseManager.isFree
        val color = if (freeVersion) 10526880 else 5263440
        return if (highlighted) 13421772 else color
    }

    private fun onLandscapeChanged(e: LandscapeEvent) {
        val landscape = screen.landscape
        // Moves the refresh listener from the old landscape to the new one and records the new
        // one, so doDispose disconnects the right signal.
        e.oldLandscape?.landscapeChangeSignal?.disconnectAction(landscapeChangeListener)
        landscape.landscapeChangeSignal.connectAction(landscapeChangeListener)
        this.landscape = landscape
        scheduleUpdate()
    }

    private fun onLocationChanged(e: DeltaEvent) {
        scheduleUpdate()
    }

    private fun onLandscapeRefresh() {
        scheduleUpdate()
    }

    /**
     * Refreshes the provider text every time, but changes the listener, interactivity, height and
     * color only when having a URL differs from the current interactive state, so the listener is
     * added or removed once per change. doInit starts the label interactive with the listener
     * attached, so a first update without a URL detaches it.
     */
    private fun updateProvider(){
        val providerLabel = providerLabel
        val scale = requireStage().getUiManager().getDpiScale()
        val forecastSource = location.weather.forecast.getProvider()
        val text = WeatherFormatter.formatProviderLabel(forecastSource ?: "default")
        providerLabel.setText(text)
        val locationInfo = location.weather.forecast.link
        val hasUrl = locationInfo?.getUrl() != null
        if (providerLabel.isInteractive() != hasUrl) {
            if (hasUrl) {
                providerLabel.onMotion.addListenerNow(providerListener)
            } else {
                providerLabel.onMotion.removeListener(providerListener)
            }
            providerLabel.setInteractive(hasUrl)
            providerLabel.buttonMode = hasUrl
            providerLabel.contentHeight = scale * 44
            val color = pickTextColor()
            providerLabel.setMultColor(color)
        }

    }

    private fun updateColors() {
        val color = pickTextColor()
        leftLabel.setMultColor(color)
        providerLabel.setMultColor(color)
    }

    /**
     * When not highlighted, the bar reports a scale of 1 whatever the gradient's own scale.
     */
    val backgroundScale: Float
        get() = if (highlighted) background.getScale() else 1f

    fun setHighlighted(value: Boolean) {
        if (highlighted == value) return
        highlighted = value
        if (value) {
            // Highlighted, the two factors are 0.65 and 0.35, summing to 1; unhighlighted, both
            // are 0.
            background.factors[0] = 0.65f
            background.factors[1] = 1f - background.factors[0]
        } else {
            background.factors[0] = 0f
            background.factors[1] = 0f
        }
        scheduleUpdate()
    }

    /**
     * Disconnects from this.landscape, which onLandscapeChanged keeps pointing at the latest
     * landscape.
     */
    override fun doDispose() {
        screen.landscapeNest.landscapeChange.disconnect(landscapeListener)
        leftLabel.onMotion.removeListener(leftLabelListener)
        location.changes.disconnect(locationListener)
        landscape.landscapeChangeSignal.disconnectAction(landscapeChangeListener)
    }

    override fun doInit() {
        location = screen.view.clientData.location
        location.changes.connect(locationListener)

        val controller = screen.landscapeNest
        landscape = controller.landscape
        controller.landscapeChange.connect(landscapeListener)
        landscape.landscapeChangeSignal.connectAction(landscapeChangeListener)
        val random = Random
        val sample = random.nextFloat()

        // For a language code of "ru", a separate random draw splits evenly between two links.
        // Otherwise sample picks one of five bands 0.2 wide, so 0.5 lands in the third, and only
        // the last band has no logo.
        val russianTranslation = LocaleManager.toLanguageCode(LocaleManager.getLocaleName()) == "ru"
        val logo: String?
        if (russianTranslation) {
            if (random.nextFloat() < 0.5) {
                logo = "vk-logo"
                title = "SampleApp"
                url = "https://vk.com/sampleapp"
            } else {
                logo = null
                title = "SampleApp.example"
                url = "http://sampleapp.example?ref=android"
            }

        } else if (sample < 0.2) {
            logo = "reddit-logo"
            title = "SampleApp"
            url = "https://reddit.com/r/SampleApp"
        } else if (sample < 0.4) {
            logo = "instagram-logo"
            title = "SampleApp"
            url = "https://instagram.com/sampleapp"
        } else if (sample < 0.6) {
            logo = "fb-logo"
            title = "SampleApp"
            url = "https://facebook.com/sampleapp"
        } else if (sample < 0.8) {
            logo = "x-logo"
            title = "SampleApp"
            url = "https://x.com/sampleapp"
        } else {
            logo = null
            title = "SampleApp.example"
            url = "http://sampleapp.example?ref=android"
        }
        // The logo name is resolved to a texture once here, and a null name gives no icon.
        this.logo = if (logo != null) YoStage.getInstance().textureRepo.getTexture(logo) else null
        val scale = requireStage().getUiManager().getDpiScale()
        // Margin is truncated to whole pixels, so a DPI scale of 2.5 gives 10.
        margin = (4 * scale).toInt()
        // left label
        var tf = TextFieldFactory.createTextFieldWithDefaultManager(fontStyle)
        val leftLabel = IconTextLayout(null, tf)
        this.leftLabel = leftLabel
        addChild(leftLabel)
        leftLabel.setInteractive(true)
        leftLabel.setName("socialLink")
        leftLabel.buttonMode = true
        // Both labels share a height of 44 scaled units, which is 110 at scale 2.5.
        val f1 = 44 * scale
        leftLabel.contentHeight = f1
        leftLabel.onMotion.addListenerNow(leftLabelListener)
        if (DeviceInfo.isTablet()) {
            leftLabel.layout.setPaddingLeft(12 * scale)
        }
        // provider //
        tf = TextFieldFactory.createTextFieldWithDefaultManager(fontStyle)
        val providerLabel = IconTextLayout(null, tf)
        this.providerLabel = providerLabel
        addChild(providerLabel)
        providerLabel.setInteractive(true)
        providerLabel.buttonMode = true
        providerLabel.contentHeight = f1
        if (DeviceInfo.isTablet()) {
            providerLabel.layout.setPaddingRight(scale * 12)
        }
        providerLabel.onMotion.addListenerNow(providerListener)
        updateColors()
    }

    override fun onUpdate() {
        updateColors()
        // The background is inserted at index 0 on the first update only, so it draws behind both
        // labels.
        if (background.parent == null) addChildAt(background, 0)
        background.x = 0f
        background.y = 0f
        background.setSize(width.toInt(), height.toInt())

        val scale = requireStage().getUiManager().getDpiScale()

        var topPadding = 0 * scale
        var leftText = title
        var logo = logo
        // The social link is the default tap target, and a picture landscape with an author may
        // replace it below.
        photoUrl = url
        val landscape = this.screen.landscape
        // A landscape without info is treated as a broken state and throws with details on its
        // disposal and initialization.
        val info = landscape.info ?:
        throw RuntimeException(
            "landscapeInfo is null, landscape=" + landscape + ", "
                    + "landscape.isDisposed()=" + landscape.isDisposed() + ", "
                    + "landscape.isInitialised()=" + landscape.isInitialized)

        // For picture landscapes with a named author, the credit replaces the social title, the
        // logo is dropped and the tap target becomes the photo's own URL, which may be null.
        if (info.manifest.type == "picture") {
            val landscapeViewManifest = landscape.requireView().viewInfo
            val manifest = landscapeViewManifest.manifest
            val photoAuthor = manifest.photoAuthor
            if (photoAuthor != null) {
                val photoUrl = manifest.photoUrl
                this.photoUrl = photoUrl
                if (photoUrl != null) {
                    // Links to these two photo hosts are cleared when the license manager's Russia
                    // account estimation is set or the store is restricted.
                    if (photoUrl.contains("pixabay") || photoUrl.contains("pexels")) {
                        if (YoModel.licenseManager.isRussiaAccountEstimation || StoreConfig.isRestricted()) {
                            this.photoUrl = null
                        }
                    }
                }
                logo = null
                leftText = photoAuthor
            }
        }
        // A restricted store removes the link and logo for every landscape type.
        if (StoreConfig.isRestricted()) {
            photoUrl = null
            logo = null
        }
        leftLabel.setText(leftText)
        leftLabel.setIcon(logo)
        if (logo != null) {
            leftLabel.setSpacing(4 * scale)
        }
        leftLabel.refresh()
        leftLabel.x = floor(margin.toDouble()).toFloat()
        // Bottom-aligns the label: with height 60 and a label 44 high, y is 16; topPadding is
        // always 0 here.
        leftLabel.y = floor((height + topPadding - leftLabel.height).toDouble()).toFloat()

        // provider //
        updateProvider()
        providerLabel.refresh()
        // Right-aligns the provider label inside the margin, so actualWidth 400, label width 120
        // and margin 10 give x = 270.
        providerLabel.x = floor((actualWidth - providerLabel.width - margin).toDouble()).toFloat()
        providerLabel.y = floor((topPadding + height - providerLabel.height).toDouble()).toFloat()
    }
}
