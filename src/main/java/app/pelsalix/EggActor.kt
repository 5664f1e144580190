/*
 * Shows a tappable egg sprite in the landscape, visible only while the egg is not found and the
 * sky is enabled. The constructor builds the colour, spots and outline layers from the shared
 * sprite and wires listeners on the egg, the tap input and the landscape context, and doDispose
 * removes those same three. A tap marks the egg found, hides it and rings a bell panned by screen
 * position. Context changes that touch light, or everything, re-tint it.
 */
package app.pelsalix

import app.track.TapListener
import graphics.math.Vec2
import landscape.YoStage
import landscape2.LandscapeView
import landscape4.UpdateDelta
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import device.DeviceInfo
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.pelsaLix.Egg

open class EggActor(val egg: Egg, landscapeView: LandscapeView) : LandscapeActor(
    landscapeView,
    checkNotNull(YoStage.getInstance().textureRepo.landscapeShareTask.getSpriteTree().createDisplayObject("EasterEggSymbol"))
) {
    private val colorLayer: DisplayObject
    private val spotsLayer: DisplayObject
    private val outlineLayer: DisplayObject
    private val tapListener = TapListener()

    private val eggChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Rechecked on any egg change, so a found egg or a disabled sky keeps it hidden.
            this@EggActor.isVisible = !egg.isFound && landscapeView.context.isSkyEnabled()
        }
    }

    private val tapHandler = object : TapListener.TapHandler() {
        override fun onTap(event: InputEvent) {
            egg.isFound = true
            this@EggActor.isVisible = false
            playBellSound()
        }
    }

    private fun playBellSound() {
        val soundHandle = landscapeView.context.soundHandle ?: return
        // Pan maps screen x to the range -1..1: x 0 gives -1, mid-width gives 0 and the right edge
        // gives 1.
        soundHandle.startSound(
            "core/bike_bell-01", 1f,
            screenX / landscapeView.getViewWidth() * 2 - 1,
            0
        )
    }

    private val contextChangeListener = object : ObjectEventListener<Any?> {
        private fun onDeltaEvent(value: DeltaEvent) {
            // Guards against running after disposal.
            if (this@EggActor.isDisposed) return
            val delta = value.delta as UpdateDelta
            // Only light or full updates alter the tint, so other deltas are ignored.
            if (!delta.allChanged && !delta.lightChanged) return
            updateTint()
        }

        override fun onEvent(event: Any?) {
            onDeltaEvent(event as DeltaEvent)
        }
    }

    private fun updateTint() {
        val myColorTransform = requestColorTransform()
        // The context fills the transform from the actor's distance, and then the transform is
        // applied to the display.
        landscapeView.context.updateColorTransform(myColorTransform, getDistanceMeters())
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        // Tints once on add, since context events only cover later changes.
        updateTint()
    }

    override fun doDispose() {
        egg.onChange.remove(eggChangeListener)
        tapListener.detach()
        landscapeView.context.changeEvents.remove(contextChangeListener)
        super.doDispose()
    }

    fun placeInContainer(container: DisplayObjectContainer, x: Float, y: Float) {
        val scale = getLandscapeVectorScale()
        // convert landscape coordinates to the container's local space
        val p = Vec2(x * scale, y * scale)
        // checkNotNull throws if the landscape container has no display object yet, so call this
        // only after that object exists.
        val coordinateSpace: DisplayObject = checkNotNull(landscapeView.landscapeContainer.dob)
        coordinateSpace.localToGlobal(p, p)
        container.globalToLocal(p, p)
        worldX = p.values[0]
        worldY = p.values[1]
    }

    init {
        name = "egg"
        autodispose = true
        // egg size follows the screen density
        val size = (DeviceInfo.getDensity() * 160 * 0.3f).toInt()
        // At density 2, size is 2 × 160 × 0.3 = 96, truncated to an int.
        autoSizeAndHitArea(size, size)
        egg.onChange.add(eggChangeListener)
        colorLayer = getContainer().getChildByName("colorLayer")
        colorLayer.setColorLight(egg.color)
        spotsLayer = getContainer().getChildByName("spots")
        spotsLayer.isVisible = egg.spotsVisible
        spotsLayer.setColorLight(egg.spotColor)
        outlineLayer = getContainer().getChildByName("outline")
        outlineLayer.isVisible = false
        val ctx = landscapeView.context
        visible = !egg.isFound && ctx.isSkyEnabled()
        tapListener.attach(this, tapHandler)
        isInteractive = true
        ctx.changeEvents.add(contextChangeListener)
    }
}
