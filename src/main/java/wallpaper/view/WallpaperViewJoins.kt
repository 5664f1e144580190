package wallpaper.view

import app.landscape.effects.LandscapePanel
import app.moment.AstroModel
import app.moment.MomentModel
import app.scene2.TargetView
import astro.SkyPosition
import graphics.math.Vec2
import landscape2.CallbackHolder
import landscape2.Landscape
import landscape2.LandscapeView
import landscape2.ScreenController
import landscape4.LandscapeContext
import rs.core.event.FunctionSignal
import rs.core.thread.Deferrer
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObject

// The names the wallpaper views use for members that the landscape, the display tree and the
// controls hold under other names.

/** The nest's landscape switches. */
internal val ScreenController.onEvent: FunctionSignal
    get() = landscapeChange

internal fun <T> FunctionSignal.add(f: (T) -> Unit) {
    connect(f)
}

internal fun <T> FunctionSignal.remove(f: (T) -> Unit) {
    disconnect(f)
}

/** The holder keeps one callback: listening replaces the one before. */
internal fun CallbackHolder.listen(f: () -> Unit) {
    callback = f
}

internal fun TargetView.setTarget(value: DisplayObject?) {
    target = value
}

/**
 * The height of the source drawn flipped at half scale: its bottom edge meets the mirror's top
 * edge, so the node is shifted down by half of it (the view's offset).
 */
internal fun TargetView.setSourceHeight(value: Float) {
    setOffset(value)
}

/** The panel's size changes. */
internal val LandscapePanel.onChange: FunctionSignal
    get() = sizeChanged

/** The panel's shows and hides (loading, error). */
internal val LandscapePanel.onUpdate: FunctionSignal
    get() = visibleChanged

/** The queue of batched actions of the thread. */
internal val ThreadController.scheduler: Deferrer
    get() = taskQueue

/** Applies the batched actions of the thread on its next turn (at once when on it). */
internal fun Deferrer.requestUpdate() {
    scheduleApply()
}

/** Posts the work to the thread of the controller. */
internal fun ThreadController.queue(f: () -> Unit) {
    post(f)
}

internal fun LandscapeContext.setParallaxEnabled(value: Boolean) {
    parallaxEnabled = value
}

/** The strip kept below the landscape (pixels from the bottom), the context's bottom inset. */
internal fun LandscapeContext.setHorizonLevel(value: Float) {
    bottomInset = value
}

/** The astronomy of the moment: the sun's position drives the dark glass. */
internal val MomentModel.state: AstroModel
    get() = astroModel

internal val AstroModel.value: SkyPosition
    get() = sunMoonState.sun

/** The sun's elevation in degrees. */
internal val SkyPosition.amount: Double
    get() = elevation

/** The view's scale from landscape units to layer pixels, by which the pivot is measured. */
internal val LandscapeView.viewportWidth: Float
    get() = getViewScale()

/** The layer width in pixels, over which the pivot is a fraction. */
internal val Landscape.horizonCount: Int
    get() = requireView().viewWidth

internal fun Vec2.asArray(): FloatArray = values

/** The horizontal pan as a fraction of the pan range, 0 left, 0.5 centred, 1 right. */
internal fun LandscapeView.setPanPosition(value: Float) {
    setPanRatioX(value)
}

/** The view is sized and its landscape active (its parts attached), so its base line and clip can be read. */
internal val LandscapeView.isReady: Boolean
    get() = hasSize() && landscape.isActive
