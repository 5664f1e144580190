/*
 * A single car that drives across the landscape and removes itself at the end. doAttachDob builds
 * the actor and its beacon lamp, and these lateinit fields must be set before startTween,
 * onUpdate, onDetach or a stage tick use them. Each stage tick advances the actor, tween and lamp,
 * and a finished tween has the parent dispose the car.
 */
package airplane

import color.ColorTransforms
import landscape2.LandscapePart
import app.math.LampView
import script.Script
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.gl.actor.ActorMoveTween
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureDisplayObject
import landscape4.UpdateDelta

class RunawayCar : LandscapePart() {
    private var tween: Script? = null
    lateinit var actor: PhysicsActor
        private set
    private lateinit var beaconLight: LampView

    override fun onDetach() {
        getContext().stage.ticker.onTick.remove(tickListener)
        tween?.cancel()
        beaconLight.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        tween?.setPlay(value)
    }

    fun startTween() {
        // Cancels any earlier tween so only one drives the actor; its listener then sees it
        // cancelled and keeps the car.
        tween?.cancel()
        val tween = ActorMoveTween(actor)
        tween.x = 0f
        tween.y = getLandscape().getLandWidth().toFloat()
        this.tween = tween
        // Starts paused when the landscape isn't playing; onVisibleChanged toggles play later.
        tween.setPlay(isLandscapePlaying())
        tween.listener = tweenListener
        tween.start()
    }

    override fun doAttachDob() {
        val renderer = findDob("RunawayCar") ?: return
        actor = PhysicsActor(DisplayUtil.cloneDisplayObject(renderer))
        contentDob = actor
        fallbackDob = actor
        checkNotNull(parent).getContainer().addChild(actor)

        val lamp = DisplayUtil.cloneDisplayObject(requireDob("BeaconLight_Lamp")) as TextureDisplayObject
        val ray = DisplayUtil.cloneDisplayObject(requireDob("BeaconLight_Ray")) as TextureDisplayObject
        ray.setMode(2)
        beaconLight = LampView(lamp, ray)
        actor.addChild(beaconLight)
        beaconLight.setName("beaconLight_mc")
        beaconLight.setRayScale(getVectorScale())
        beaconLight.setRayLength(106.66667f)
        beaconLight.setSpeed(10.0f)
        beaconLight.setY(-14f * getVectorScale())
        beaconLight.setScaleX(0.93333334f)
        beaconLight.setScaleY(0.93333334f)

        updateLight()
        getContext().stage.ticker.onTick.add(tickListener)
    }

    private fun updateLight() {
        applyGroundColor(actor.content, 200.0f)
        val colorTransform = beaconLight.rayColorTransform
        // The ray gets a fixed color, which is multiplied by the context's current light transform
        // and written back into the ray's own transform before the lamp refreshes.
        ColorTransforms.setColor(colorTransform, 0xFFB834)
        val light = ColorTransforms.create()
        getContext().updateColorTransform(light, 100.0f, "light")
        ColorTransforms.concat(colorTransform, light, colorTransform)
        beaconLight.refresh()
    }

    private val tickListener = ObjectEventListener<Long> {
        // Reads the ticker's deltaMs rather than the event value, so the actor, tween and lamp all
        // advance by the same step.
        val delta = getContext().stage.ticker.deltaMs
        actor.tick(delta)
        val tween = this.tween
        tween?.tick(delta)
        beaconLight.tick(delta)
    }

    private val tweenListener: Script.Listener = object : Script.Listener {
        override fun onFinish(s: Script) {
            // A cancelled tween, whether replaced in startTween or stopped in onDetach, must not
            // dispose the car; otherwise the parent, which must be a CarsPart, disposes it.
            if (tween?.isCancelled == true) return
            (parent as CarsPart).disposeCar(this@RunawayCar)
        }
    }

    companion object {
    }
}
