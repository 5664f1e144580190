/*
 * A tappable pumpkin in the landscape made of a day sprite and a night container whose glow
 * flickers. updateLight colors both parts by distance and shows the night part only when the
 * ambient light is dark and the lightOn toggle is set. It runs when the actor is added to the
 * stage and on context changes that affect light. A tap in the dark toggles the light with a
 * switch sound; otherwise it plays a random sound from the list. tick animates the glow alphas
 * while the night part is visible, and doDispose removes the context listener and detaches the tap
 * handler.
 */
package app.landscape.actors

import color.ColorTransforms
import landscape4.UpdateDelta
import device.DeviceInfo
import graphics.math.Vec2
import app.track.TapListener
import app.time2.NameHashes
import landscape.YoStage
import app.analytics.Logger
import debug.DebugFlags
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureDisplayObject
import app.layers.RandomUtils
import landscape2.LandscapeView
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

class PumpkinActor2(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayObjectContainer()) {
    private val soundNames = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")

    private val daySprite: DisplayObject
    private val nightContainer: DisplayObjectContainer
    private val bodySprite: DisplayObject
    private val innerGlowSprite: DisplayObject

    /**
     * Flicker state: the timer grows by step times l each tick. With the initial step of 0.001 and
     * period of 1, the first cycle ends after l adds up to 1000.
     */
    private var flickerTimer = 0f
    private var lightOn = true
    private var flickerPeriod = 1f
    private var flickerStep = 0.001f;
    private val bodyColor = ColorTransforms.create()
    private val lightColor = ColorTransforms.create()

    private val eventHandler = TapListener()

    private val toggleListener = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            toggleLight()
        }
    }

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // Events that arrive after disposal are ignored.
            if (this@PumpkinActor2.isDisposed) return
            val delta = value.delta as UpdateDelta
            if (delta.allChanged || delta.lightChanged) {
                updateLight()
            }
        }
    }

    init {
        setName("pumpkin")
        setInteractive(true)
        // Throws when the shared texture task has no sprite tree yet.
        val rsb = checkNotNull(YoStage.getInstance().textureRepo.landscapeShareTask.spriteTree)
        daySprite = rsb.createDisplayObject("PumpkinDay") as TextureDisplayObject
        daySprite.name = "day"
        container.addChild(daySprite)
        nightContainer = rsb.createDisplayObject("PumpkinNight") as DisplayObjectContainer
        nightContainer.name = "night"
        container.addChild(nightContainer)
        val extent = Vec2()
        DisplayUtil.computeExtent(container, extent)
        // The actor size is the real drawn extent, taken before the hit area is enlarged.
        width = extent.values[0];
        height = extent.values[1]
        // The hit area is never smaller than 30 density units per side
        extent.values[0] = extent.values[0].coerceAtLeast(30 * DeviceInfo.getDensity())
        extent.values[1] = extent.values[1].coerceAtLeast(30 * DeviceInfo.getDensity())
        // The hit rect is centred on the actor's origin.
        setHitRect(Rect2(-extent.values[0] / 2, -extent.values[1] / 2, extent.values[0], extent.values[1]))
        val bodySpriteHash = NameHashes.hash("body")
        // The night asset must contain children named body and innerGlow; if either is absent the
        // cast of null fails and construction throws.
        bodySprite =
            nightContainer.children.firstOrNull { it.nameHash == bodySpriteHash } as DisplayObject
        val innerGlowSpriteHash = NameHashes.hash("innerGlow")
        innerGlowSprite =
            nightContainer.children.firstOrNull { it.nameHash == innerGlowSpriteHash } as DisplayObject

        eventHandler.attach(this, toggleListener)
        landscapeView.landscapeContext.changeEvents.add(contextListener)
    }

    private fun toggleLight() {
        val context = landscapeView.landscapeContext
        // In the dark a tap switches the light, otherwise a random sound plays
        if (context.ambientLight.isDark()) {
            lightOn = !lightOn
            updateLight()
            playSound("light_switch_1")
        } else {
            val s = checkNotNull(RandomUtils.randomElement(soundNames))
            playSound(s)
        }
    }

    private fun playSound(s: String) {
        val sound = landscapeView.landscapeContext.getSoundHandle() ?: return
        val point = localToGlobal(Vec2(0f, 0f))
        // The x position across the view is mapped to a pan of -1 to 1: the left edge gives -1,
        // the middle 0 and the right edge 1.
        val pan = landscapeView.container.globalToLocal(point).values[0] / landscapeView.getViewWidth() * 2 - 1
        sound.startSound("core/$s", 0.1f, pan)
    }

    private fun updateLight() {
        // On a disposed view debug builds throw, and other builds return without recoloring.
        if (landscapeView.isDisposed) {
            if (DebugFlags.debug) {
                throw RuntimeException("Landscape is already disposed, landscape=${landscapeView.landscape}")
            }
            return
        }
        val context = landscapeView.landscapeContext
        val isLit = context.ambientLight.isDark() && lightOn
        // A NaN distance first falls back to worldZ divided by the projector's scale factor. If
        // that is still NaN, it is logged and 1000 is used.
        var distanceMeters = distanceMeters
        if (distanceMeters.isNaN()) {
            if (landscapeView.hasProjector()) {
                val projector = landscapeView.getProjector()
                distanceMeters = worldZ / projector.scaleFactor
            }
            if (distanceMeters.isNaN()) {
                Logger.recordException(IllegalStateException("distance is NaN"))
                distanceMeters = 1000f
            }
        }
        // The body transform is applied to the day sprite in every case, but the light transform
        // only while the pumpkin is lit.
        context.fillColorTransform(bodyColor, distanceMeters)
        context.fillColorTransform(lightColor, distanceMeters, "light")
        daySprite.colorTransform = bodyColor
        nightContainer.isVisible = isLit
        if (isLit) {
            nightContainer.colorTransform = lightColor
        }
    }

    override fun doDispose() {
        landscapeView.landscapeContext.changeEvents.remove(contextListener)
        eventHandler.detach()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Colors and visibility are set as soon as the actor is on stage, without waiting for a
        // context change.
        updateLight()
    }

    override fun tick(l: Long) {
        super.tick(l)
        if (nightContainer.isVisible) {
            // Random flicker of the glow inside the pumpkin
            flickerTimer += flickerStep * l
            if (flickerTimer > flickerPeriod) {
                flickerTimer = 0f
                // The new period is 0.7 to 1.5 capped at 1, so 0.7 to 1.0. The new step is 0.05 to
                // 0.45, divided by 1000.
                flickerPeriod = min(1.0, 0.7 + Random.nextFloat() * 0.8).toFloat()
                flickerStep = 0.05f + Random.nextFloat() * 0.4f
                flickerStep /= 1000f
            }
            // A triangle wave that is 0 at both ends of the period and peaks at the period length
            // in the middle. With period 1, a timer of 0.5 gives 1, so the body alpha is 0.4 and
            // the glow alpha 1. A timer of 0.25 gives body 0.3 and glow 0.9.
            var alpha = (flickerPeriod - 2 * abs(flickerTimer - flickerPeriod / 2)).toDouble()
            val bodyAlpha = min(1.0, 0.2 + alpha * 0.2).toFloat()
            bodySprite.alpha = bodyAlpha
            val innerGlowAlpha = min(1.0, 0.0 + alpha * 1.8).toFloat()
            innerGlowSprite.alpha = innerGlowAlpha
        }
    }
}
