package app.creature

import app.creature3.Creature
import landscape2.Landscape
import app.creature3.CreatureContext
import app.creature3.DragBehavior
import device.DeviceInfo
import landscape4.UpdateDelta
import app.layers.RandomUtils
import app.galvira.Avenue
import app.galvira.SpawnItem
import app.galvira.Street
import app.galvira.StreetBase
import app.galvira.StreetLocation
import app.galvira.WelriVex
import brivefen.BriveFenContext
import debug.DebugFlags
import graphics.math.Vec2
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.lib.mp.pixi.InputEvent
import app.weather2.WeatherState

/**
 * A street walker. It owns its street registration through target, a leader link in a queue, and
 * the tap, bell, umbrella and growth state.
 */
abstract class Man(creatureContext: CreatureContext) : Creature(creatureContext) {
    /** The street scene the man walks in; men are made with its BriveFenContext. */
    val welriVex: WelriVex = (creatureContext as BriveFenContext).welriVex
    @JvmField
    var slot: Int = 0
    @JvmField
    var age = Float.NaN
    private var behavior: HeartEmitter? = null
    @JvmField
    var isShown = true
    @JvmField
    var isRingable = true
    @JvmField
    var isWalkAway = true
    @JvmField
    var isFeedEnabled = false
    @JvmField
    var isDepressed = false
    /** Set on a man out with his dog, calling it (DogSpawner). */
    @JvmField
    var isCalling = false
    @JvmField
    var tint = 1
    @JvmField
    var target: StreetLocation? = null
    private var umbrellaOpen = false
    private var leader: Man? = null
    private var tapCount = 0

    private var tapCooldown = -1f
    private var umbrellaAllowed = true

    var isRunning = false
    private var isInside = false
    private var isBellRung = false
    private var scaleBlend = 0f
    private val SCALE_SPEED = 0.001f
    /** How much a running man grows: 1 doubles his size, 0.1 adds a tenth. */
    var targetScale = 1f

    /** The sounds a tap may answer with, one picked at random; none when null. */
    var reactionSounds: Array<String>? = null
    // What each kind of man may do: walk at all, keep to his spot, turn around, stay in others' way.
    var canMove = true
    var isStationary = false
    var canTurn = true
    var isBlocked = false

    init {
        // The instance counter is shared across all men and only makes names unique; it is never
        // decremented.
        name = "man-" + instanceCount
        instanceCount++
        toDisposeOnExit = true
        createDragScript = { DragBehavior(this) }
    }

    private fun applyPlacement(placement: StreetLocation) {
        if (isDisposed) return
        if (!placement.positionZ.isNaN()) this.worldZ = placement.positionZ
        // A NaN screenX on an avenue is derived from depth and direction; NaN fields leave the
        // current value alone.
        var position = placement.positionX
        if (position.isNaN()) {
            val street = placement.road
            if (street is Avenue) {
                position = street.screenXAt(this.worldZ, placement.direction)
            }
        }
        if (!position.isNaN()) this.screenX = position
        val direction = placement.direction
        if (direction != 0) this.direction = direction
        placement.road?.addActor(this)
        val bookmark = placement.road
        if (bookmark is Street) {
            body.selectArmature("Profile")
            // Anchor 1 places the man just off the street's start edge and anchor 2 just past its
            // end, half his width outside.
            if (placement.anchor == 1) {
                this.screenX = bookmark.startX - this.width / 2.0f
            } else if (placement.anchor == 2) {
                this.screenX = bookmark.endX + this.width / 2.0f
            }
        } else if (bookmark is Avenue) {
            body.selectArmature(if (placement.direction == 4) "Front" else "Back")
        }
    }

    private fun toggleBell() {
        if (!isBellRung) {
            playSound("bike_bell-02")
        }
        isBellRung = !isBellRung
        updateRunning()
    }

    private fun playSound(sound: String) {
        val soundManager = checkNotNull(landscapeView.context.soundHandle)
        val pan = screenX / landscapeView.viewWidth * 2 - 1
        // Volume falls off with the square of the distance from the reference depth
        val volume = if (!welriVex.scale2.isNaN()) {
            // Example: scale2 100 at worldZ 200 gives volume 0.25.
            welriVex.scale2 * welriVex.scale2 / (worldZ * worldZ) * 1.0f
        } else {
            1.0f
        }
        soundManager.startSound("core/$sound", volume, pan)
    }

    private fun refreshState() {
        updateUmbrella()
    }

    private fun setUmbrellaOpen(z: Boolean) {
        if (this.umbrellaOpen == z) return
        this.umbrellaOpen = z
        manBody.refreshLayers()
    }

    private fun updateUmbrella() {
        val precipitation = getWeather().sky.precipitation
        // Rain, snow or the subclass wish open the umbrella only when allowed; forcing it bypasses
        // the allowance.
        setUmbrellaOpen((precipitation.isRain() || precipitation.isSnow() || wantsUmbrella()) && umbrellaAllowed || isUmbrellaForced())
    }

    private fun updateRunning() {
        // Running, which drives the growth in tick(), needs the bell rung while outside.
        isRunning = isBellRung && !isInside
    }

    override fun onContextChanged(e: DeltaEvent) {
        if (isDisposed) return
        val delta = e.delta as UpdateDelta
        if (delta.all || delta.weather) {
            refreshState()
        }
        super.onContextChanged(e)
    }

    override fun doAdded() {
        super.doAdded()
        this.refreshState()
    }

    override fun doDispose() {
        behavior?.dispose()
        val target = this.target
        if (target != null) {
            target.road?.removeActor(this)
            this.target = null
        }
        super.doDispose()
    }

    override fun doRemoved() {
        this.target?.road?.removeActor(this)
        super.doRemoved()
    }

    override fun doTap(e: InputEvent) {
        if (!isTapEnabled()) return
        e.consumed = true
        this.tapCount += 1
        // Taps count towards three within 10000 time units of delta; tick() resets the count after
        // that.
        this.tapCooldown = 10000f
        if (this.isRingable) {
            // The third quick tap rings the bell even when it is silent
            if (this.tapCount >= 3 && !this.isInside) {
                this.tapCount = 0
            } else if (!this.isBellRung) {
                reactToTap()
                return
            }
            toggleBell()
            if (!this.isBellRung) {
                reactToTap()
            }
            return
        }
        reactToTap()
    }

    /** A tapped man answers with one of his reaction sounds. */
    private fun reactToTap() {
        val sounds = reactionSounds ?: return
        playSound(checkNotNull(RandomUtils.randomElement(sounds)))
    }

    protected open fun wantsUmbrella(): Boolean {
        return false
    }

    /** A man that opens his umbrella whatever the weather and allowance; none by default. */
    protected open fun isUmbrellaForced(): Boolean {
        return false
    }

    protected open fun onUpdate() {}

    fun findInPreviousMen(child: Man, depth: Int): Boolean {
        // Walks the leader chain looking for child, giving up past 20 links so a cycle cannot
        // recurse forever.
        if (depth > 20) {
            severe("findInPreviousMen(), stack overflow")
            return false
        }
        val previous = this.leader ?: return false
        return if (previous !== child) previous.findInPreviousMen(child, depth + 1) else true
    }

    override fun getWeather(): WeatherState
        = scriptSource ?: super.getWeather()

    val manBody: WeatherFigure
        get() = body as WeatherFigure

    fun getPrevious(): Man? {
        return this.leader
    }

    fun isUmbrellaOpen(): Boolean {
        return this.umbrellaOpen
    }

    open fun updateLayout() {
        val scale = this.scale
        minSpacing = 13.0f / scale
        maxSpacing = 30.0f / scale
        // A random base speed of 20 to 27 per 1000, divided by 0.35 and scaled by body size.
        val speed = RandomUtils.randomFloat(20.0f, 27.0f) / 1000.0f / 0.35f * this.scale
        setSpeed(speed)
        setDefaultSpeed(speed)
        manBody.update()
        val density = DeviceInfo.density()
        val padding = 20f
        setHitPadding(density * padding, DeviceInfo.density() * padding * baseScale)
    }

    fun runOnce() {
        this.onUpdate()
    }

    fun setTarget(pin: StreetLocation?) {
        val current = this.target
        // Re-setting the same target is a no-op. A disposed man with a target keeps it unchanged.
        if (current === pin) return
        if (current != null) {
            if (isDisposed) return
            this.target?.road?.removeActor(this)
        }
        if (pin != null) {
            // A spawn item places the man itself; other targets apply fields directly and then
            // register with welriVex.
            if (pin is SpawnItem) {
                pin.onManEnter(this)
            } else {
                if (pin.road != null) {
                    applyPlacement(pin)
                } else {
                    if (!pin.positionZ.isNaN()) {
                        this.worldZ = pin.positionZ
                    }
                    if (!pin.positionX.isNaN()) {
                        this.screenX = pin.positionX
                    }
                    if (!pin.screenY.isNaN()) {
                        this.screenY = pin.screenY
                    }
                    val direction = pin.direction
                    if (direction != 0) {
                        this.direction = direction
                    }
                }
                if (!welriVex.containsMan(this)) welriVex.addActor(this)
            }
        }
        this.target = pin
    }

    fun setInside(z: Boolean) {
        if (this.isInside == z) {
            return
        }
        this.isInside = z
        updateRunning()
    }

    fun setBehavior(behavior: HeartEmitter?) {
        this.behavior = behavior
    }

    override fun onInitialize() {
        runQueuedScript()
    }

    fun setUmbrellaAllowed(z: Boolean) {
        if (umbrellaAllowed == z) {
            return
        }
        umbrellaAllowed = z
        updateUmbrella()
    }

    fun getOffset(): Vec2 {
        val scale = this.scale
        return Vec2(-4.0f * scale, scale * -174.0f)
    }

    /** The figure's hit width and height (see Creature.setSize). */
    var hitWidth: Float
        get() = width
        set(value) = setSize(value, height)

    var hitHeight: Float
        get() = height
        set(value) = setSize(width, value)

    /** The hit rect's padding at each side and above, for a finger to catch a small figure. */
    fun setStepParams(x: Float, y: Float) = setHitPadding(x, y)

    /** The kind the man was asked for (ManFactory.createByType), -1 for any. */
    var typeIndex = -1

    /** Re-applies the man's scale and facing after his direction or pose changed outside a walk. */
    fun invalidate() {
        updateScaleAndFlip()
        invalidateWorldTransform(true)
    }

    /** The landscape the man walks in. */
    @get:JvmName("landscapeValue")
    val landscape: Landscape
        get() = getLandscape()

    /** Whether the man can be picked up and dragged about. */
    fun setSelectable(value: Boolean) {
        createDragScript = if (value) { { DragBehavior(this) } } else null
    }

    /** The man's drawn size, which what he pushes or carries takes on. */
    fun getBodyScale(): Float = getScale()

    /** Brings his velocity along the street and in depth in line with his speed and direction. */
    fun updateSpeed() {
        updateVx()
        updateVz()
    }

    /** Starts and stops the man's own walking. */
    inner class MoveController {
        /** He stands where he is: no speed along the street or in depth. */
        fun stop() {
            moving = false
            vx = 0f
            vz = 0f
        }
    }

    private val moveController = MoveController()

    fun getMoveController(): MoveController = moveController

    /** Stops the animation the body plays (a tapped man drops what he does). */
    fun stopAnimation() {
        body.getArmatureOrNull()?.getAnimation()?.reset()
    }

    /** The speed the body's animation plays at, 1 normal. */
    fun getAnimationSpeed(): Float = body.getArmatureOrNull()?.getAnimation()?.getSpeed() ?: 1f

    fun setAnimationSpeed(value: Float) {
        body.getArmatureOrNull()?.getAnimation()?.setSpeed(value)
    }

    /** Answers a tap in place: the reaction animation, once, with one of his reaction sounds. */
    fun playReaction() {
        body.getArmatureOrNull()?.getAnimation()?.playAnimation(REACTION_ANIMATION, 1)
        reactToTap()
    }

    /** Whether taps reach the man (a rider, for one, ignores them). */
    var canTap = true

    open fun isTapEnabled(): Boolean = canTap

    /** What the man is doing: STATE_IDLE free on the street, STATE_INSIDE in a door, STATE_CONTROLLED dragged. */
    val state: Int
        get() = if (isInside) STATE_INSIDE else if (controlled) STATE_CONTROLLED else STATE_IDLE

    /**
     * The figure's size against its art: the people's armatures are loaded at 0.35 of their
     * drawn size (ActorsLoadTask), so 0.35 is a man of the usual size.
     */
    var baseSize = 0.35f

    /** The figure's size against its art under the name the spawners set it by (view vector scale × 0.35). */
    var vectorScale: Float
        get() = baseSize
        set(value) {
            baseSize = value
        }

    // A tap nearby pushes the man up and away (WelriVex.repelActors): a hop of repelHeight,
    // launched at repelSpeed units a second, from a tap within repelRange.
    private var repelHeight = 0f
    private var repelSpeed = 0f
    private var repelRange = 0f
    /** Time into the hop in ms, -1 when not hopping. */
    private var repelTime = -1f

    /** A man in a script of his own (dragged, inside a door, hidden) is not pushed. */
    fun isRepelExcluded(): Boolean = controlled || isInside || !isShown || isDisposed

    fun setRepelHeight(value: Float) {
        repelHeight = value
    }

    fun setRepelSpeed(value: Float) {
        repelSpeed = value
    }

    fun setRepelRange(value: Float) {
        repelRange = value
    }

    /** Starts the hop with the height and speed set; a hop under way is not restarted. */
    fun applyRepel() {
        if (repelTime != -1f || repelSpeed <= 0f || repelHeight <= 0f || repelRange <= 0f) return
        repelTime = 0f
    }

    /**
     * The hop's lift after [delta] ms more: launched upward at repelSpeed, falling back under the
     * gravity that makes its top repelHeight (g = v² / 2h), so it lasts 4h / v seconds.
     */
    private fun updateRepel(delta: Long) {
        if (repelTime == -1f) return
        repelTime += delta
        val t = repelTime / 1000f
        val gravity = repelSpeed * repelSpeed / (2 * repelHeight)
        var lift = repelSpeed * t - gravity * t * t / 2
        if (lift <= 0f) {
            lift = 0f
            repelTime = -1f
        }
        content.setY(-lift)
    }

    fun setPrevious(man: Man?) {
        this.leader = man
    }

    override fun tick(delta: Long) {
        if (isDisposed) return
        val landscapeView = this.landscapeView
        if (landscapeView.isDisposed) {
            if (DebugFlags.debug) {
                // In debug builds, ticking after the landscape is disposed throws so the bad order
                // is visible; otherwise it is skipped quietly.
                throw RuntimeException(
                    "Man.tick(), Landscape is disposed, myLandscape=" + landscapeView.landscape + ", man.name=" + name + ", parent=" + parent + (parent?.let { ", parent.name=" + it.name } ?: "")
                )
            }
            return
        }
        body.update(delta)
        // Grow while the bell is ringing, shrink back afterwards
        if (isRunning) {
            if (scaleBlend != 1f) {
                // scaleBlend moves by 0.001 per delta unit, so a full change takes 1000 units, and
                // the scale grows up to twice baseScale.
                scaleBlend += SCALE_SPEED * delta
                if (scaleBlend > 1f) scaleBlend = 1f
                setScale(baseScale * (1 + targetScale * scaleBlend))
            }
        } else if (scaleBlend != 0f) {
            scaleBlend -= SCALE_SPEED * delta
            if (scaleBlend < 0f) scaleBlend = 0f
            setScale(baseScale * (1 + targetScale * scaleBlend))
        }
        if (this.tapCooldown != -1f) {
            this.tapCooldown -= delta
            if (this.tapCooldown < 0.0f) {
                this.tapCooldown = -1.0f
                this.tapCount = 0
            }
        }

        behavior?.update(delta)
        updateRepel(delta)
        super.tick(delta)
    }

    /**
     * Shows the armature of his direction: "Back" walking away (3), "Front" coming towards the
     * viewer (4), "Profile" along the street (1, 2; mirrored by the scale flip).
     */
    fun applyDirection() {
        body.selectArmature(
            when (direction) {
                3 -> "Back"
                4 -> "Front"
                else -> "Profile"
            }
        )
        invalidate()
    }

    /** The street (or avenue) the man is registered on through his target; null off the streets. */
    fun getLane(): StreetBase? = target?.road

    /** Places the man at a location of the street (a door, an edge), as setTarget does. */
    fun setLocation(location: StreetLocation?) = setTarget(location)

    /** Lets the man walk (his speed applied along his direction) or stands him still. */
    fun setWalkReady(value: Boolean) {
        if (value) {
            moving = true
            updateSpeed()
        } else {
            moveController.stop()
        }
    }

    /** Drops what the man was doing on the street: inside, running, hopping, walking. */
    fun resetState() {
        setInside(false)
        isRunning = false
        repelTime = -1f
        content.setY(0f)
        moveController.stop()
    }

    /**
     * The man's figure as the scripts drive it: which armature shows ([setFacing], [setPose]) and
     * which animation it plays ([setAnimation], [play], [setLooping], [stop]).
     */
    inner class Visual {
        private var animationName: String? = null
        private var looping = false

        /** Shows the armature of that name ("Front", "Back", "Profile", "SitFront"). */
        fun setFacing(name: String) {
            body.selectArmature(name)
        }

        /** "Sit" seats the man (the "SitFront" armature); another pose is an armature's name. */
        fun setPose(name: String) {
            if (name == "Sit") manBody.isSitting = true else body.selectArmature(name)
        }

        fun getBody(): WeatherFigure = manBody

        fun setAnimation(name: String) {
            animationName = name
        }

        /** Plays the animation set, forever when looping, else once. */
        fun play() {
            val name = animationName ?: return
            body.setActive(true)
            body.getArmatureOrNull()?.getAnimation()?.playAnimation(name, if (looping) 0 else 1)
        }

        /** A change while the animation plays restarts it with the new loop count. */
        fun setLooping(value: Boolean) {
            if (looping == value) return
            looping = value
            val player = body.getArmatureOrNull()?.getAnimation() ?: return
            if (player.isPlaying() && player.getAnimationName() == animationName) play()
        }

        fun stop() {
            body.getArmatureOrNull()?.getAnimation()?.reset()
        }
    }

    private val visual = Visual()

    fun getVisual(): Visual = visual

    /** The same figure under the name the train's passenger factory seats men by. */
    fun getAnimator(): Visual = visual

    fun onVisibilityChanged(z: Boolean) {
        this.updateUmbrella()
    }

    companion object {
        /** Placeholder name: the reaction animation of the people's armatures is not in the tree. */
        const val REACTION_ANIMATION = "react"

        const val STATE_IDLE = 0
        const val STATE_INSIDE = 1
        const val STATE_CONTROLLED = 2

        protected var instanceCount: Int = 0
    }
}
