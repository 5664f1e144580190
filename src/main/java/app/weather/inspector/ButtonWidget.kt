/*
 * Shows the weather source as a transparent button in the inspector, with a label naming the
 * station or provider and an antenna icon as content. The button is built lazily on first access.
 * prepare and release attach and detach one shared press listener. update refreshes the label,
 * icon and clickability from the inspector's moment model, and a press opens the current weather
 * link's URL through the clock dispatcher.
 */
package app.weather.inspector

import app.button.RsButton
import runtime.Clock
import device.DeviceInfo
import app.locale.LocaleManager
import app.weather2.AppSettings
import landscape.YoStage
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureDisplayObject

class ButtonWidget : InspectorPart() {
    /**
     * Built on first use, and creation reads the stage scale, so the first access must come after
     * the inspector has a stage.
     */
    private val button = lazy { createButton(this) }
    private val clickListener = ClickListener()
    /**
     * Looked up once and then reused by every later update.
     */
    private var antennaSprite: TextureDisplayObject? = null

    override fun prepare() {
        button.value.fontStyle = inspector.smallFontStyle
        button.value.onPress.add(clickListener)
    }

    override fun release() {
        button.value.onPress.remove(clickListener)
    }

    override fun getView(): DisplayObject {
        return button.value
    }

    override fun update() {
        val mm = inspector.momentModel
        val w = mm.momentWeather
        // Location info must be set before update runs, since a null info throws here.
        val info = mm.location.info!!
        val station = info.getStation()
        val providerId = w.providerId;
        val link = w.link
        // The button takes presses only when the weather has a link that carries a URL.
        button.value.isInteractive = (link != null && link.url != null)
        var cityId: String? = null
        // The station name is used only while the weather has no original, otherwise the provider
        // name is used, and if neither yields a name the localized Unknown text is shown.
        if (station != null && !w.hasOriginal()) {
            cityId = station.name
        } else if (providerId != null) {
            cityId = AppSettings.getProviderName(providerId)
        }
        if (cityId == null) {
            cityId = LocaleManager.getString("Unknown")
        }

        button.value.ensureLabel().text = cityId
        val antenna = getAntenna()
        button.value.content = antenna
        button.value.validate()
    }

    private fun getAntenna(): TextureDisplayObject {
        if (this.antennaSprite == null) {
            val stage = inspector.requireStage() as YoStage
            this.antennaSprite = stage.atlas.findTexture("antenna")
            this.antennaSprite!!.setMode(2)
        }
        return this.antennaSprite!!
    }

    inner class ClickListener() : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onValueChanged(event as RsButton)
        }

        fun onValueChanged(e: RsButton) {
            // Presses are ignored while the inspector itself is not interactive, even when the
            // button is.
            if (!inspector.isInteractive) return
            val link = inspector.momentModel.momentWeather.link
            if (link == null) {
                return
            }
            val providerId = link.url
            if (providerId != null) {
                // Posting hands the URL opening to the dispatcher instead of running it inside the
                // press handler.
                Clock.dispatcher.post {
                    openLink(providerId)
                }
            }
        }

        private fun openLink(url: String) {
            DeviceInfo.openUrl(url)
        }
    }

    companion object {
        private fun createButton(that: ButtonWidget): RsButton {
            val scale = (that.inspector.requireStage() as YoStage).manager.scale;
            val button = RsButton()
            button.name = "RsButtonTransparent"
            button.initialize()
            button.setMotionConsumed(true)
            button.labelAlign = 0
            button.alphaName = "alpha"
            button.colorName = "color"
            button.iconGap = 4 * scale
            button.setPadding(1 * scale)
            button.setMinHeight(0f)
            button.setMinWidth(0f)
            button.contentHeight = 50 * scale
            return button
        }
    }


}
