/*
 * Shows a smoke sprite over a fire that burns on a fixed schedule. onStartShallow builds the
 * FireMonitor and the sprite, onAttachShallow adds the sprite and subscribes to monitor changes,
 * and onDetach undoes both, so start must come before attach. Each fire change, visibility change
 * or resize runs updatePlayback, which plays the smoke only while the landscape is playing and the
 * monitor reports "ok". Size updates also apply the wind speed, while light changes only recolour
 * the sprite.
 */
package app.scenery

import app.time.FireEvent
import app.time.FireMonitor
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import landscape.YoStage
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import app.smoke.SmokeSprite

class FireSmoke(): LandscapePart("smoke_mc") {
    private lateinit var smoke: SmokeSprite
    private lateinit var fireMonitor: FireMonitor
    private var fireOn = false
    /**
     * Passed to setScale5 and to the colour fill.
     */
    private var baseScale = 7000f
    /**
     * The event value is ignored; fireOn is read back from the monitor's current state.
     */
    private val fireListener = ObjectEventListener<FireEvent> { value ->
        fireOn = fireMonitor.getCurrentState() == "ok"
        updatePlayback()
    }

    init {
        setScale5(baseScale)
    }

    override fun onDetach() {
        container.removeChild(smoke)
        fireMonitor.changed.removeListener(fireListener)
    }

    override fun onDispose() {
        // Nothing to release if onStartShallow never ran, since the lateinit fields are then
        // unset.
        if (!this.started) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.allChanged || delta.sizeChanged) {
            // A full update or size change clears fireOn, so the next playback change is an
            // immediate start or stop rather than a fade.
            fireOn = false
            updateSmokeSize()
        } else if (delta.light) {
            updateColorTransform()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        updatePlayback()
    }

    override fun onStartShallow() {
        fireMonitor = FireMonitor()
        // schedule of fire states: "ok" while burning, empty otherwise
        val events = ArrayList<FireEvent>()
        // Each event gives a time and the state the monitor reports from then on.
        events.add(FireEvent(0.5f, "ok"))
        events.add(FireEvent(3f, ""))
        events.add(FireEvent(6f, "ok"))
        events.add(FireEvent(7f, ""))
        events.add(FireEvent(8f, "ok"))
        events.add(FireEvent(13f, ""))
        events.add(FireEvent(14f, "ok"))
        events.add(FireEvent(20f, ""))
        events.add(FireEvent(21f, "ok"))
        fireMonitor.setEvents(events)
        // The context's moment decides which scheduled state is current.
        fireMonitor.setMoment(context.moment)
        val spriteTree = YoStage.instance.textureRepo.landscapeShareTask.getSpriteTree()
        // Position and size are given in view units and scaled by viewScale.
        val f = viewScale
        smoke = SmokeSprite(spriteTree.getTexturesByKey("Puff2")).apply {
            x = 935 * f
            y = 35 * f
            scaleX = 0.75f * f
            scaleY = 0.75f * f
        }
    }

    override fun onAttachShallow() {
        container.addChild(smoke)
        fireMonitor.changed.addListener(fireListener)
        updateSmokeSize()
    }

    private fun updateSmokeSize() {
        var windSpeed = context.windSpeed()
        // Missing wind counts as calm.
        if (windSpeed.isNaN()) windSpeed = 0f
        if (smoke.targetWind != windSpeed) {
            smoke.setWindSpeed(windSpeed)
            // Smoke that is already playing is stopped and restarted after a wind change.
            if (smoke.isPlaying) {
                smoke.setPlay(false)
                smoke.setPlay(true)
            }
        }
        updatePlayback()
        updateColorTransform()
    }

    private fun updateColorTransform() {
        val colorTransform = smoke.requestColorTransform()
        // Fills the transform from the context at baseScale before it is applied.
        LandscapeContext.fillColorTransform(context, colorTransform, baseScale)
        smoke.applyColorTransform()
    }

    private fun updatePlayback() {
        var on = isLandscapePlaying() && fireMonitor.getCurrentState() == "ok"
        // Nothing to do when the smoke is already in the wanted state.
        if (smoke.isPlaying == on) return
        // After a fire event has set fireOn, changes fade in or out; otherwise the smoke starts or
        // stops at once.
        if (fireOn) {
            if (on) {
                smoke.fadeIn()
            } else {
                smoke.fadeOut()
            }
            return
        }
        smoke.setPlay(on)
    }
}
