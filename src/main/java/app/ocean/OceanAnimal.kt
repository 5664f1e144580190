/*
 * Animates a sea creature that leaps out of the water and dives back in, with a clipped sprite, a
 * water reflection, three splash particle effects, a ripple touch and a splash sound. The
 * constructor picks a random direction, world Z and jump height from AnimalInfo, and scales the
 * sprite to the animal's length. doAdded wires up the reflection, the splashes and the light
 * listener, and doStageRemoved undoes them. startSplashScript runs SplashTween, whose doTick
 * drives one jump from elapsed time: it moves the sprite along a parabola, steers the ripple,
 * fires one splash and sound, starts the landing splash and finishes once progress passes 2.5.
 */
package app.ocean

import app.layers.RandomUtils
import app.water2.InteractiveRipples
import app.water2.WaterLayer
import graphics.math.CurveMath
import graphics.math.Vec2
import landscape2.LandscapeReflection
import rs.core.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureDisplayObject
import app.task.SoundPool2
import rs.lib.mp.math.Vector2
import runtime.Clock
import app.util.DelayRange
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape4.UpdateDelta
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.sign
import kotlin.random.Random

open class OceanAnimal(val oceanLife: OceanLifePart, name: String, info: AnimalInfo) :
    LandscapeActor(oceanLife.landscapeView, DisplayObjectContainer()) {
    /**
     * Per-species tuning; every random choice about this animal is drawn from its ranges.
     */
    val info: AnimalInfo
    lateinit var reflection: LandscapeReflection.ReflectionItem
    protected val speed: Float = 0f
    /**
     * Jump height factor, redrawn from info.jumpHeightRange in init; it scales both the parabola's
     * peak and the arc length that sets the jump's duration.
     */
    var depth: Float = 1f
    /**
     * Holds only the sprite and clips it; the reflection is built from this container.
     */
    private val clipContainer: DisplayObjectContainer
    private val sprite: TextureDisplayObject
    /**
     * splash0 starts when the animal is added, splash1 once on re-entry, and splash2 near landing.
     */
    private lateinit var splash0: SplashEffect
    private lateinit var splash1: SplashEffect
    private lateinit var splash2: SplashEffect

    init {
        this.info = info

        setZOrderUpdateEnabled(true)
        setWorldY(0f)
        // Direction 1 or 2, each with even odds.
        setDirection(if (Random.nextFloat() < 0.5f) 1 else 2)
        setWorldZ(RandomUtils.randomFloatInRange(this.info.zRange))
        depth = RandomUtils.randomFloatInRange(this.info.jumpHeightRange)

        this.clipContainer = DisplayObjectContainer()
        this.sprite = checkNotNull(oceanLife.spriteTree.createDisplayObject(name)) as TextureDisplayObject
        this.clipContainer.addChild(this.sprite)
        this.container.addChild(this.clipContainer)
        val scale = 8f
        // With Rect2 read as left, top, width and height, the clip spans 16 sprite widths centred
        // on x = 0 and 8 sprite heights ending at y = 0, so the sprite shows only above its
        // container's origin.
        this.clipContainer.setClipRect(
            Rect2(
                -this.sprite.getWidth() * scale,
                -this.sprite.getHeight() * scale,
                this.sprite.getWidth() * 2 * scale,
                this.sprite.getHeight() * scale
            )
        )

        val vec2 = Vec2()
        DisplayUtil.computeExtent(this.content, vec2)
        // Scales by length over the content's measured extent: for an extent of 50 and length 5,
        // the scale is 10 / 50 * 5 * 1.5 = 1.5.
        setScale(10 / vec2.data[0] * this.info.length * 1.50000011920929f)
    }

    private fun onLandscapeContextChange(d: DeltaEvent?) {
        // Throws if the event is null; only full or light updates change the tint.
        val delta = checkNotNull(d).delta as UpdateDelta
        if (delta.all || delta.light) {
            this.updateContentColorTransform()
        }
    }

    private fun updateContentColorTransform() {
        val colorTransform = this.content.requestColorTransform()
        val z = this.getWorldZ()
        // The tint is computed for this actor's world Z.
        this.getContext().computeColorTransform(colorTransform, z)
        this.content.applyColorTransform()
    }

    private val oceanLandscape: LandscapeReflection
        get() = (this.oceanLife.getLandscape() as OceanLandscape).reflection

    fun startSplashScript() {
        this.runScript(SplashTween(this))
    }

    open fun placeOnScreen() {
        // Picks a random x across the renderer's width and converts it to the ocean container's
        // local space; y plays no part.
        val vec2 = Vec2(
            this.getContext().renderer.width * Random.nextFloat(),
            0f
        )
        setScreenX(this.oceanLife.getContainer().globalToLocal(vec2, vec2).data[0])
    }

    fun setPosition(x: Float, z: Float, s: Float) {
        val viewWidth = this.landscapeView.getViewWidth() * s
        // Jitters around the given point: with zRange 100..200 and s = 1, z moves by up to ±50;
        // with a view width of 800, x moves by up to ±400.
        val jumpWidth = (this.info.zRange.end - this.info.zRange.start) * s * 0.5f
        setWorldZ(z + RandomUtils.randomFloat(-jumpWidth, jumpWidth))
        setScreenX(x + RandomUtils.randomFloat(-viewWidth, viewWidth) * 0.5f)
        autoSizeAndHitArea()
    }

    override fun doAdded() {
        super.doAdded()
        this.updateContentColorTransform()
        this.getContext().onChange.connectFunction(::onLandscapeContextChange)
        // The reflection mirrors the clipped container at 0.4 scale.
        this.reflection = LandscapeReflection.ReflectionItem(this.clipContainer)
        this.reflection.scale = 0.4f
        this.oceanLandscape?.addReflection(this.reflection)
        this.splash0 = SplashEffect(this)
        this.splash1 = SplashEffect(this)
        this.splash2 = SplashEffect(this)
        this.addChild(this.splash0)
        this.addChild(this.splash1)
        this.addChild(this.splash2)
        this.splash0.setSizeFactor(0.7f)
        this.splash1.setSizeFactor(1f)
        this.splash2.setSizeFactor(0.7f)
        this.splash2.particles.intensity = 1.5f
        this.splash2.setRateFactor(1.9f)
        // splash0's first angle takes the sign of jumpWidth, so its tilt follows the jump's side.
        this.splash0.particles.setAngles(45 * sign(this.info.jumpWidth), 30f)
        this.splash1.particles.setAngles(0f, 70f)
        this.splash2.particles.setAngles(0f, 20f)
        this.splash1.particles.alpha = 0.75f
        // splash0 and splash2 get half of splash1's alpha, 0.375.
        this.splash0.particles.alpha = this.splash1.particles.alpha * 0.5f
        this.splash2.particles.alpha = this.splash1.particles.alpha * 0.5f
        // Sprite width over actor scale; multiplying it by splashDistance puts splash1 and splash2
        // at the same x.
        val globalScale = this.sprite.getWidth() / getScale()
        this.splash1.setX(globalScale * this.info.splashDistance)
        this.splash2.setX(this.splash1.getX())
        this.splash0.start()
    }

    override fun doStageRemoved() {
        // reflection is lateinit, so removal relies on doAdded having run.
        this.getContext().onChange.disconnectFunction(::onLandscapeContextChange)
        super.doStageRemoved()
        this.oceanLandscape?.removeReflection(this.reflection)
    }

    /**
     * Taps on the animal do nothing.
     */
    override fun doTap(e: InputEvent) {
    }

    /**
     * Plays one jump, timed by its own count of elapsed seconds in t.
     */
    class SplashTween(private val animal: OceanAnimal) :
        Actor2dScript(animal) {
        private var hasSplashed: Boolean = false
        private val landscape: WaterLayer
        private val landscapeModel: InteractiveRipples
        private var t = 0f
        private var startTime: kotlin.Long = 0L
        private var rotation = 0f
        /**
         * Ripple touch slot, -1 until doStart creates one; doFinish releases it.
         */
        private var index = -1
        private var scale = 1f
        private val smallSplashSound = "ocean/splash2.ogg"
        private val largeSplashSound = "ocean/splash1.ogg"

        init {
            this.landscape = this.animal.oceanLife.water
            this.landscapeModel = this.landscape.touchRipples
        }

        override fun doFinish() {
            super.doFinish()
            this.landscapeModel.removeTouch(index)
        }

        override fun doStart() {
            this.animal.sprite.setRotation(this.rotation)
            // Starts level, two sprite heights down, below the clip, so nothing shows before the
            // first tick.
            this.animal.sprite.setY(this.animal.sprite.getHeight() * 2f)
            this.startTime = Clock.currentTimeMs()
            this.index = this.landscapeModel.createTouch()
            // Twice the parabola's arc length, so wider or higher jumps last longer.
            this.scale = CurveMath.parabolaArcLength(
                abs(this.animal.info.jumpWidth),
                this.animal.info.jumpWidth, this.animal.depth
            ) * 2
        }

        override fun doTick(deltaMs: kotlin.Long) {
            // Elapsed seconds, shared with all three splashes.
            this.t += deltaMs * 0.001f
            this.animal.splash0.time = this.t
            this.animal.splash1.time = this.t
            this.animal.splash2.time = this.t
            val renderer: PixiRenderer?
            if (this.isRunning) {
                renderer = checkNotNull(this.animal.stage).getRenderer()
                this.animal.splash0.render(renderer, renderer.projectionMatrix)
                this.animal.splash1.render(renderer, renderer.projectionMatrix)
                this.animal.splash2.render(renderer, renderer.projectionMatrix)
            }
            // jump progress; the sprite follows a parabola over it
            val t = this.t / (this.animal.info.duration * this.scale * 0.25f)
            // With duration 2 and scale 4, the divisor below is 2 * 4 * 0.25 = 2, so progress
            // reaches 1 after 2 seconds.
            val a = 1f / (this.animal.info.jumpWidth * this.animal.info.jumpWidth)
            // q runs from -1 to 1 as progress goes from 0 to 1, so (q² - 1) * height * depth is 0
            // at both ends and -height * depth at 0.5; with depth 1.5, the peak is 1.5 sprite
            // heights up.
            val q = 2 * t - 1
            // Slope term scaled by 1 / jumpWidth²; atan turns it into a tilt whose sign flips at
            // the peak.
            val q_ = 2 * a * q * this.animal.depth
            val position = (q * q - 1) * this.animal.sprite.getHeight() * this.animal.depth
            this.animal.sprite.setY(position)
            this.animal.sprite.setY(
                this.animal.sprite.getY() + this.animal.sprite.getHeight() * this.animal.info.yBias
            )
            // x grows linearly, reaching jumpWidth sprite widths at progress 1.
            this.animal.sprite.setX(
                this.animal.sprite.getWidth() * t * this.animal.info.jumpWidth
            )
            val angle = atan((q_ * this.animal.info.angularDamping)) + this.animal.speed
            this.animal.sprite.setRotation(angle)
            // Shifts the actor by the sprite's offset only to read its screen point for the
            // ripple, then restores worldX, so the actor itself never moves.
            val x: Float = this.actor.getWorldX()
            val dx = this.animal.sprite.getX() * this.actor.directionSign
            this.actor.setWorldX(x + dx)
            val screenPoint = Vec2(this.actor.getScreenX(), this.actor.getScreenY())
            // The ripple gets its position as a fraction of the view's width and height.
            screenPoint.data[0] = screenPoint.data[0] / landscape.landscapeView.getViewWidth()
            screenPoint.data[1] = screenPoint.data[1] / landscape.landscapeView.getViewHeight()
            this.landscapeModel.updateTouch(this.landscape, Vector2(screenPoint.data[0], screenPoint.data[1]), this.index)
            this.actor.setWorldX(x)
            // Once per jump, past 65% progress, and only on liquid water.
            if (!this.hasSplashed && t > 0.65f && this.landscape.waterKind === WaterLayer.WaterKind.LIQUID) {
                this.animal.splash1.start()
                this.hasSplashed = true
                // Volume falls with distance: at world Z 100, (1 - 0.2)² * 0.5 = 0.32, then × 0.7
                // for a big animal (0.224) or × 0.4 for a small one (0.128).
                var distRatio = 1 - this.animal.getWorldZ() / 500f
                distRatio *= distRatio
                val volume: Float = distRatio * 0.5f
                val soundPool: SoundPool2 =
                    checkNotNull(this.animal.getContext().getSoundHandle())
                val isBig = this.animal.info.length > 10
                val name = if (isBig) this.largeSplashSound else this.smallSplashSound
                val completeFactor = if (isBig) 0.7f else 0.4f
                soundPool.startSound(
                    name,
                    volume * completeFactor, this.actor.getScreenX() / this.animal.landscapeView.getViewWidth() * 2 - 1
                )
            }
            // Starts the landing splash past 95% progress if it isn't already running.
            if (!this.animal.splash2.isActive && t > 0.95f) {
                this.animal.splash2.start()
            }
            // Ticking goes on past landing until progress exceeds 2.5, which keeps the splashes
            // rendering; finish releases the ripple in doFinish before the actor exits.
            if (t > 2.5f) {
                this.finish()
                this.actor.exited()
            }
        }
    }

    companion object {
        /**
         * zRange places the animal in depth, length sets its scale and picks the large sound above
         * 10, jumpWidth sets the horizontal travel and the splash tilt, yBias shifts the sprite in
         * sprite heights, and splashDistance places the re-entry splashes.
         */
        data class AnimalInfo(
            val delay: Float, val zRange: DelayRange, val length: Int,
            val duration: Float, // in seconds
            val angularDamping: Float,
            val jumpWidth: Float, val jumpHeightRange: DelayRange, val yBias: Float, val splashDistance: Float
        ) {
            override fun toString(): String {
                return "AnimalInfo(delay=" + this.delay + ", zRange=" + this.zRange + ", length=" + this.length + ", duration=" + this.duration + ", angularDamping=" + this.angularDamping + ", jumpWidth=" + this.jumpWidth + ", jumpHeightRange=" + this.jumpHeightRange + ", yBias=" + this.yBias + ", splashDistance=" + this.splashDistance + ")"
            }
        }
    }
}
