/*
 * Builds and animates a steam locomotive car of a train. At construction it gathers named parts of
 * the locomotive's display tree and adds an engine armature, an engineer figure and a headlight.
 * Smoke and steam puff emitters are added only in onStageAdded, because they need the train's
 * parents. Each tick drives the armature, spins the wheels and rotated part by the train's speed,
 * and fades the steam while the train moves. A Boolean from the train's change event restarts or
 * resets the steam, and applyColorTransform2 shares one depth-based color transform across the
 * parts.
 */
package app.town.train

import app.creature.Man
import app.skeleton.Armature
import landscape4.UpdateDelta
import app.util.DelayRange
import util.DirectionUtil
import landscape2.LandscapeView
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import color.ColorTransforms
import app.time2.NameHashes
import zc.PuffEmitter
import landscape4.AmbientLight
import debug.DebugFlags
import landscape.YoStage
import landscape.YCoreTextureRepo
import rs.lib.mp.pixi.SpriteTreeLoadTask

class TrainLocomotive(
    train: Train,
    landscapeView: LandscapeView,
    locoContainer: DisplayObjectContainer,
    engineArmature: Armature,
    engineer: Man,
    headlight: DisplayObject
) : TrainSoundView(train, landscapeView, locoContainer) {

    /**
     * Readable from outside, but assigned only by addSmokePuff, so it stays uninitialized until
     * the locomotive is on stage.
     */
    lateinit var smokePuff: PuffEmitter
        private set
    private val locomotiveContainer: DisplayObjectContainer
    private val headlight: DisplayObject
    private lateinit var steamPuff: PuffEmitter
    private var armature: Armature

    override val hornSoundName: String = "train/train_horn_01"

    override val hornVolume = 1f

    /**
     * Engine sound and volume come from the two private values below: a looping steam-engine sound
     * at volume 0.09.
     */
    override val engineSoundName: String
        get() = loopSoundName

    override val engineVolume: Float
        get() = steamSoundVolume

    private val loopSoundName: String = "train/steam_engine_loop.ogg"

    private val steamSoundVolume = 0.09f

    private lateinit var wheelContainer: DisplayObjectContainer

    /**
     * Parents the smoke emitter's puffs to a shared "smokePuffContainer" under the train's
     * grandparent, found by name hash or created if absent. The emitter itself sits at index 0 of
     * the locomotive container, behind its other parts. With a vector scale of 2, its offset (47,
     * -120) becomes (94, -240).
     */
    private fun addSmokePuff() {
        // Both requireParent calls throw unless the train is already two levels deep in the tree.
        val view = train.requireParent().requireParent()
        val name = "smokePuffContainer"
        val nameHash = NameHashes.NameHasher.hash(name)
        var smokePuffContainer =
            view.children.find { dob -> dob.nameHash == nameHash } as DisplayObjectContainer?
        if (smokePuffContainer == null) {
            smokePuffContainer = DisplayObjectContainer().apply { this.name = name }
        }
        view.addChild(smokePuffContainer)
        val od = landscapeView.getTimeline().dataContainer.getAssets()
        // Throws if the shared sprite tree holding "Puff2" has not been loaded.
        val puffSTree = od.spriteTree ?: throw IllegalStateException("Required value was null.")
        smokePuff = PuffEmitter(puffSTree.getDisplayObject("Puff2"), smokePuffContainer)
        smokePuff.x = 47 * getLandscapeVectorScale()
        smokePuff.y = -120 * getLandscapeVectorScale()

        val s = 1f * getLandscapeVectorScale()
        smokePuff.setScale(s, s)

        locomotiveContainer.addChildAt(smokePuff, 0)
        // Speed and wind are set before start, and setPlay then matches the current play state.
        smokePuff.speedFactor = getSpeedFactor()
        smokePuff.windSpeed = getWindSpeed()
        smokePuff.start()
        smokePuff.setPlay(isPlay())
    }

    /**
     * Works like addSmokePuff, but the steam container lives under the train's direct parent, and
     * the sprites come from the root view's timeline.
     */
    private fun addSteamPuff() {
        val train = train
        val view = train.parent ?: throw IllegalStateException("Required value was null.")
        val name = "steamPuffContainer"
        val nameHash = NameHashes.NameHasher.hash(name)
        var puffContainer =
            view.children.find { dob -> dob.nameHash == nameHash } as DisplayObjectContainer?
        if (puffContainer == null) {
            puffContainer = DisplayObjectContainer().apply { this.name = name }
        }
        view.addChild(puffContainer)
        val od = landscapeView.getRoot().getTimeline().dataContainer.getAssets()
        val puffSTree = od.spriteTree ?: throw IllegalStateException("Required value was null.")
        steamPuff = PuffEmitter(puffSTree.getDisplayObject("Puff2"), puffContainer)
        steamPuff.x = 61 * getLandscapeVectorScale()
        steamPuff.y = -23 * getLandscapeVectorScale()

        val s = 1f * getLandscapeVectorScale()
        steamPuff.setScale(s, s)

        // windX is the direction's sign times -200, so the sign of the push follows the train's
        // direction.
        steamPuff.windX = DirectionUtil.toSign(train.direction) * -200f
        steamPuff.windY = 0f
        // updateSteamParams reads steamPuff, so it can only run after the emitter has been
        // assigned above.
        updateSteamParams()

        locomotiveContainer.addChildAt(steamPuff, 0)
        steamPuff.speedFactor = getSpeedFactor()
        steamPuff.windSpeed = getWindSpeed()
        // The emitter starts silent. It starts and emits at full alpha only if the train is
        // standing still right now; otherwise it waits for a steam event.
        steamPuff.setEmitting(false)
        steamPuff.setPlay(isPlay())
        if (train.isStationary()) {
            steamPuff.start()
            steamPuff.setEmitting(true)
            steamPuff.puffAlpha = 1f
        }
    }

    private fun getWindSpeed(): Float {
        val v = getContext().windSpeed()
        // A NaN wind from the context is treated as calm.
        return if (v.isNaN()) 0f else v
    }

    private fun getSpeedFactor(): Float {
        return DebugFlags.speedMultiplier()
    }

    /**
     * Steam strength, where 1 is full. It starts at 1, drops while moving, and is reset to 1 on
     * steam events or when it falls below 0.
     */
    private var steamIntensity: Float

    private fun setSteamIntensity(value: Float) {
        // Skips the recomputation when the value is unchanged. A NaN current value never compares
        // equal, so it always updates.
        if (steamIntensity == value) {
            return
        }
        steamIntensity = value
        updateSteamParams()
    }

    /**
     * Derives emitter settings from the intensity. At intensity 1: v=0.75, dv=0.75, speed range
     * 0..1.5, rateFactor 0.4. At 0.5: v=0.5, range 0..1.0, rateFactor 0.3. Because dv equals v,
     * the range is always about 0..2v.
     */
    private fun updateSteamParams() {
        val intensity = steamIntensity
        steamPuff.puffAlpha = intensity * 1f
        steamPuff.intervalMin = 500L
        steamPuff.intervalMax = 800L
        steamPuff.delayRange = DelayRange(10f, 48f)
        val v = 0.25f + 0.5f * intensity
        val dv = v / 100 * 100
        steamPuff.speedRange = DelayRange(v - dv, v + dv)
        steamPuff.rateFactor = 0.2f + 0.2f * intensity
    }

    override fun doPlayChange(play: Boolean) {
        // smokePuff and steamPuff are lateinit and only set in onStageAdded. Play, delta and
        // dispose calls can arrive without them, so each checks isInitialized first.
        if (::smokePuff.isInitialized) {
            smokePuff.setPlay(play)
        }
        if (::steamPuff.isInitialized) steamPuff.setPlay(play)
    }

    override fun doStageRemoved() {
        // Undoes onStageAdded: the listener is removed, and each emitter is disposed only if it
        // exists and is not already disposed.
        super.doStageRemoved()
        train.changeEvent.removeListener(steamListener)
        if (::smokePuff.isInitialized) {
            if (!smokePuff.isDisposed) smokePuff.dispose()
        }
        if (::steamPuff.isInitialized && !steamPuff.isDisposed) steamPuff.dispose()
    }

    private val bodyContainer: DisplayObjectContainer
    private val colorContainer: DisplayObjectContainer
    private val tenderBlackContainer: DisplayObjectContainer
    private val tenderColorContainer: DisplayObjectContainer
    private val topContainer: DisplayObjectContainer
    /**
     * Keeps both emitters in step with the debug speed multiplier and the current wind every
     * frame, before the base class handles the delta.
     */
    override fun onContextDelta(delta: UpdateDelta) {
        if (::smokePuff.isInitialized) {
            smokePuff.speedFactor = getSpeedFactor()
            smokePuff.windSpeed = getWindSpeed()
        }
        if (::steamPuff.isInitialized) {
            steamPuff.speedFactor = getSpeedFactor()
            steamPuff.windSpeed = getWindSpeed()
        }
        super.onContextDelta(delta)
    }

    override fun onStageAdded() {
        super.onStageAdded()
        // The emitters are created here rather than in init because addSmokePuff and addSteamPuff
        // walk up the train's parents. steamPuff is used unguarded in tick, so it must exist
        // before any tick.
        addSmokePuff()
        addSteamPuff()
        // The listener is registered after both emitters exist, because onSteamToggled uses
        // steamPuff without a guard.
        train.changeEvent.addListener(steamListener)
    }

    private val bodyTransform: FloatArray
    private var rotatedPart: DisplayObjectContainer

    override fun tick(dt: Long) {
        // Plays the armature in proportion to train speed: vx 0.05 gives speed 1, and vx 0 freezes
        // it.
        armature.player.speed = train.vx / 0.05f
        if (isPlay()) {
            armature.update(dt.toFloat())
        }
        // Both wheels and the rotated part turn by the same angle. For example, vx 0.1 with dt 16
        // gives -1.6 times the rotation factor.
        val ray = -train.vx * dt.toFloat() * getWheelRotationFactor()
        val wheel1 = this.wheel1
        if (wheel1 != null) {
            wheel1.rotation += ray
        }
        val wheel2 = this.wheel2
        if (wheel2 != null) {
            wheel2.rotation += ray
        }
        rotatedPart.rotation += ray
        // Fade the steam out while the train is moving
        if (steamPuff.isActive() && !train.isStationary() && !steamIntensity.isNaN()) {
            // Drops intensity by 0.001 per millisecond, so full steam fades out over about 1000 ms
            // of movement. Once it goes below 0, intensity is reset to 1 and emission stops.
            setSteamIntensity(steamIntensity - dt * 0.001f)
            val v = steamIntensity
            steamPuff.puffAlpha = v * 1f
            if (v < 0) {
                setSteamIntensity(1f)
                steamPuff.setEmitting(false)
            }
        }
        super.tick(dt)
    }

    /**
     * Returns while off stage. Otherwise the stage check implies onStageAdded has run, and
     * steamPuff below is used unguarded on that basis.
     */
    override fun applyColorTransform2() {
        if (stage == null) {
            return
        }
        // Depth is worldZ divided by the projector focal length. It feeds both the body transform
        // and the headlight's "light" transform.
        val distance = worldZ / landscapeView.projector.focal
        getContext().computeColorTransform(bodyTransform, distance)
        // Smoke gets its own transform: tinted 0x6e6d68 and then multiplied by the body transform.
        // The other parts below all share the single bodyTransform array.
        if (::smokePuff.isInitialized) {
            val dob = smokePuff.getDisplayObject()
            val t = dob.requestColorTransform()
            ColorTransforms.tint(t, 0x6e6d68)
            ColorTransforms.multiply(t, bodyTransform, t)

            dob.applyColorTransform()
        }
        val bodyColorTransform: FloatArray = bodyTransform
        steamPuff.getDisplayObject().colorTransform = bodyColorTransform
        bodyContainer.colorTransform = bodyColorTransform
        colorContainer.colorTransform = bodyColorTransform
        tenderBlackContainer.colorTransform = bodyColorTransform
        tenderColorContainer.colorTransform = bodyColorTransform
        topContainer.colorTransform = bodyColorTransform
        armature.display.colorTransform = bodyColorTransform
        wheel1?.colorTransform = bodyColorTransform
        wheel2?.colorTransform = bodyColorTransform
        wheelContainer.colorTransform = bodyColorTransform

        // The headlight shows only while the landscape's lamps are on, with its own light
        // transform.
        headlight.isVisible = context.lighting.isLampOn()
        if (headlight.isVisible) {
            val t = headlight.requestColorTransform()
            getContext().computeColorTransform(t, distance, "light")
            headlight.applyColorTransform()
        }
    }

    /**
     * Casts the event value to Boolean, so any other value type throws. True starts emission at
     * full intensity and plays the steam sound. False only resets intensity to 1 and leaves any
     * current emission to tick's fade.
     */
    private val steamListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val newValue = value as Boolean
            onSteamToggled(newValue)
        }

        private fun onSteamToggled(newValue: Boolean) {
            if (newValue) {
                steamPuff.setEmitting(newValue)
                setSteamIntensity(1f)
                train.playSound("train/train_steam", 1f)
            } else {
                setSteamIntensity(1f)
            }
        }
    }

    /**
     * Each named part is found by name hash. Casting a missing (null) result to
     * DisplayObjectContainer throws, so every listed name must exist in locoContainer.
     */
    init {
        locomotiveContainer = locoContainer
        this.armature = engineArmature
        this.headlight = headlight

        var nameHash = NameHashes.NameHasher.hash("locomotive_body")
        bodyContainer = locoContainer.children.find { dob -> dob.nameHash == nameHash }
                as DisplayObjectContainer
        nameHash = NameHashes.NameHasher.hash("lokomotiv_color")
        colorContainer = locomotiveContainer.children.find { dob -> dob.nameHash == nameHash }
                as DisplayObjectContainer
        nameHash = NameHashes.NameHasher.hash("tender_black")
        tenderBlackContainer = locomotiveContainer.children.find { dob -> dob.nameHash == nameHash }
                as DisplayObjectContainer
        nameHash = NameHashes.NameHasher.hash("tender_color")
        tenderColorContainer = locomotiveContainer.children.find { dob -> dob.nameHash == nameHash }
                as DisplayObjectContainer
        nameHash = NameHashes.NameHasher.hash("top")
        topContainer =
            locomotiveContainer.children.find { dob -> dob.nameHash == nameHash } as DisplayObjectContainer
        nameHash = NameHashes.NameHasher.hash("wheel3")
        wheelContainer =
            locomotiveContainer.children.find { dob -> dob.nameHash == nameHash } as DisplayObjectContainer
        bodyTransform = ColorTransforms.create()
        // Set before any emitter or listener can read it.
        steamIntensity = 1f
        armature.player.playAnimation("default")
        armature.player.speed = 1f
        val s = landscapeView.viewScale
        val adisplay = armature.display
        adisplay.x = -25.8f * s
        adisplay.y = -157.35f * s
        // Index size-1 places the armature just below the container's current topmost child.
        locomotiveContainer.addChildAt(adisplay, locomotiveContainer.children.size - 1)
        // Gap and car length scale with the view. At viewScale 1 they are 18.725 and 471.
        setGap(18.725f * s)
        setCarLength(471f * s)
        findWheels(locomotiveContainer)

        nameHash = NameHashes.NameHasher.hash("rotatedPart")
        // Unlike the other parts, rotatedPart is looked up inside wheelContainer, not the
        // locomotive container.
        rotatedPart = wheelContainer.children.find { dob -> dob.nameHash == nameHash }
                as DisplayObjectContainer

        engineer.autodispose = true
        // Index 0 puts the engineer behind the locomotive's parts, and autodispose is set so it is
        // disposed along with them.
        locomotiveContainer.addChildAt(engineer, 0)
        engineer.x = 272 * s
        engineer.y = -65 * s

        this.headlight.x = 30 * s
        this.headlight.y = -74 * s
        this.headlight.name = "head_light"
        // A zero-size hit rectangle.
        this.headlight.hitRect = Rect2(0f, 0f, 0f, 0f)
        // Added last, so the headlight draws above every part added earlier.
        locomotiveContainer.addChild(this.headlight)
    }
}

/** The lamps are on (dark enough), as the landscapes' lamps ask it: the headlight shows then. */
private fun AmbientLight.isLampOn(): Boolean = isLightOn()

/** The landscape's main view, the root of the views a part lies in. */
private fun LandscapeView.getRoot(): LandscapeView = landscape.requireView()

/** The stage's data: its texture repository, which holds the landscapes' shared sprites. */
private val YoStage.dataContainer: YCoreTextureRepo
    get() = textureRepo

/** The shared landscape sprites (the "Puff2" smoke among them), loaded with the stage. */
private fun YCoreTextureRepo.getAssets(): SpriteTreeLoadTask = landscapeShareTask
