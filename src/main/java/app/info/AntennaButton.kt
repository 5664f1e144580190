/*
 * A transparent, compact inspector button shows the short name of the weather source with an
 * antenna icon, and opens the weather link when pressed. The button is built and styled once in
 * init. createView attaches the press listener and font, and onDetach removes the listener.
 * updateValues refreshes the label, icon, interactivity and visibility from the moment model. A
 * press does not open the link inline; it posts the opening to the clock's thread controller.
 */
package app.info

import app.button.RsButton
import device.DeviceInfo
import landscape.YoStage
import app.locale.LocaleManager
import runtime.Clock
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureDisplayObject
import app.weather2.AppSettings

class AntennaButton : InspectorPart() {
    private var antennaSprite: TextureDisplayObject? = null
    private val button: RsButton

    init {
        val r = RenderStage.getInstance()
        // Sizes are multiplied by the render scale, so a scale of 2 gives an icon gap of 8 and a
        // minimum width of 100.
        val scale = r.manager.scale
        button = RsButton().apply {
            name = "RsButtonTransparent"
            applyDefaults()
            setCompact(true)
            labelAlign = 0
            alphaName = "alpha"
            colorName = "color"
            iconGap = 4 * scale
            setPadding(scale.toFloat())
            setMarginX(0f)
            setMarginY(0f)
            setMinWidth(50 * scale)
        }
    }

    override fun createView() {
        button.onPress.add(clickListener)
        button.fontStyle = inspector.getButtonFontStyle()
    }

    override fun onDetach() {
        button.onPress.remove(clickListener)
    }

    override fun getView() = button

    /**
     * The sprite is created from the stage atlas on the first read, and the same instance is then
     * reused on every update.
     */
    private val antennaImage: TextureDisplayObject?
        get() {
            if (antennaSprite == null) {
                antennaSprite = YoStage.getInstance().atlas.createSprite("antenna").apply {
                    setMode(2)
                }
            }
            return antennaSprite
        }

    override fun updateValues() {
        val i = inspector
        val data = i.momentModel
        val weather = data.momentWeather
        // Throws IllegalStateException when the location has no info, so updateValues needs a
        // resolved location.
        val location = checkNotNull(data.location.getInfo())
        val station = location.getStation()
        // When there is no data, or the alerts flag is set, only visibility changes and the
        // previous label and icon stay in place.
        var isVisible = weather.hasData && !weather.hasAlertsFlag()
        if (isVisible) {
            val provider = weather.providerId
            val link = weather.link
            val url = link?.url
            // Without a URL the button is not interactive, so the press listener never runs.
            button.setInteractive(url != null)
            // A station name is used only when a station exists and the weather has no original.
            // Otherwise the provider short name is used. If neither gives a name, the localized
            // "Unknown" is shown.
            val providerName =
                when {
                    station != null && !weather.hasOriginal() -> {
                        station.name
                    }

                    provider != null -> {
                        AppSettings.getProviderShortName(provider)
                    }

                    else -> null
                } ?: LocaleManager.getString("Unknown")
            button.ensureLabel().text = providerName
            val image = antennaImage
            button.content = image
            // Validates after the label and content change so the button lays itself out again.
            button.validate()
        }
        button.isVisible = isVisible
    }

    private val clickListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            onPress(value)
        }

        private fun onPress(button: RsButton) {
            // The link is read again at press time, so it may differ from the one seen by the last
            // updateValues; with no link nothing happens.
            if (!inspector.isInteractive) return
            val link = inspector.momentModel.momentWeather.link ?: return
            val url = link.url
            Clock.getThreadController().post { openUrl(url) }
        }

        // A null URL is logged as severe and nothing is opened.
        private fun openUrl(url: String?) {
            if (url == null) {
                severe("url missing")
                return
            }
            DeviceInfo.openUrl(url)
        }
    }
}

/** Takes the look the control registry holds for the button's name (the transparent button). */
private fun RsButton.applyDefaults() = initialize()

/** A compact button is not laid out touch-friendly (no widened, mirrored touch layout). */
private fun RsButton.setCompact(value: Boolean) {
    // Passing true turns touch-friendly layout off.
    touchFriendly = !value
}

/** The touch area reaches [value] beyond the button's left and right sides. */
private fun RsButton.setMarginX(value: Float) {
    // A NaN width counts as 0; a width of 40 with value 3 gives a contentWidth of 46.
    contentWidth = (if (width.isNaN()) 0f else width) + 2 * value
}

/** The touch area reaches [value] beyond the button's top and bottom. */
private fun RsButton.setMarginY(value: Float) {
    // Same as the horizontal case: a NaN height counts as 0, then twice the value is added.
    contentHeight = (if (height.isNaN()) 0f else height) + 2 * value
}
