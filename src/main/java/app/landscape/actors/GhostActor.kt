/*
 * Animates a tappable figure in the landscape that fades in, bobs up and down, jumps and plays a
 * panned reaction sound when tapped, then fades out and reports itself once its timer runs out.
 * Nothing moves until start() is called: it picks a random bob speed, records the base Y and arms
 * the countdown. After that, tick() drives the alpha fade, the countdown, the jump motion and the
 * bobbing in that order. Landscape change events recolour the body and face by distance and
 * recompute the target alpha. The state field is 0 before start, 1 while running and 2 once
 * finished, after which tick() does nothing.
 */
package app.landscape.actors

import color.ColorTransforms
import landscape4.UpdateDelta
import app.layers.RandomUtils
import util.MathUtil
import app.time2.NameHashes
import random.RandomSource
import app.track.TapListener
import kotlin.math.sin
import landscape2.LandscapeView
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InputEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class GhostActor(landscapeView: LandscapeView, parent: DisplayObject?, name: String?) :
    LandscapeActor(landscapeView, checkNotNull(parent)) {

    /**
     * One entry is picked at random per tap and played from the "core/" folder.
     */
    private var reactionSounds: Array<String> =
        arrayOf("man_react-01", "woman_react-01", "dog-08", "horse_neigh-01")
    /**
     * Receives a single "ghost" ActorEvent when the ghost finishes.
     */
    var deltaEvent = FunctionSignal()
    private var state = 0
    private val body: DisplayObject
    private val face: DisplayObject

    init {
        val parentContainer = this.getContainer()
        val bodyNameHash = NameHashes.hash("body")
        // A missing child makes this cast fail, so construction throws if the container has no
        // "body" or no "face" child.
        this.body = parentContainer.getChildren().firstOrNull { it.nameHash == bodyNameHash } as DisplayObject
        val faceNameHash = NameHashes.hash("face")
        this.face = parentContainer.getChildren().firstOrNull { it.nameHash == faceNameHash } as DisplayObject
    }

    /**
     * Countdown length in milliseconds that start() loads into timer; each jump adds another 5000.
     */
    var initialTimer = 5000f
    var bodyLit: Boolean = true
    private var timer = -1f
    private var bodyAlpha = 1f
    private var targetAlpha = 1f
    var faceHighlight = false
    /**
     * Alpha change per millisecond: at 16 ms per tick that is 0.0032, so a fade from 0 to 1 takes
     * about 5 seconds.
     */
    private val alphaStep = 0.0002f
    private var animSpeed = 0.0001f
    private var active = false
    private var phase = 0f
    private var baseY = 0f;

    /**
     * Distance from the camera where volume does not change.
     */
    var volumeZ: Float = Float.NaN

    private val colorNormal: FloatArray = ColorTransforms.create()
    private val colorLit: FloatArray = ColorTransforms.create()
    private var verticalOffset = 0f;

    private val tapTicker: TapListener = TapListener()
    private val deltaListener: ObjectEventListener<Any?> =
            object : ObjectEventListener<Any?> {
                // Only full updates or light changes recolour the ghost; other change kinds are
                // ignored.
                private fun onDelta(value: DeltaEvent) {
                    val delta = value.delta as UpdateDelta
                    if (delta.all || delta.light) {
                        applyAppearance()
                    }
                }

                override fun onEvent(value: Any?) = onDelta(value as DeltaEvent)
            }

    private val timerListener: TapListener.TapHandler =
            object : TapListener.TapHandler() {
                override fun onTap(event: InputEvent) {
                    jump()
                    playReaction()
                }
            }

    init {
        kotlin.run {
            setName(name)
            setInteractive(true)
            body.setAlpha(0.6f)
            landscapeView.landscapeContext.onChange.add(deltaListener)
            applyAppearance()
            // The actor starts fully transparent and fades toward targetAlpha once ticks run.
            setAlpha(0f)
            tapTicker.attach(this, timerListener)
        }
    }

    private fun spawnGhost() {
        setWorldY(baseY);
        // State 2 freezes tick(), so the ghost stays at baseY from here on.
        state = 2
        deltaEvent.dispatch(ActorEvent("ghost", this))
    }

    private fun playReaction() {
        val soundManager = landscapeView.landscapeContext.soundHandle ?: return
        val sound = RandomUtils.randomElement(reactionSounds)
        val screenWidth = landscapeView.viewWidth
        // Maps the screen position to a pan from -1 at the left edge to 1 at the right edge.
        val x = getScreenX() / screenWidth * 2 - 1
        val referenceValue: Float = this.volumeZ
        // An unset (NaN) distance plays no sound; -1 is rejected.
        if (referenceValue.isNaN()) {
            return
        }
        if (referenceValue == -1f) {
            throw Error("identityVolumeZ is not defined")
        }
        val approximateDistanceSquared = getWorldZ() * getWorldZ()
        // Volume falls with the square of distance: volumeZ 200 and world Z 400 give 200²/400² =
        // 0.25.
        val volume = 1f * (referenceValue * referenceValue / approximateDistanceSquared)
        soundManager.startSound("core/$sound", volume, x)
    }

    private fun updateTargetAlpha() {
        // The ghost is fully opaque at night and 0.7 by day; inactive overrides both with 0.
        targetAlpha = if (landscapeView.landscapeContext.astro.isNight()) 1f else 0.7f
        // an inactive ghost fades out
        if (!active) {
            targetAlpha = 0f
        }
    }

    private fun applyAppearance() {
        // Falls back to world Z converted through the camera's pixels-per-meter when no distance
        // in meters is set.
        var z = getDistanceMeters()
        if (z.isNaN()) {
            z = getWorldZ() / landscapeView.camera.pixelsPerMeter
        }
        val landscapeContext = landscapeView.landscapeContext
        landscapeContext.updateColorTransform(colorNormal, z)
        landscapeContext.updateColorTransform(colorLit, z, "light")
        // bodyLit selects the plain transform and false selects the "light" one; faceHighlight
        // does the same for the face.
        body.setColorTransform(if (bodyLit) colorNormal else colorLit)
        body.setAlpha(bodyAlpha)
        face.setColorTransform(if (faceHighlight) colorNormal else colorLit)
        face.setAlpha(1f)
        updateTargetAlpha()
    }

    override fun doDispose() {
        landscapeView.landscapeContext.onChange.remove(deltaListener)
        tapTicker.detach()
        super.doDispose()
    }

    /**
     * Speed starts at 0.1, becomes 0.2 with chance 0.5, and 0.6 with chance 0.2 overriding either;
     * after the division by 1000 it is cycles per millisecond, so 0.2 gives one bob every 5000 ms.
     */
    fun start() {
        animSpeed = 0.1f
        val random = RandomSource.Default
        if (random.nextDouble() < 0.5) {
            animSpeed = 0.2f
        }
        if (random.nextDouble() < 0.2) {
            animSpeed = 0.6f
        }
        animSpeed /= 1000f

        active = true
        state = 1
        timer = initialTimer
        baseY = getWorldY()
        verticalOffset = 0f
        vy = 0f;
        applyAppearance()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (state == 2) {
            return
        }
        if (getAlpha() != targetAlpha) {
            val delta = (if (targetAlpha < getAlpha()) -1 else 1) * alphaStep * dt
            setAlpha(getAlpha() + delta)
            // True once the step has carried alpha past the target in its own direction, so alpha
            // is snapped exactly onto the target.
            if ((delta > 0) == (getAlpha() > targetAlpha)) {
                setAlpha(targetAlpha)
                if (targetAlpha == 0f && !active) {
                    spawnGhost()
                }
            }
        }

        if (state == 2) {
            return
        }
        timer -= dt

        // Expiry makes the ghost inactive and fades it out; if it is already invisible it finishes
        // at once.
        if (timer < 0f) {
            timer = -1f
            active = false
            if (getAlpha() == 0f) {
                spawnGhost()
                return
            } else {
                updateTargetAlpha()
            }
        }
        val viewScale = landscapeView.viewScale;
        if (vy != 0f) {
            vy += zScale * 0.00002f * viewScale * dt
            verticalOffset += vy * dt
            // The offset is kept at or below 0, so a jump ends when it comes back to 0 and vy is
            // cleared.
            verticalOffset = MathUtil.min(0f, verticalOffset)
            if (verticalOffset == 0f) {
                vy = 0f;
            }
        }
        // bobbing motion
        phase = (phase + animSpeed * dt) % 1f;
        // The bob amplitude is 10 units scaled by zScale and the view scale, added to the jump
        // offset around baseY.
        setWorldY((baseY - (verticalOffset + sin(phase * Math.PI * 2) * 10 * zScale * viewScale)).toFloat())
    }

    fun setBodyAlpha(alpha: Float) {
        bodyAlpha = alpha
        body.setAlpha(alpha)
    }

    fun jump() {
        // Starts the jump with a velocity that tick() then changes by a constant step each
        // millisecond until the offset returns to 0.
        vy = (zScale * -0.15 * landscapeView.viewScale).toFloat()
        timer += 5000f
    }

    companion object

}
