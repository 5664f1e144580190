/*
 * Builds the skins, paddings and font styles that style the app's controls, and registers one
 * handler per style key. The init block reads atlas regions through the stage of uiManager. It
 * cuts them into nine-grid and three-part textures sized by the density scale, builds six named
 * font styles from device-dependent sizes, and then registers the handlers with addInitializer.
 * Each handler casts the control it receives to the type it expects and gives it fresh AlphaSkin
 * objects built from those shared textures. The private TimeBar extensions at the end add a
 * background container that TimeBarInitializer fills and that lays itself out again whenever the
 * bar's size or time changes.
 */
package app.landscape.effects

import app.button.AlphaSkin
import app.button.ControlRegistry
import app.button.ControlValidator
import app.button.NanoMonitor
import app.button.RsButton
import app.button.RsControl
import app.info.ClassicInspector
import copyright.CopyrightBar
import app.ui.crumbbar.CrumbBar
import debug.DebugFlags
import device.DeviceInfo
import app.forecast.DayTile
import app.forecast.ForecastPanel
import app.forecast.LayeredPressable
import app.header.HeaderBar
import inspector.InspectorFolder
import app.locale.LocaleManager
import math.MathUtils.floorFloatToInt
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.CircleDrawable
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.Tooltip
import rs.lib.mp.ui.TooltipSkin
import app.tablet.HeaderLocationButton
import app.tablet.TopBarWidget
import app.text.FontStyle
import app.text.TextFieldFactory
import app.texture.NineGridTexture
import app.texture.ThreePartTexture
import chart.temperature.TimeBar
import chart.temperature.TimeBarCursor
import chart.temperature.TimeLayer
import app.track.NineSliceBox
import app.track.ThreeSliceBox
import app.weather.inspector.WeatherInspector
import app.weather5.WeatherStatePanel
import landscape.YoStage
import kotlin.math.floor

/**
 * uiManager supplies the stage whose atlas gives every texture, the density scale and the
 * highlight colour. Because scale is read through a getter, a handler uses the scale in effect
 * when it runs, while the textures and font sizes keep the scale read during init.
 */
open class SkinFactory(
    val uiManager: ControlValidator,
) : ControlRegistry() {
    /**
     * Nine-grid over "round-rect" with scaled grid values that, unlike the other grids here, are
     * not floored. At scale 1.3 they come out as 20.8, 20.8, 18.2 and 18.2. This is the body of
     * most rounded skins below.
     */
    protected val roundRectBackground: NineGridTexture
    /**
     * Used only by TimeBarInitializer, as the body of the bar's back skin.
     */
    protected val roundRectInvertedBackground: NineGridTexture
    /**
     * Plain "rect" region, assigned only in init. It backs createDarkSkin,
     * createDarkTransparentSkin and the fallback body in createDayTileSkin.
     */
    private var rectTexture: AtlasUvMapper
    /**
     * Both tab grids are used only by DayTileInitializer: the plain one for the front layers and
     * the inverted one for the back layers.
     */
    protected val roundTabBackground: NineGridTexture
    protected val roundTabInvertedBackground: NineGridTexture
    /**
     * Three-part texture whose slice widths depend on the device (see init). It is the body of
     * both the up skin and the focused skin of the live button.
     */
    protected val liveButtonSkin: ThreePartTexture
    protected val timeStripeSkin: ThreePartTexture
    /**
     * The four cursor textures feed the body, ring, dot and glow slots of the TimeBar hour ruler.
     */
    protected val cursorTexture: AtlasUvMapper
    protected val cursorShadowTexture: AtlasUvMapper
    private val cursorDotTexture: AtlasUvMapper
    protected val cursorGlowTexture: AtlasUvMapper
    /**
     * Each call returns a new AlphaSkin on a new round-rect body, so no two controls share a skin.
     * It reads the background alpha and colour names plus their dark variants. Unlike
     * createRoundedSkin, it leaves the skin's name unset.
     */
    private fun createBackgroundSkin(): DisplayObject {
        val s = AlphaSkin(NineSliceBox(roundRectBackground))
        s.alphaName = "backgroundAlpha"
        s.colorName = "backgroundColor"
        s.darkAlphaName = "darkBackgroundAlpha"
        s.darkColorName = "darkBackgroundColor"
        return s

    }

    /**
     * Circle outline used as a selection ring. The stroke is 2×scale, or 4×scale on TV, so at
     * scale 2 it is 4 px, or 8 px on TV. layoutSelector renames it "selected" and installs it as
     * the overlay.
     */
    private fun createSelectionBody(): AlphaSkin {
        val body = CircleDrawable()
        body.strokeWidth = scale * 2f
        if (DeviceInfo.isTv()) {
            body.strokeWidth = scale * 4f
        }
        val s = AlphaSkin(body)
        s.name = "skin"
        s.alphaName = "alpha"
        s.colorName = "color"
        return s
    }

    /**
     * Shared baseline for rectangular buttons. Handlers call it first and then override fields
     * such as padding, font or the alpha and colour names, so calling it afterwards would undo
     * those overrides. At scale 1.5 the minimum size is floor(54) = 54 px, or floor(81) = 81 px on
     * TV.
     */
    protected fun configureButton(b: RsButton) {
        b.topPadding = 4 * scale
        b.bottomPadding = 4 * scale
        b.leftPadding = 8 * scale
        b.rightPadding = 8 * scale
        b.iconGap = 6 * scale
        b.contentWidth = 44 * scale
        b.contentHeight = 44 * scale
        b.fontStyle = mediumFontStyle
        b.alphaName = "alpha"
        b.colorName = "color"
        b.iconGap = 0f
        var size = floor(36 * scale)
        if (DeviceInfo.isTv()) size = floor(54 * scale)
        b.setMinWidth(size)
        b.setMinHeight(size)
    }

    /**
     * Handler for "round-button": layoutSelector sizes the button, then a circular AlphaSkin that
     * follows the background properties becomes its up skin.
     */
    protected open inner class RoundButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            layoutSelector(button)
            val s = createRoundButtonSkin()
            button.upSkin = s
        }
    }

    /**
     * Circle body wrapped in an AlphaSkin named "skin", with light and dark background alpha and
     * colour names. The round button handlers each take a fresh one per control.
     */
    private fun createRoundButtonSkin(): AlphaSkin {
        val body = CircleDrawable()
        val skin = AlphaSkin(body)
        skin.name = "skin"
        skin.alphaName = "backgroundAlpha"
        skin.colorName = "backgroundColor"
        skin.darkAlphaName = "darkBackgroundAlpha"
        skin.darkColorName = "darkBackgroundColor"

        return skin
    }

    /**
     * Same setup as createBackgroundSkin except that it sets the name "skin". RsButtonInitializer
     * and NanoMonitorInitializer use it as the up skin.
     */
    private fun createRoundedSkin(): AlphaSkin {
        val s = AlphaSkin(NineSliceBox(roundRectBackground))
        s.name = "skin"
        s.alphaName = "backgroundAlpha"
        s.colorName = "backgroundColor"
        s.darkAlphaName = "darkBackgroundAlpha"
        s.darkColorName = "darkBackgroundColor"
        return s
    }

    /**
     * The default argument builds a new round-rect body on every call unless a body is passed. The
     * skin has full brightness, takes its colour from "focusColor" and has no alpha name. Handlers
     * install it as a disabled or over skin.
     */
    protected fun createFocusedSkin(body: DisplayObject = NineSliceBox(roundRectBackground)): AlphaSkin {
        val s = AlphaSkin(body)
        s.name = "skin"
        s.brightness = 1f
        s.colorName = "focusColor"
        s.scale = 1f
        return s
    }

    /**
     * Rectangle skin that maps both its light and dark names to the dark background properties, so
     * it shows the dark background in either mode. The top bar and header use it.
     */
    protected fun createDarkSkin(): DisplayObject {
        val skin = TextureDisplayObject(rectTexture)
        val s = AlphaSkin(skin)
        s.name = "skin"
        s.alphaName = "darkBackgroundAlpha"
        s.colorName = "darkBackgroundColor"
        s.scale = 1f
        s.darkAlphaName = "darkBackgroundAlpha"
        s.darkColorName = "darkBackgroundColor"
        return s
    }

    /**
     * Same dark rectangle as createDarkSkin, but with brightness 0 and no name. It is the up skin
     * of transparent buttons and the skin of "HeaderLocationButton".
     */
    protected fun createDarkTransparentSkin(): AlphaSkin {
        val s = AlphaSkin(TextureDisplayObject(rectTexture))
        s.alphaName = "darkBackgroundAlpha"
        s.colorName = "darkBackgroundColor"
        s.brightness = 0f
        s.darkAlphaName = "darkBackgroundAlpha"
        s.darkColorName = "darkBackgroundColor"
        return s
    }

    /**
     * Round-button sizing. The minimum size is floor(36×scale), rising to floor(54×scale) on TV or
     * tablet, whereas configureButton raises it only on TV. The button also gets a focused circle
     * as its disabled skin and the selection ring as its overlay, requests focus and uses the
     * small font.
     */
    private fun layoutSelector(b: RsButton) {
        b.contentWidth = 44 * scale
        b.contentHeight = 44 * scale
        b.alphaName = "alpha"
        b.colorName = "color"
        var size = floor(36 * scale)
        if (DeviceInfo.isTv() || DeviceInfo.isTablet()) size = floor(54 * scale)
        b.disabledSkin = createFocusedSkin(CircleDrawable())
        val skin = createSelectionBody()
        skin.name = "selected"
        b.overlay = skin
        b.setFocusRequested(true)
        b.setMinWidth(size)
        b.setMinHeight(size)
        b.fontStyle = smallFontStyle
    }

    /**
     * These size getters are recomputed on each read from scale and device type, but init reads
     * them only once, to build the font styles. For example, at scale 2 small is 30 on phones and
     * 34 elsewhere.
     */
    private val smallSize: Int
        get() {
            return if (DeviceInfo.isPhone()) floorFloatToInt(15 * scale) else floorFloatToInt(17 * scale)
        }
    /**
     * 18×scale on phones and any other device that is neither TV nor tablet, and 21×scale on TV or
     * tablet.
     */
    private val mediumSize: Int
        get() {
            return if (!DeviceInfo.isTv() && !DeviceInfo.isTablet()) floorFloatToInt(18 * scale) else floorFloatToInt(21 * scale)
        }
    /**
     * Checked in order: tablet gets 26, any other device that is not a phone gets 24, and phones
     * get 16, each times scale and floored.
     */
    private val ampmSize: Int
        get() {
            return if (DeviceInfo.isTablet()) floorFloatToInt(26 * scale) else if (!DeviceInfo.isPhone()) floorFloatToInt(24 * scale) else floorFloatToInt(16 * scale)
        }
    protected val smallTimeSize: Int
        get() {
            return if (DeviceInfo.isPhone()) floorFloatToInt(12 * scale) else floorFloatToInt(18 * scale)
        }
    /**
     * Tablet is checked before phone, so a device that is neither gets the largest value: 42×scale
     * against 35×scale on tablets and 29×scale on phones.
     */
    protected val largeSize: Int
        get() {
            return if (DeviceInfo.isTablet()) floorFloatToInt(35 * scale) else if (!DeviceInfo.isPhone()) floorFloatToInt(42 * scale) else floorFloatToInt(29 * scale)
        }
    protected val hugeSize: Int
        get() {
            return if (DeviceInfo.isPhone()) floorFloatToInt(43 * scale) else floorFloatToInt(50 * scale)
        }

    /**
     * Registered twice, under "AppLandscapePanel" and "WallpaperLandscapePanel", so both panels
     * get the same background skin.
     */
    protected inner class LandscapePanelInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as LandscapePanel
            control.setSkin(createBackgroundSkin())
        }
    }

    /**
     * Same setup as RoundButtonInitializer, but brightness 0 is set on the circle skin after it is
     * built.
     */
    protected open inner class TransparentRoundButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            layoutSelector(button)
            val s = createRoundButtonSkin()
            s.brightness = 0f
            button.upSkin = s
        }
    }

    /**
     * Default handler for "RsButton": the baseline layout plus a named rounded up skin.
     */
    protected open inner class RsButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            configureButton(button)
            val s = createRoundedSkin()
            button.upSkin = s
        }
    }

    /**
     * Registered under "RsButton" with the extra key "RsButtonTransparent". Its up skin is the
     * dark transparent rectangle and its disabled skin is a focused round-rect.
     */
    private inner class TransparentButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            configureButton(button)
            button.upSkin = createDarkTransparentSkin()
            button.disabledSkin = createFocusedSkin()
        }
    }

    /**
     * The cast to NanoMonitor is passed to configureButton, so NanoMonitor is an RsButton. The
     * small font set last replaces the medium one from configureButton.
     */
    private inner class NanoMonitorInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as NanoMonitor
            configureButton(button)
            button.upSkin = createRoundedSkin()
            button.fontStyle = smallFontStyle
        }
    }

    /**
     * Only swaps the skin, unlike LocationButtonInitializer, which also sets alpha and colour keys
     * and an over skin.
     */
    private inner class HeaderLocationButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as SkinnedContainer
            control.setSkin(createDarkTransparentSkin())
        }
    }

    /**
     * The body is named "locationButtonBody" so that it can be found by name. The hover state uses
     * a focused round-rect with its own new body.
     */
    private inner class LocationButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as HeaderLocationButton
            control.setAlphaKey("alpha")
            control.setColorKey("color")
            val body = NineSliceBox(roundRectBackground)
            body.name = "locationButtonBody"
            val s = AlphaSkin(body)
            s.name = "skin"
            s.alphaName = "backgroundAlpha"
            s.colorName = "backgroundColor"
            s.darkAlphaName = "darkBackgroundAlpha"
            s.darkColorName = "darkBackgroundColor"
            control.setSkin(s)
            control.overSkin = createFocusedSkin()
        }
    }

    private inner class TopBarInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as TopBarWidget
            control.setSkin(createDarkSkin())
        }
    }

    /**
     * The trailing inset is set to zero before the dark skin, and the medium font style is passed
     * to setDelegate.
     */
    private inner class HeaderInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as HeaderBar
            control.setTrailingInset(0 * scale)
            control.setSkin(createDarkSkin())
            control.setDelegate(mediumFontStyle)
        }
    }

    /**
     * requireRegion is used for both icons, so the circle backdrop and the refresh glyph come from
     * the same stage atlas.
     */
    private inner class RefreshSwitchInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as RefreshSwitch
            val container = YoStage.getInstance().atlas
            control.circle = TextureDisplayObject(container.requireRegion("ic_circle_container_24dp"))
            control.icon = TextureDisplayObject(container.requireRegion("ic_refresh_white_24dp"))
        }
    }

    /**
     * Live button: builds both skins on the three-part live texture, then sizes and pads the
     * button according to device type.
     */
    private inner class LiveButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            val container = YoStage.getInstance().atlas
            val body: DisplayObject = ThreeSliceBox(liveButtonSkin)
            body.name = "liveButtonBody"
            // In right-to-left layouts the body is flipped horizontally, so the shape of the
            // three-part texture faces the other way.
            if (LocaleManager.isRtl) {
                body.scaleX = -1f
            }
            val s = AlphaSkin(body)
            s.name = "skin"
            s.alphaName = "backgroundAlpha"
            s.colorName = "backgroundColor"
            s.darkAlphaName = "darkBackgroundAlpha"
            s.darkColorName = "darkBackgroundColor"
            button.alphaName = "alpha"
            button.colorName = "color"
            s.name = "liveButton upSkin"
            button.upSkin = s
            // A second body is built for the focused skin so that the up skin and the focused skin
            // each have their own display object. It is mirrored in RTL in the same way.
            val focusedBody: DisplayObject = ThreeSliceBox(liveButtonSkin)
            if (LocaleManager.isRtl) {
                focusedBody.scaleX = -1f
            }
            focusedBody.name = "liveButtonBody"
            val skin = AlphaSkin(focusedBody)
            skin.name = "skin"
            skin.brightness = 1f
            skin.colorName = "focusColor"
            skin.scale = 1f
            button.disabledSkin = skin
            button.setFocusRequested(true)
            // Truncated to whole pixels: at scale 1.5 the gap is 9.
            button.iconGap = (6 * scale).toInt().toFloat()
            val clip: FontStyle
            // Phones get no vertical padding, 12×scale mirrored and 8×scale plain horizontal
            // padding, and the small font. Other devices get truncated 10×scale vertical padding,
            // 20×scale on both horizontal settings, and the medium font.
            if (DeviceInfo.isPhone()) {
                button.topPadding = 0 * scale
                button.bottomPadding = 0 * scale
                button.setMirroredHorizontalPadding(12 * scale)
                button.setHorizontalPadding(8 * scale)
                clip = smallFontStyle
            } else {
                button.topPadding = (10 * scale).toInt().toFloat()
                button.bottomPadding = (10 * scale).toInt().toFloat()
                button.setMirroredHorizontalPadding(20 * scale)
                button.setHorizontalPadding(20 * scale)
                clip = mediumFontStyle
            }
            button.label = TextFieldFactory.createTextFieldWithDefaultManager(clip)
            // The minimum size is truncated to whole pixels: at scale 1.5 it is 105 by 52, since
            // 52.5 is cut to 52.
            button.setMinWidth((70 * scale).toInt().toFloat())
            button.setMinHeight((35 * scale).toInt().toFloat())
            button.contentWidth = 30 * scale
            button.contentHeight = 75 * scale
            button.content = TextureDisplayObject(container.findRegion("live-rewind"))
            // The label wraps only in right-to-left layouts, following LocaleManager.isRtl just as
            // the body mirroring does.
            button.labelWrap = LocaleManager.isRtl
            button.lightColor = 0xffffff
            button.labelAlign = 0
        }
    }

    /**
     * After the baseline, the button's alpha and colour names are cleared. The up skin uses a
     * fixed tint, full brightness and scale 0.8 instead of named properties.
     */
    private inner class ActionButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            configureButton(button)
            button.alphaName = null
            button.colorName = null
            val s = AlphaSkin(NineSliceBox(roundRectBackground))
            s.name = "skin"
            s.brightness = 1f
            s.tint = 0x065190
            s.scale = 0.8f
            button.upSkin = s
        }
    }

    /**
     * The baseline is widened to 8×scale vertical and 16×scale horizontal padding with a 60×scale
     * content height. The label is a new text field with fixed colour and full alpha. The skin's
     * fixed tint applies in both light and dark modes.
     */
    private inner class GameButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            configureButton(button)
            button.contentHeight = 60 * scale
            button.topPadding = 8 * scale
            button.bottomPadding = 8 * scale
            button.leftPadding = 16 * scale
            button.rightPadding = 16 * scale
            button.alphaName = null
            button.colorName = null
            val clip = mediumFontStyle
            val label = TextFieldFactory.createTextFieldWithDefaultManager(clip)
            label.multColor = 0xffffff
            label.alpha = 1f
            button.label = label
            val s = AlphaSkin(NineSliceBox(roundRectBackground))
            s.name = "skin"
            s.brightness = 0.8f
            s.tint = 0x113F6F
            s.darkTint = 0x113F6F
            s.scale = 0.6f
            button.upSkin = s
        }
    }

    /**
     * Uniform 4×scale padding and a minimum of 53×scale that, unlike configureButton, is not
     * floored: at scale 1.5 it is 79.5. It requests focus so that TV navigation can land on it.
     */
    private inner class TvButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            configureButton(button)
            val padding = 4 * scale
            button.topPadding = padding
            button.bottomPadding = padding
            button.leftPadding = padding
            button.rightPadding = padding
            val size = 53 * scale
            button.setMinWidth(size)
            button.setMinHeight(size)
            button.fontStyle = mediumFontStyle
            button.upSkin = createBackgroundSkin()
            button.disabledSkin = createFocusedSkin()
            button.setFocusRequested(true)
        }
    }

    /**
     * "ClassicInspector" with the "background" key: the same fonts as ClassicInspectorInitializer
     * plus a round-rect background skin that has no dark names.
     */
    private inner class ClassicInspectorBackgroundInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as ClassicInspector
            control.fontStyle = mediumFontStyle
            control.smallFontStyle = smallFontStyle
            control.temperatureFontStyle = hugeFontStyle
            val s = AlphaSkin(NineSliceBox(roundRectBackground))
            s.alphaName = "backgroundAlpha"
            s.colorName = "backgroundColor"
            s.name = "skin"
            control.backgroundSkin = s
        }
    }

    private inner class ClassicInspectorInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as ClassicInspector
            control.fontStyle = mediumFontStyle
            control.smallFontStyle = smallFontStyle
            control.temperatureFontStyle = hugeFontStyle
        }
    }

    /**
     * "PhoneInspector" with the "background" key: the same fonts and text colour as
     * PhoneInspectorInitializer plus a round-rect background skin. The base font and the small
     * font are both the small style.
     */
    private inner class PhoneInspectorBackgroundInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as WeatherInspector
            control.fontStyle = smallFontStyle
            control.smallFontStyle = smallFontStyle
            control.hugeFontStyle = hugeFontStyle
            control.windFontStyle = largeFontStyle
            control.textColor = 0xffffff
            val s = AlphaSkin(NineSliceBox(roundRectBackground))
            s.alphaName = "backgroundAlpha"
            s.colorName = "backgroundColor"
            s.name = "skin"
            control.backgroundSkin = s
        }
    }

    private inner class PhoneInspectorInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as WeatherInspector
            control.fontStyle = smallFontStyle
            control.smallFontStyle = smallFontStyle
            control.hugeFontStyle = hugeFontStyle
            control.windFontStyle = largeFontStyle
            control.textColor = 0xffffff
        }
    }

    /**
     * A button styled as a static label: small font, uniform 8×scale padding, fixed tint and
     * brightness 0.8, and isInteractive false so it does not respond to input.
     */
    private inner class MessageLabelInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            configureButton(button)
            button.fontStyle = smallFontStyle
            button.setPadding(8 * scale)
            button.alphaName = null
            button.colorName = null
            val s = AlphaSkin(NineSliceBox(roundRectBackground))
            s.name = "skin"
            s.brightness = 0.8f
            s.tint = 0x3D4A57
            s.scale = 1f
            button.upSkin = s
            button.isInteractive = false
        }
    }

    /**
     * Gives the folder a named round-rect skin with light and dark background names, the same
     * setup as createRoundedSkin with its own body.
     */
    private inner class InspectorFolderInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val folder = control as InspectorFolder
            val s = AlphaSkin(NineSliceBox(roundRectBackground))
            s.name = "skin"
            s.alphaName = "backgroundAlpha"
            s.colorName = "backgroundColor"
            s.darkAlphaName = "darkBackgroundAlpha"
            s.darkColorName = "darkBackgroundColor"
            folder.skin = s
        }
    }

    private inner class WeatherStatePanelInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as WeatherStatePanel
            control.setSkin(createBackgroundSkin())
        }
    }

    private inner class LandscapeActionsInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as LandActionsContainer
            control.setSkin(createBackgroundSkin())
        }
    }

    private inner class SkinnedContainerInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as SkinnedContainer
            control.setSkin(createBackgroundSkin())
        }
    }

    /**
     * Uses atlas sprites instead of grid textures: a small circle as the up skin and a close glyph
     * as the content.
     */
    private inner class CloseButtonInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val button = control as RsButton
            val sprite = YoStage.getInstance().atlas.getSprite("small-circle")
            val skin = AlphaSkin(sprite)
            skin.alphaName = "backgroundAlpha"
            skin.colorName = "backgroundColor"
            button.upSkin = skin
            button.alphaName = "alpha"
            button.colorName = "color"
            button.content = YoStage.getInstance().atlas.getSprite("small-close-icon")
        }
    }

    private inner class CrumbBarInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val crumbBar = control as CrumbBar
            val container = YoStage.getInstance().atlas
            crumbBar.setSelectedCrumbTexture(container.requireRegion("android-crumb-selected"))
            crumbBar.setCrumbTexture(container.requireRegion("android-crumb"))
        }
    }

    private inner class CopyrightBarInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as CopyrightBar
            control.fontStyle = smallFontStyle
        }
    }

    /**
     * The time formatter is cleared to null. Day marks of 4×scale by 4×scale are set only off
     * phones, so phones keep the indicator's own defaults.
     */
    private inner class TimeIndicatorInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            val indicator = control as TimeIndicator
            indicator.setSkin(createBackgroundSkin())
            indicator.setTimeFormatter(null)
            if (!DeviceInfo.isPhone()) {
                indicator.setDayWidth(4 * scale)
                indicator.setDayHeight(4 * scale)
            }
        }
    }

    /**
     * pivotX at half the pointer's width makes the pointer's horizontal centre its anchor point.
     * The colour comes from the "highlightColor" int property of uiManager.
     */
    private inner class TooltipInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as Tooltip
            val container = YoStage.getInstance().atlas
            val s = TextureDisplayObject(container.findRegion("tooltip-pointer"))
            s.pivotX = s.width / 2
            control.setPointer(TooltipSkin(s, NineSliceBox(roundRectBackground)))
            val color = uiManager.getIntProperty("highlightColor")
            control.fontStyle = smallFontStyle
            control.setColor(color)
        }
    }

    /**
     * Day tile: the base skin comes from createDayTileSkin, then a front and back layer pair is
     * built for the pressed state and, unless focus is disabled, a second pair for focus.
     */
    private inner class DayTileInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as DayTile
            control.setSkin(createDayTileSkin(control))
            var body = NineSliceBox(roundTabBackground)
            var skin = AlphaSkin(body)
            skin.name = "front"
            skin.alphaName = "backgroundAlpha"
            skin.colorName = "backgroundColor"
            // The front layer maps its dark names to the light background properties, so it looks
            // the same in both modes.
            skin.darkAlphaName = "backgroundAlpha"
            skin.darkColorName = "backgroundColor"
            body = NineSliceBox(roundTabInvertedBackground)
            // On tablets the first tile hides the TOP_LEFT part of the back layer and the last
            // tile hides TOP_RIGHT. Because of the else-if, a tile that is both first and last
            // hides only TOP_LEFT.
            if (DeviceInfo.isTablet()) {
                if (control.isFirst) {
                    body.setPartVisible(NineSliceBox.Slice.Position.TOP_LEFT, false)
                } else if (control.isLast()) {
                    body.setPartVisible(NineSliceBox.Slice.Position.TOP_RIGHT, false)
                }
            }
            val s = AlphaSkin(body)
            s.name = "back"
            s.alphaName = "darkBackgroundAlpha"
            s.colorName = "darkBackgroundColor"
            s.darkAlphaName = "darkBackgroundAlpha"
            s.darkColorName = "darkBackgroundColor"
            var layeredSkin = LayeredPressable(skin, s)
            layeredSkin.name = "skin"
            control.pressedIcon = layeredSkin
            // When DebugFlags.focusDisabled is set, this handler leaves disabledSkin and
            // focusedTextColor unset.
            if (!DebugFlags.focusDisabled) {
                body = NineSliceBox(roundTabBackground)
                skin = AlphaSkin(body)
                skin.name = "frontFocusedSkin"
                skin.brightness = 1f
                skin.colorName = "focusColor"
                skin.scale = 1f
                // The focused back layer applies the same first/last tablet rule as the pressed
                // back layer.
                body = NineSliceBox(roundTabInvertedBackground)
                if (DeviceInfo.isTablet()) {
                    if (control.isFirst) {
                        body.setPartVisible(NineSliceBox.Slice.Position.TOP_LEFT, false)
                    } else if (control.isLast()) {
                        body.setPartVisible(NineSliceBox.Slice.Position.TOP_RIGHT, false)
                    }
                }
                val backSkin = AlphaSkin(body)
                backSkin.name = "backFocusedSkin"
                backSkin.alphaName = "darkBackgroundAlpha"
                backSkin.colorName = "darkBackgroundColor"
                layeredSkin = LayeredPressable(skin, backSkin)
                layeredSkin.name = "skin"
                control.disabledSkin = layeredSkin
                control.focusedTextColor = 0xffffff
            }
            control.smallFontStyle = smallFontStyle
            control.mediumFontStyle = mediumFontStyle
        }
    }

    private inner class ForecastPanelInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as ForecastPanel
            control.setBackgroundColor(0x7D7D7D)
            control.setDimAlpha(0.55f)
        }
    }

    private inner class PlaceholderInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            createDarkSkin()
            // Separators cannot be styled, so this always fails.
            throw NullPointerException()
        }
    }

    /**
     * On tablets the first and last tiles get a round-rect body with setPartOverride on three
     * corner parts: all but TOP_LEFT for the first tile and all but TOP_RIGHT for the last. Every
     * other tile, and every tile off tablets, falls back to the plain rectangle.
     */
    protected fun createDayTileSkin(tile: DayTile): DisplayObject {
        var skin: AlphaSkin? = null
        if (DeviceInfo.isTablet()) {
            if (tile.isFirst) {
                val body = NineSliceBox(roundRectBackground)
                body.setPartOverride(NineSliceBox.Slice.Position.TOP_RIGHT, true)
                body.setPartOverride(NineSliceBox.Slice.Position.BOTTOM_LEFT, true)
                body.setPartOverride(NineSliceBox.Slice.Position.BOTTOM_RIGHT, true)
                skin = AlphaSkin(body)
            } else if (tile.isLast()) {
                val body = NineSliceBox(roundRectBackground)
                body.setPartOverride(NineSliceBox.Slice.Position.TOP_LEFT, true)
                body.setPartOverride(NineSliceBox.Slice.Position.BOTTOM_LEFT, true)
                body.setPartOverride(NineSliceBox.Slice.Position.BOTTOM_RIGHT, true)
                skin = AlphaSkin(body)
            }
        }
        // Its light names point to the dark background properties and its dark names to the light
        // ones, the reverse of the other skins here.
        val s = skin ?: AlphaSkin(TextureDisplayObject(rectTexture))

        s.name = "skin"
        s.alphaName = "darkBackgroundAlpha"
        s.colorName = "darkBackgroundColor"
        s.darkAlphaName = "backgroundAlpha"
        s.darkColorName = "backgroundColor"
        return s
    }

    /**
     * Nothing is held per control here, because every handler builds new skins each time it runs.
     */
    override fun onReset() {}

    /**
     * Casts the stage of uiManager to YoStage, so a stage of any other type raises
     * ClassCastException. init reads it once for each region.
     */
    val stage: UiAtlas get() = (uiManager.stage as YoStage).atlas
    protected val scale: Float get() = uiManager.densityScale

    /**
     * The textures are assigned before the fonts and before the handlers are registered, so every
     * handler finds its textures set when it runs.
     */
    init {
        roundRectBackground =
            NineGridTexture(stage.requireRegion("round-rect"), Rect2(16f * scale, 16f * scale, 14f * scale, 14f * scale))
        roundRectInvertedBackground = NineGridTexture(
            stage.requireRegion("round-rect-inverted"),
            Rect2(
                floor(16f * scale),
                floor(16f * scale),
                floor(14f * scale),
                floor(14f * scale)
            )
        )
        rectTexture = stage.requireRegion("rect")
        roundTabBackground = NineGridTexture(
            stage.requireRegion("round-tab"),
            Rect2(
                floor(24f * scale),
                floor(24f * scale),
                floor(6f * scale),
                floor(6f * scale)
            )
        )
        roundTabInvertedBackground = NineGridTexture(
            stage.requireRegion("round-tab-inverted"),
            Rect2(
                floor(24f * scale),
                floor(24f * scale),
                floor(6f * scale),
                floor(6f * scale)
            )
        )
        // The three-part live texture is cut at buttonLeft, with a middle slice of buttonRight −
        // buttonLeft. On a phone at scale 2 that gives 38 and 18. On other devices at scale 2 it
        // gives 46 and 34.
        var buttonLeft: Float
        var buttonRight: Float
        if (DeviceInfo.isPhone()) {
            buttonLeft = 19f
            buttonRight = 28f
        } else {
            buttonLeft = 23f
            buttonRight = 40f
        }
        liveButtonSkin = ThreePartTexture(stage.requireRegion("live-button-up"), buttonLeft * scale, (buttonRight - buttonLeft) * scale, "horizontal")
        timeStripeSkin = ThreePartTexture(stage.requireRegion("time-stripe-round"), 14 * scale, 5 * scale)
        cursorTexture = stage.requireRegion("cursor")
        cursorShadowTexture = stage.requireRegion("cursor-shadow")
        cursorDotTexture = stage.requireRegion("cursor-dot")
        cursorGlowTexture = stage.requireRegion("cursor-glow")
        // Small, medium, ampm and smallTime use the regular font name, while large and huge use
        // the light one. Each style is sized once from the getters above.
        var f = FontStyle(FontNames.INSTANCE.getFontName(), smallSize)
        f.name = "small"
        smallFontStyle = f
        f = FontStyle(FontNames.INSTANCE.getFontName(), mediumSize)
        f.name = "medium"
        mediumFontStyle = f

        f = FontStyle(FontNames.INSTANCE.getLightFontName(), largeSize)
        f.name = "large"
        largeFontStyle = f

        f = FontStyle(FontNames.INSTANCE.getFontName(), ampmSize)
        f.name = "ampm"
        ampmFontStyle = f
        f = FontStyle(FontNames.INSTANCE.getFontName(), smallTimeSize)
        f.name = "smallTime"
        smallTimeFontStyle = f
        f = FontStyle(FontNames.INSTANCE.getLightFontName(), hugeSize)
        f.name = "huge"
        hugeFontStyle = f
        // Several handlers share the "RsButton" type and differ by a second key. Both
        // PhoneInspector and ClassicInspector get a plain variant and a "background" variant that
        // adds only a background skin.
        addInitializer(RsButtonInitializer(), "RsButton")
        addInitializer(TransparentButtonInitializer(), "RsButton", "RsButtonTransparent")
        addInitializer(NanoMonitorInitializer(), "NanoMonitor")
        addInitializer(HeaderLocationButtonInitializer(), "HeaderLocationButton")
        addInitializer(LocationButtonInitializer(), "LocationButton")
        addInitializer(TopBarInitializer(), "TopBar")
        addInitializer(HeaderInitializer(), "Header")
        addInitializer(RefreshSwitchInitializer(), "RefreshSwitch")
        addInitializer(TransparentRoundButtonInitializer(), "transparent-round-button")
        addInitializer(RoundButtonInitializer(), "round-button")
        addInitializer(GameButtonInitializer(), "RsButton", "game-button")
        addInitializer(ActionButtonInitializer(), "RsButton", "action-button")
        addInitializer(LiveButtonInitializer(), "RsButton", "yo-live-button")
        addInitializer(TvButtonInitializer(), "RsButton", "tv-button")
        addInitializer(CloseButtonInitializer(), "RsButton", "close-button")
        addInitializer(MessageLabelInitializer(), "RsButton", "message-label")
        addInitializer(TooltipInitializer(), "RsTooltip")
        addInitializer(SkinnedContainerInitializer(), "RsSkinnedContainer")
        addInitializer(TimeIndicatorInitializer(), "TimeIndicator")
        addInitializer(InspectorFolderInitializer(), "InspectorFolder")
        addInitializer(PhoneInspectorInitializer(), "PhoneInspector")
        addInitializer(PhoneInspectorBackgroundInitializer(), "PhoneInspector", "background")
        addInitializer(ClassicInspectorInitializer(), "ClassicInspector")
        addInitializer(ClassicInspectorBackgroundInitializer(), "ClassicInspector", "background")
        addInitializer(CrumbBarInitializer(), "CrumbBar")
        addInitializer(CopyrightBarInitializer(), "CopyrightBar")
        addInitializer(LandscapeActionsInitializer(), "LandscapeActionsContainer")
        addInitializer(TimeBarInitializer(), "TimeBar")
        addInitializer(ForecastPanelInitializer(), "ForecastPanel")
        addInitializer(DayTileInitializer(), "DayTile")
        addInitializer(PlaceholderInitializer(), "DayTileSeparator")
        addInitializer(WeatherStatePanelInitializer(), "WeatherStatePanel")
        addInitializer(LandscapePanelInitializer(), "AppLandscapePanel")
        addInitializer(LandscapePanelInitializer(), "WallpaperLandscapePanel")
    }

    /**
     * Time bar: sets the three background skins, the bar's size, margin and gap, the stripe, the
     * hour-ruler textures and the fonts of the time layer.
     */
    private inner class TimeBarInitializer : ControlHandler() {
        override fun handle(control: RsControl) {
            control as TimeBar
            var body: NineSliceBox
            // On tablets the today background overrides its top corner parts. Elsewhere the
            // round-rect is used unchanged.
            if (DeviceInfo.isTablet()) {
                body = NineSliceBox(roundRectBackground)
                body.setPartOverride(NineSliceBox.Slice.Position.TOP_LEFT, true)
                body.setPartOverride(NineSliceBox.Slice.Position.TOP_RIGHT, true)
            } else {
                body = NineSliceBox(roundRectBackground)
            }
            var s = AlphaSkin(body)
            s.name = "skin"
            s.alphaName = "backgroundAlpha"
            s.colorName = "backgroundColor"
            control.setTodayBackSkin(s)
            val backBody = NineSliceBox(roundRectInvertedBackground)
            s = AlphaSkin(backBody)
            s.name = "back"
            s.alphaName = "darkBackgroundAlpha"
            s.colorName = "darkBackgroundColor"
            s.darkAlphaName = "darkBackgroundAlpha"
            s.darkColorName = "darkBackgroundColor"
            control.backSkin = s
            // The tomorrow skin overrides all four corner parts off tablets, while on tablets
            // BOTTOM_RIGHT is left alone. It reads the light alpha name but the dark colour name.
            body = NineSliceBox(roundRectBackground)
            body.setPartOverride(NineSliceBox.Slice.Position.TOP_LEFT, true)
            body.setPartOverride(NineSliceBox.Slice.Position.TOP_RIGHT, true)
            body.setPartOverride(NineSliceBox.Slice.Position.BOTTOM_LEFT, true)
            body.setPartOverride(NineSliceBox.Slice.Position.BOTTOM_RIGHT, !DeviceInfo.isTablet())
            s = AlphaSkin(body)
            s.name = "skin"
            s.alphaName = "backgroundAlpha"
            s.colorName = "darkBackgroundColor"
            control.setTomorrowSkin(s)
            // At scale 1.5 a phone gets height 96 and margin 37, while other devices get 135 and
            // 60. The gap is floor(4×scale) either way.
            var height = floor(64 * scale)
            control.setLeftMargin(floor(25 * scale))
            control.setGap(floor(4 * scale))
            if (!DeviceInfo.isPhone()) {
                height = floor(90 * scale)
                control.setLeftMargin(floor(40 * scale))
                control.setGap(floor(4 * scale))
            }
            control.setHeight(height)
            val stripe = ThreeSliceBox(timeStripeSkin)
            stripe.name = "timeStripe"
            // The three-part stripe is wrapped in a SizedBox so that it stretches to whatever size
            // the time layer gives the stripe holder.
            control.getTodayBar().setStripe(SizedBox(stripe))
            val barHeight = if (DeviceInfo.isPhone()) (15F * scale) else (24F * scale)
            control.getTodayBar().setHeight(barHeight)
            val ruler = control.getHourRuler()
            ruler.body = TextureDisplayObject(cursorTexture)
            ruler.ring = TextureDisplayObject(cursorShadowTexture)
            // The dot slot is given the dedicated cursorDotTexture.
            ruler.dot = TextureDisplayObject(cursorDotTexture)
            ruler.glow = TextureDisplayObject(cursorGlowTexture)
            // relayout is called only when the ruler is already on a stage. Otherwise the new
            // textures wait for the ruler's next layout.
            if (ruler.stage != null) ruler.relayout()
            val marker = control.getTimeMarker()
            marker.fontStyle = mediumFontStyle
            val markerHeight = if (DeviceInfo.isPhone()) 21.5F * scale else 28 * scale
            marker.setHeight(markerHeight)
            control.getTodayBar().fontStyle = smallTimeFontStyle
        }
    }

    companion object
}

/**
 * TimeBar, rewritten around its layers, under the names this handler gives its parts: the today
 * bar is its time layer (hour labels, now marker, stripe); the time marker is drawn by the same
 * layer, so the marker's style is followed by the today bar's, which the labels keep; the hour
 * ruler is its cursor.
 */
private fun TimeBar.getTodayBar(): TimeLayer = getChildByName("timeLayer") as TimeLayer

/**
 * Returns the same TimeLayer object as getTodayBar.
 */
private fun TimeBar.getTimeMarker(): TimeLayer = getTodayBar()

private fun TimeBar.getHourRuler(): TimeBarCursor = cursor

/**
 * Looks up the container by name and creates one only if none exists. Since its init adds it to
 * the bar, repeated setter calls all reach a single container.
 */
private fun TimeBar.backgrounds(): TimeBarBackground =
    getChildByNameOrNull(TimeBarBackground.NAME) as TimeBarBackground? ?: TimeBarBackground(this)

/** The background of the shown day, from the bar's start to the start of tomorrow. */
private fun TimeBar.setTodayBackSkin(s: DisplayObject?) {
    backgrounds().today = s
}

/** The background under the whole bar. */
private var TimeBar.backSkin: DisplayObject?
    get() = backgrounds().back
    set(value) {
        backgrounds().back = value
    }

/** The background of tomorrow's hours, seen while the shown window reaches past midnight. */
private fun TimeBar.setTomorrowSkin(s: DisplayObject?) {
    backgrounds().tomorrow = s
}

/**
 * The time bar's backgrounds, which TimeBar doesn't draw itself: [back] under the whole bar,
 * [today] up to the start of tomorrow and [tomorrow] after it (mirrored in right-to-left layout).
 * It lies under the bar's layers and lays the skins out again when the bar's size or time changes.
 */
private class TimeBarBackground(private val bar: TimeBar) : DisplayObjectContainer() {
    /**
     * Each setter stores the skin and calls restack, so replacing one skin also re-lays out all
     * three.
     */
    var back: DisplayObject? = null
        set(value) {
            field = value
            restack()
        }
    var today: DisplayObject? = null
        set(value) {
            field = value
            restack()
        }
    var tomorrow: DisplayObject? = null
        set(value) {
            field = value
            restack()
        }

    /**
     * The name is set before the container is added to the bar, so backgrounds() finds it on later
     * calls. Index 0 draws it under the bar's other children. Size changes and time-model changes
     * both trigger layout.
     */
    init {
        name = NAME
        bar.addChildAt(this, 0)
        bar.sizeChanged.connectFunction { layout() }
        bar.timeModel.onChange.connectFunction { layout() }
    }

    /**
     * Children are cleared and re-added in the order back, today, tomorrow, so tomorrow draws on
     * top and a replaced skin is dropped. Null skins are skipped.
     */
    private fun restack() {
        removeChildren()
        back?.let { addChild(it) }
        today?.let { addChild(it) }
        tomorrow?.let { addChild(it) }
        layout()
    }

    fun layout() {
        val w = bar.getWidth()
        val h = bar.getHeight()
        // Before the bar has a real size, its width or height is NaN and nothing is placed.
        if (w.isNaN() || h.isNaN()) return
        back?.let {
            it.setX(0f)
            it.setY(0f)
            it.setSize(w, h)
        }
        // Compares the window's end in milliseconds with the start of tomorrow. For example, a
        // 20:00 start with 6 visible hours ends at 02:00, which is past midnight, so
        // reachesTomorrow is true. A 6:00 start with 12 hours ends at 18:00, so it is false.
        val reachesTomorrow = bar.windowStart + bar.visibleHours * 3600000L > bar.tomorrowStart
        // Where tomorrow starts, counted from the start side of the bar.
        val split = if (reachesTomorrow) bar.timeToX(bar.tomorrowStart).coerceIn(0f, w) else w
        val rtl = bar.isRtl
        today?.let {
            // With w = 600 and split = 240, today spans x 0 to 240 and tomorrow spans x 240 to
            // 600. In RTL, today sits at x 360 and tomorrow at x 0, with the same widths.
            it.setX(if (rtl) w - split else 0f)
            it.setY(0f)
            it.setSize(split, h)
        }
        tomorrow?.let {
            // When the window stays within today, split equals w, so tomorrow is hidden and zero
            // wide.
            it.setVisible(reachesTomorrow)
            it.setX(if (rtl) 0f else split)
            it.setY(0f)
            it.setSize(w - split, h)
        }
    }

    companion object {
        /**
         * Name used both to tag the container and to find it again in backgrounds().
         */
        const val NAME = "backgrounds"
    }
}

/**
 * A stretchable box where a SizedDisplayObject is asked for (the time layer's stripe): the box
 * takes the holder's size.
 */
private class SizedBox(private val box: DisplayObject) : SizedDisplayObject() {
    /**
     * The box is added as the only child. Its size follows this holder rather than the box's own
     * size.
     */
    init {
        addChild(box)
    }

    /**
     * Whenever the holder invalidates, the box is resized to the holder's current width and
     * height.
     */
    override fun invalidate() {
        box.setSize(getWidth(), getHeight())
    }
}
