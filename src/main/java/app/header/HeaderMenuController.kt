/*
 * Sets up and drives the header's second button as the overflow menu button. init styles the
 * button and subscribes its press and first-stage-added listeners, and dispose must follow to undo
 * them; dispose also sets a flag that the posted tasks check. A press stops any sale highlight and
 * posts the menu opening. The first stage addition posts a check of the license and options, which
 * may start the highlight on the header's thread.
 */
package app.header

import app.button.AlphaSkin
import app.button.RsButton
import device.DeviceInfo
import landscape.YoStage
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import rs.core.formatStackTrace
import rs.core.severe
import rs.lib.mp.pixi.TextureDisplayObject
import runtime.Clock
import debug.DebugFlags
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import app.model.StoreConfig

class HeaderMenuController(private val header: HeaderBar) {
    /**
     * Set by dispose; the posted menu and highlight tasks return once it is true.
     */
    private var disposed = false

    private fun findMenuButton(): RsButton {
        return this.header.secondButton
    }

    fun dispose() {
        this.disposed = true
        findMenuButton().onPress.unsubscribe(clickListener)
        findMenuButton().onAddedToStage.unsubscribe(addedToStageListener)

        // The highlight is only stopped while the button is on a stage; a failure to stop throws
        // in debug builds and is logged as severe otherwise.
        if (findMenuButton().getStage() != null) {
            val upSkin = findMenuButton().upSkin as AlphaSkin
            if (upSkin.highlighting) {
                try {
                    upSkin.stopHighlight()
                } catch (e: Exception) {
                    val message = """
                        Unexpected crash, cause...
                        ${formatStackTrace(e)}
                        """.trimIndent()
                    if (DebugFlags.isDebug) {
                        throw IllegalStateException(message)
                    }
                    severe(message)
                }
            }
        }
    }

    private val clickListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            onClick(value)
        }
    }

    private fun onClick(e: RsButton) {
        // A press ends a running sale highlight before the menu opens.
        val upSkin = findMenuButton().upSkin as AlphaSkin
        if (upSkin.highlighting) {
            upSkin.stopHighlight()
        }
        Clock.getThreadController().post { updateMenuState() }
    }

    private val addedToStageListener = object : SimpleEventListener {
        override fun onEvent() {
            // Removes itself first, so only the first stage addition runs the check.
            findMenuButton().onAddedToStage.unsubscribe(this)
            Clock.getThreadController().post {
                checkSaleLicense()
            }
        }

        private fun checkSaleLicense() {
            val licenseManager = YoModel.licenseManager
            // Outside sale mode this stays false, but the sale-mode condition below blocks the
            // highlight anyway; in sale mode with no feature id it becomes true, which also blocks
            // it.
            var isFeatureSeen = false
            if (licenseManager.isSaleMode) {
                val feature = licenseManager.discountSaleFeatureId
                isFeatureSeen = if (feature != null) {
                    GeneralOptions.isFeatureSeen(feature)
                } else true
            }
            // All five must hold, as with a free license in sale mode, the tutorial done, the
            // highlight allowed and the feature unseen.
            val checkSaleLicense = (licenseManager.isFree
                    && GeneralOptions.isTutorialComplete
                    && GeneralOptions.isSaleHighlightAllowed()
                    && licenseManager.isSaleMode
                    && !isFeatureSeen)
            if (checkSaleLicense) {
                // The highlight is posted to the header's thread, and showSaleOffer checks
                // disposal there.
                header.getThreadController().post { showSaleOffer() }
            }
        }

        private fun showSaleOffer() {
            if (isDisposed()) {
                return
            }
            val upSkin = findMenuButton().upSkin as AlphaSkin
            upSkin.startHighlight()
        }
    }

    private fun updateMenuState() {
        if (isDisposed()) return
        // The menu argument is 1 in centered layout and 2 otherwise; nothing happens after
        // dispose.
        header.model.settings.openMenu(if (DeviceInfo.isCenteredLayout()) 1 else 2)
    }

    private fun isDisposed(): Boolean {
        return this@HeaderMenuController.disposed
    }

    fun init() {
        val stageModel = header.model.getScreen()
        val landscapeContext = stageModel.requireStage().manager
        val dpiScale = landscapeContext.densityScale
        val atlas = YoStage.getInstance().uiAtlas
        // Mode 2 hides the button, but it is still styled and subscribed below.
        if (header.model.getMode() == 2) {
            findMenuButton().setVisible(false)
        }
        // Side paddings scale with density: a titleSize of 12 at densityScale 2 gives 24 on each
        // side.
        findMenuButton().leftPadding = header.titleSize * dpiScale
        findMenuButton().rightPadding = header.titleSize * dpiScale
        findMenuButton().setWidth(header.buttonSize.toFloat())
        findMenuButton().content = TextureDisplayObject(atlas.requireRegion("ic_more_vert_white_24dp"))
        findMenuButton().alphaName = "alpha"
        findMenuButton().onPress.add(clickListener)
        // Paired with the unsubscribe in dispose and the self-removal in the listener.
        findMenuButton().onAddedToStage.addListener(addedToStageListener)
    }
}

/**
 * The sale is highlighted on the menu button only where the store takes payments, as the overflow
 * menu marks the sale seen there (MainWizardHost.setOrientation).
 */
private fun GeneralOptions.isSaleHighlightAllowed(): Boolean = StoreConfig.isSaleSupported()
