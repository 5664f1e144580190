/*
 * Shows one plane in a landscape. On attach it builds the plane's sprite tree from the parent
 * planes part's atlas, wraps it in a PhysicsActor and registers a ticker listener; on detach it
 * removes the listener and disposes the script. Each renderer tick blinks the top light and then
 * ticks the actor and the current Script, which setScript() replaces and launches. refreshLights()
 * recolours the sprites and sets light visibility from the landscape's light state; it runs on
 * attach, on light updates and whenever the actor flips horizontally.
 */
package airplane

import runtime.Clock
import debug.DebugFlags
import color.ColorTransforms
import landscape4.UpdateDelta
import landscape2.LandscapePart
import app.time2.NameHashes.NameHasher
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureDisplayObject
import script.Script

class PlanePart(private val symbolId: String) : LandscapePart() {

    lateinit var actor: PhysicsActor
        private set
    private var script: Script? = null
    private lateinit var body: TextureDisplayObject
    private var top: DisplayObject? = null
    private var extra: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: TextureDisplayObject? = null
    private lateinit var closeWingLight: TextureDisplayObject

    override fun onDetach() {
        context2.renderer.ticker.onTick.remove(tickListener)
        script?.dispose()
        script = null
    }

    override fun removeFallbackDob() {
        // Throws IllegalStateException if there is no dob or if the dob has no parent.
        val dob = checkNotNull(dob)
        checkNotNull(dob.parent).removeChild(dob)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Only full or light updates can change the colours applied by refreshLights().
        if (delta.all || delta.light) {
            refreshLights()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        script?.setPlaying(value)
    }

    fun refreshLights() {
        // Before attachment, or when the symbol was missing, the actor and sprites are unset
        // lateinit fields, so any access would throw.
        if (!attached || !::actor.isInitialized) {
            return
        }
        val actor = actor
        val content = actor.content as DisplayObjectContainer
        val landscapeContext = context2
        val isLight = landscapeContext.light.isOn()
        // Body, top, extra and any skin child all get the same ground colour transform.
        applyGroundColor(body, 200f)
        top?.let { applyGroundColor(it, 200f) }
        extra?.let { applyGroundColor(it, 200f) }
        val skinKey = NameHasher.hash("skin")
        content.getChildren().firstOrNull { it.nameHash == skinKey }?.let {
            applyGroundColor(it, 200f)
        }
        // This single light transform serves the top light directly and is also multiplied into
        // the wing tint below.
        val lightColorTransform = RenderStage.getInstance().requestColorTransform()
        landscapeContext.updateColorTransform(lightColorTransform, 200f, "light")
        topLight?.let {
            it.setVisible(isLight)
            if (isLight) DisplayUtil.setColorTransformRecursive(it, lightColorTransform)
        }
        val tailSpot = tailSpot
        if (tailSpot != null) {
            tailSpot.setVisible(isLight)
            val tailSpotContainer = tailSpot as DisplayObjectContainer
            // Throws IllegalStateException if either child is missing; both children stay hidden
            // whatever the light state.
            val lightMc = checkNotNull(tailSpotContainer.getChildren().firstOrNull { it.nameHash == NameHasher.hash("light_mc") })
            val maskMc = checkNotNull(tailSpotContainer.getChildren().firstOrNull { it.nameHash == NameHasher.hash("mask_mc") })
            lightMc.setVisible(false)
            maskMc.setVisible(false)
        }
        val cabinLight = cabinLight
        if (cabinLight != null) {
            cabinLight.setVisible(isLight)
            if (isLight) {
                applyColorTransform3(cabinLight, 200f, "light")
            }
        }
        closeWingLight.setVisible(isLight)
        // green when not flipped, red when flipped
        val color = if (!actor.isFlipX) 65280 else 16711680
        val wingTransform = RenderStage.getInstance().requestColorTransform()
        ColorTransforms.tint(wingTransform, color)
        // Tint first, then multiply by the light transform, so the wing colour follows both facing
        // and lighting.
        ColorTransforms.multiply(wingTransform, lightColorTransform)
        DisplayUtil.setColorTransformRecursive(closeWingLight, wingTransform)
    }

    override fun onAttachShallow() {
        context2.renderer.ticker.onTick.add(tickListener)
    }

    override fun doAttachDob() {
        // The plane sits two levels below its PlanesPart, which is the same chain the planesPart
        // getter follows.
        val planesPart = checkNotNull(parent).parent as PlanesPart
        val shop = planesPart.atlas ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = shop.createWithData(symbolId)
        // Returning here leaves actor and the sprite fields uninitialised; refreshLights() and the
        // tick listener both check for that.
        if (dob == null) {
            severe("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
            return
        }
        val actor = PhysicsActor(dob)
        actor.data = this
        this.actor = actor
        val dobContainer = dob as DisplayObjectContainer
        this.dob = dob
        // body and closeWingLight must exist and be TextureDisplayObjects, or the cast throws; the
        // other parts may be null.
        body = shop.addChildByKey(dobContainer, "body_mc") as TextureDisplayObject
        top = shop.addChildByKey(dobContainer, "top")
        topLight = shop.addChildByKey(dobContainer, "topLight_mc")
        tailSpot = shop.addChildByKey(dobContainer, "tailSpot_mc")
        cabinLight = shop.addChildByKey(dobContainer, "cabinLight_mc") as TextureDisplayObject?
        closeWingLight = shop.addChildByKey(dobContainer, "closeWingLight_mc") as TextureDisplayObject
        val topLightMovie = checkNotNull(topLight)
        topLightMovie.setVisible(!topLightMovie.isVisible())
        actor.setWidth(body.getWidth())
        planesPart.container.addChild(actor)
        closeWingLight.setVisible(false)
        cabinLight?.setVisible(false)
        actor.onFlipX.addListener(flipListener)
        // Applies the current light state at once, including the top light's visibility.
        refreshLights()
    }

    val planesPart: PlanesPart
        get() = requireParent().parent as PlanesPart

    val isBoing1: Boolean
        get() = symbolId == "Boing1"

    fun setScript(script: Script) {
        // The previous script is disposed before it is replaced, and the new one starts in the
        // landscape's playing state.
        this.script?.dispose()
        this.script = script
        script.setPlaying(isLandscapePlaying())
        script.launch()
    }

    private val flipListener: () -> Unit = { refreshLights() }

    fun setExtra(extra: DisplayObject?) {
        this.extra = extra
    }

    fun applySkin() {
        val actor = actor
        val content = actor.content as DisplayObjectContainer
        val skinHash = NameHasher.hash("skin")
        val skinChild = content.getChildren().firstOrNull { it.nameHash == skinHash }
        val dobContainer = if (skinChild is DisplayObjectContainer) skinChild else null

        if (dobContainer != null) {
            flipLabels(dobContainer)
        }
    }

    private fun flipLabels(dobContainer: DisplayObjectContainer) {
        for (dob in dobContainer.getChildren()) {
            if (dob.getName() == "label") {
                // Scale is 1 while the actor is flipped and -1 otherwise.
                dob.setScaleX(if (actor.isFlipX) 1f else -1f)
            }
            if (dob.getName() == "tailLabel") {
                var label = dob
                // tailLabel must be a container; its inner label child is used when present,
                // otherwise tailLabel itself. The recursion below then visits that child again and
                // sets the same scale.
                var container = dob as DisplayObjectContainer
                label = container.getChildren()
                    .firstOrNull { it.nameHash == NameHasher.hash("label") }
                    ?: label
                label.setScaleX(if (actor.isFlipX) 1f else -1f)
            }
            if (dob is DisplayObjectContainer) {
                flipLabels(dob)
            }
        }
    }

    private val tickListener = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onTick((e as Number).toLong())
        }
        private fun onTick(time: Long) {
            if (!this@PlanePart::actor.isInitialized) {
                return
            }
            // Shadows the onTick parameter, so the time passed to the actor and script is the
            // ticker's own time.
            val time = context2.renderer.ticker.time
            if (!DebugFlags.isTest) {
                // blink the top light
                val content = actor.content as DisplayObjectContainer
                val topKey = NameHasher.hash("topLight_mc")
                val topLightMovie = checkNotNull(content.getChildren()
                    .firstOrNull { it.nameHash == topKey })
                // Visible for the first 50 ms of each 1000 ms of scaled clock time: at 12030 ms
                // with timeScale 1, the remainder is 30, so the light shows.
                val show = Clock.now()
                    .toDouble() / DebugFlags.timeScale % 1000 < 50.0
                topLightMovie.setVisible(show)
            }
            // The actor ticks before the script, so behaviours read its state after the actor's
            // tick.
            actor.tick(time)
            script?.tick(time)
        }
    }
}
