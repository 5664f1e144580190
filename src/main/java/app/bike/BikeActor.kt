package app.bike

import landscape4.UpdateDelta
import graphics.math.Vec2
import kotlin.math.PI
import landscape2.LandscapeView
import app.time2.NameHashes
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.SpriteTree
import app.creature.BoyCreature
import app.creature.Man
import app.creature.WeatherFigure

/**
 * Bike mounted on a [Man].
 *
 * Puts the bike clip into the man's skeleton right after the right leg, moves the lamp
 * and the head light onto the man, changes the man's speed on tap and keeps the light
 * colours in sync with the landscape.
 */
class BikeActor(
    private val spriteTree: SpriteTree,
    private val landscapeView: LandscapeView?,
    private val man: Man,
    /** Root display object of the bike. */
    val mc: DisplayObjectContainer,
) {
    /** Crank rotation per millisecond, set from the speed in [applySpeed]. */
    var wheelRotation = 1f

    private val lamp: DisplayObject = mc.getChildByName("lamp")

    private var headLight: DisplayObject? = null

    private var scale: Float = 1f

    fun mount() {
        if (man is BoyCreature) {
            // Smaller bike for the boy
            scale = 0.95f
            mc.scaleX = 0.7214391f
            mc.scaleY = 0.7214391f
        }

        val figureBase = man.getBodyRef() as WeatherFigure

        // Apply the bike costume
        figureBase.clothingStyle = "Bike"
        figureBase.raiseUmbrella()

        mc.x = 0f
        mc.y = 0f

        // Insert the bike into the man's skeleton right after LegRight,
        // so it is drawn over the right leg.
        val armature = figureBase.getArmature()
        val legRightBone = armature.findBone("LegRight")
        // The bike is inserted into the armature root next to the leg clip, so its draw order
        // follows the leg even when the leg bone is nested.
        val legRightClip = legRightBone.getDisplay() as DisplayObject
            val parent = armature.getRoot()
            val legRightClipIndex = parent.children.indexOf(legRightClip)
            // Index + 1 places the bike directly above the right leg; if the clip is not found,
            // indexOf gives -1 and the bike goes to index 0, under everything.
            parent.addChildAt(mc, legRightClipIndex + 1)

        // Move the lamp from the bike onto the man, keeping its position on screen.
        val lampContainer = mc.getChildByName("lamp")
        run {
            val sp = Vec2(lampContainer.x, lampContainer.y)
            // The point is converted through global space because the lamp moves from the bike's
            // coordinate space into the man's; the same Vec2 is reused for each step.
            val world = mc.localToGlobal(sp, sp)
            val local = man.globalToLocal(world, world)
            lampContainer.x = local.values[0]
            lampContainer.y = local.values[1]
        }
        // Adding the lamp to the man removes it from the bike, so it is no longer scaled with mc.
        man.addChild(lampContainer)

        if (landscapeView != null) {
            // Head light position in bike space, scaled by the man's factor.
            val sp = Vec2(man.speedFactor * -47.5f, man.speedFactor * -82f)
            val world = mc.localToGlobal(sp, sp)
            val local = man.globalToLocal(world, world)

            val headLightPlaceholder = spriteTree.getDisplayObject("HeadLight")
            headLightPlaceholder.scaleX = man.speedFactor
            headLightPlaceholder.scaleY = man.speedFactor
            headLightPlaceholder.x = local.values[0]
            headLightPlaceholder.y = local.values[1]
            headLightPlaceholder.name = "head_light"
            headLightPlaceholder.alpha = 0.7f
            man.addChild(headLightPlaceholder)
            headLight = headLightPlaceholder
        }

        // This runs once at mount so the lamp and head light are coloured before the first
        // landscape change arrives.
        updateLightColor()

        man.reactionSounds = Array(2) { "bike_bell-${NameHashes.twoDigits(it + 1)}" }

        // Subscribe to landscape updates
        landscapeView?.context2?.onChange?.connect(deltaListener)

        // The dispose signal uses tapListener and the tap signal uses tickListener; tapListener is
        // the one that disconnects all three subscriptions.
        man.onDisposed.connect(tapListener)
        man.onTap.connect(tickListener)
    }



    private var tickCount = 0

    fun applySpeed(rawSpeed: Float) {
        man.speed = rawSpeed

        // bike vs man scale combined wheel speed controller
        val bikeWheelRotScale = 1f / man.scale / man.speedFactor
        man.setAnimationSpeed(3.81f * rawSpeed * bikeWheelRotScale)

        // Degrees are converted to radians per millisecond; the negative sign makes the crank turn
        // backward relative to positive speed.
        wheelRotation = (-rawSpeed * 1 * bikeWheelRotScale / mc.scaleX * this.scale * PI / 180).toFloat()

        man.updateVx()
    }

    private val tapListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            man.onTap.disconnect(tickListener)
            man.onDisposed.disconnect(this)
            landscapeView?.context2?.onChange?.disconnect(deltaListener)
        }
    }

    private val tickListener = object : ObjectEventListener<InputEvent> {
        override fun onEvent(value: InputEvent) {
            // Taps cycle through halve, halve, then times four, so after three taps the speed is
            // back to its starting value (1/2 · 1/2 · 4 = 1).
            val rawSpeed = when(tickCount % 3) {
                0 -> man.speed / 2
                1 -> man.speed / 2
                2 -> man.speed * 4
                else -> 0f
            }
            applySpeed(rawSpeed)

            tickCount++
        }
    }

    private val deltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val d = value.delta as UpdateDelta
            if (d.all || d.light) updateLightColor()
        }
    }

    private fun updateLightColor() {
        val view = landscapeView ?: return
        // Depth is the man's world Z in projector units, which is the input updateColorTransform
        // expects.
        val depth = man.worldZ / view.projector.focalLength
        val li = view.context2.astro

        headLight?.let { placeholder ->
            placeholder.isVisible = li.isNight()
            val rgba = placeholder.requestColorTransform()
            view.context2.updateColorTransform(rgba, depth, "light")
            placeholder.applyColorTransform()
        }

        run {
            val rgba = lamp.requestColorTransform()
            // At night the lamp takes the light tint; by day it takes the ground tint like the
            // scenery.
            view.context2.updateColorTransform(rgba, depth, if (li.isNight()) "light" else "ground")
            lamp.applyColorTransform()
        }
    }

    /** Mounts the bike on the man ([mount]), under the name the Americana landscape calls. */
    fun install() = mount()
}
