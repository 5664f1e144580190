/*
 * Runs a postbox prop whose flag a tap raises or lowers, with a click sound panned by its screen
 * position. A tap flips the target angle and, through updateListening, adds flapListener to the
 * stage ticker. That listener moves the flag toward the target each tick, snaps it there and
 * removes itself. The listening flag tracks whether the listener is registered, so it is added at
 * most once and removed on detach. Attaching resets the flag to lowered, and lighting updates
 * recolour the body, the flag and the optional snow.
 */
package areas

import app.time2.NameHashes.NameHasher
import app.track.TapListener
import color.ColorTransforms
import graphics.math.Vec2
import kotlin.math.PI
import landscape2.LandscapePart
import landscape4.UpdateDelta
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InputEvent

class Postbox(name: String, pseudoZ: Float) : LandscapePart(name) {
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var flag: DisplayObject

    private var listening: Boolean = false
    /**
     * One transform object, reused for every fill in updateColorTransforms.
     */
    private var colorTransform = ColorTransforms.createColorTransform()
    /**
     * Rotation per millisecond of ticker time.
     */
    private var windSpeed = 0.0031415927f
    private var targetRotation = 0f
    private var moving: Boolean = false

    private var touchHandler = TapListener()

    // A tap toggles the flag between raised (0) and lowered (-PI/2)
    private var tapListener = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            playSwitchSound()
            moving = !moving
            targetRotation = if (moving) (0f) else (-PI.toFloat() / 2f)
            updateListening()
        }
    }

    init {
        this.pseudoZ = pseudoZ
    }

    private var flapListener = object: ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            onTick((e as Number).toLong())
        }

        private fun onTick(e: Long) {
            // Example: moving from -PI/2 toward 0 with a 16 ms tick steps about 0.05 per tick, so
            // the flag reaches the target in about 32 ticks and then snaps to it.
            var rotationSpeed = windSpeed*context2.stage.ticker.deltaMs
            if (targetRotation < flag.getRotation()) rotationSpeed = -rotationSpeed
            // Stop once the next step would pass the target
            var done = (rotationSpeed > 0) == (flag.getRotation() + rotationSpeed > targetRotation)

            if (done) {
                flag.setRotation(targetRotation)
                context2.stage.ticker.onTick.remove(this)
                listening = false
                return
            }
            flag.setRotation(flag.getRotation() + rotationSpeed )
        }
    }

    private fun playSwitchSound() {
        var landscapeView = view
        // No sound plays when the context has no sound handle.
        val soundManager = landscapeView.context2.getSoundHandle() ?: return
        val globalPoint = container.localToGlobal(Vec2(0f, 0f))

        val localPoint = landscapeView.getDob().globalToLocal(globalPoint)
        var x0 = (localPoint.values[0])
        // Maps the postbox x across the view width onto the range -1 to 1: x at 0 gives -1, the
        // middle gives 0, and the right edge gives 1.
        var pan = x0/landscapeView.viewWidth*2-1
        soundManager.startSound("core/light_switch_1", 100f/1000f, pan, 0)
    }

    private fun updateColorTransforms() {
        context2.fillColorTransform(colorTransform, pseudoZ)
        body.setColorTransform(colorTransform)
        flag.setColorTransform(colorTransform)
        snow?.let {
            // The same transform is refilled with the snow variant only after the body and flag
            // have been given the plain fill.
            context2.fillColorTransform(colorTransform, pseudoZ, "snow")
            it.setColorTransform(colorTransform)
        }
    }

    private fun updateListening() {
        // Listening is needed only while the flag is away from its target, so a tap that lands on
        // the current angle adds nothing.
        var shouldListen = (flag.getRotation() != targetRotation)
        if (listening == shouldListen) return

        listening = shouldListen
        if (!shouldListen) context2.stage.ticker.onTick.remove(flapListener)
        else context2.stage.ticker.onTick.add(flapListener)
    }

    override fun onDetach() {
        if (listening) context2.stage.ticker.onTick.remove(flapListener)
        listening = false
        touchHandler.detach()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Colours are refilled only when everything or the light changed.
        if (delta.allChanged || delta.lightChanged) {
            updateColorTransforms()
        }
    }

    override fun onAttachShallow() {
        // Body and flag must exist in the art, because the !! throws otherwise. Snow is looked up
        // by name hash and may be absent.
        body = container.getChildByName("body")!!
        val snowHash = NameHasher.hash("snow")
        snow = container.getChildren().find { it.nameHash == snowHash }
        flag = container.getChildByName("flag")!!
        // Every attach starts with the flag lowered and at rest, matching moving = false in the
        // tap toggle.
        flag.setRotation(-PI.toFloat() / 2f)
        moving = false
        targetRotation = -PI.toFloat() / 2f

        updateColorTransforms()

        container.setInteractive(true)
        touchHandler.attach(container, tapListener)

    }


}
