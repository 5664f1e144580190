/*
 * Shows a caption with Select and Cancel buttons, visible only while the screen's landscape panel
 * is in video preview. Select binds the previewed landscape to the current location if it is not
 * already bound. Cancel selects the location's bound landscape again. Both do their model work on
 * Clock.mainThread, then post back to a UI thread to clear the preview flag and refresh. They
 * check isDisposed after each hop, since the panel may be disposed between posts.
 */
package app.landscape.effects

import runtime.Clock
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.Location3
import landscape2.LandscapeEvent
import app.button.RsButton
import app.locale.LocaleManager
import rs.core.event.ObjectEventListener
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.Layout
import rs.lib.mp.ui.layout.VerticalLayout
import app.tablet.LandscapeHudScreen
import yo.lib.mp.model.YoModel

/**
 * Shows the "Landscape - Preview" caption with "Select" and "Cancel" buttons while a landscape is previewed.
 */
class LandscapePreviewPanel(private val screen: LandscapeHudScreen) : LayoutContainer(createPreviewBounds(screen)) {
    private val selectListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            // locationId holds the id of the landscape being previewed.
            val locationId = screen.landscape.requireInfo().id
            val p: Location3 = screen.screenModel.locationModel.location
            val s = checkNotNull(p.id)
            val queue = Clock.mainThread
            queue.post {
                if (isDisposed) return@post
                val n0 = p.locationSource
                val b0: LocationInfo = LocationCache.getInfo(n0.resolve(s))
                val bindLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(s)
                // Writes only when the binding differs: the info gets the new id and is applied,
                // then the location source is invalidated and committed.
                if (bindLandscapeId != locationId) {
                    b0.setLandscapeId(locationId)
                    b0.apply()
                    n0.invalidate()
                    n0.commit()
                }
                screen.threadController.post {
                    if (isDisposed) return@post
                    screen.landscapePanel.isVideoPreview = false
                    this@LandscapePreviewPanel.updateContent()
                }
            }
        }
    }

    private val cancelListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            // Resolves the landscape the location is bound to and selects it again with false as
            // the second argument, which ends the preview.
            val controller = screen.landscapeController
            val s = checkNotNull(controller.locationModel.location.id)
            val queue = Clock.mainThread
            queue.post {
                if (isDisposed) return@post
                val bindLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(s)
                this@LandscapePreviewPanel.threadController.post {
                    if (isDisposed) return@post
                    controller.selectLandscape(bindLandscapeId, false)
                    screen.landscapePanel.isVideoPreview = false
                    this@LandscapePreviewPanel.updateContent()
                }
            }
        }
    }

    /**
     * Any event on the wait screen's ticker re-evaluates visibility.
     */
    private val landscapeListener: (LandscapeEvent) -> Unit = { _ ->
        updateContent()
    }

    init {
        val label = RsButton()
        label.isInteractive = false
        label.setup()
        label.text = LocaleManager.translate("Landscape") + " - " + LocaleManager.translate("Preview")
        label.validate()
        addChild(label)

        val scale = screen.requireStage().ui.densityScale
        val buttonLayout = HorizontalLayout()
        buttonLayout.padding = 20 * scale
        buttonLayout.align = 2
        val buttons = LayoutContainer(buttonLayout)
        addChild(buttons)

        val select = RsButton()
        select.setup()
        select.text = LocaleManager.translate("Select")
        buttons.addChild(select)
        select.onAction.addListener(selectListener)

        val cancel = RsButton()
        cancel.setup()
        cancel.text = LocaleManager.translate("Cancel")
        buttons.addChild(cancel)
        cancel.onAction.addListener(cancelListener)
        buttons.validate()
        // Subscribed at construction and removed only in doDispose, not on stage changes, so
        // events while detached still call updateContent.
        screen.waitScreenController.ticker.eventStream.add(landscapeListener)
    }

    override fun doDispose() {
        screen.waitScreenController.ticker.eventStream.remove(landscapeListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateContent()
    }

    private fun updateContent() {
        // The panel is visible exactly while the landscape panel is in video preview.
        isVisible = screen.landscapePanel.isVideoPreview
        invalidate()
        validate()
    }

    companion object {
        private fun createPreviewBounds(screen: LandscapeHudScreen): Layout {
            val scale = screen.requireStage().ui.densityScale
            // Caption and button row are stacked with 20 scaled units of padding.
            val result = VerticalLayout()
            result.padding = 20 * scale
            result.align = 5
            return result
        }
    }
}
