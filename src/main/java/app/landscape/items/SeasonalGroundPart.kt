/*
 * Draws a ground layer of the landscape whose tint follows the season and the light, and can react
 * to taps. On attach it sets up input on the display object and paints once. After that, onUpdate
 * repaints whenever the update delta reports a full or light change. updateVisuals either tints
 * separate snow and body children, when the display object has a snow child, or tints the whole
 * object with one color name. Taps are forwarded to listeners on the signal returned by
 * getChangeEvent.
 */
package app.landscape.items

import landscape4.UpdateDelta
import app.track.TapListener
import app.time2.NameHashes
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import landscape2.LandscapePart

open class SeasonalGroundPart(name: String, pseudoZ: Float) : LandscapePart(name) {
    private var colorName = "ground"
    private var snowVisible = false
    /**
     * NaN means no override. Any other value is applied as alpha, but only on the whole-object
     * tint path of updateVisuals.
     */
    private var alphaOverride = Float.NaN
    private var hitRect: Rect2? = null
    private val changeEvent = FunctionSignal()
    private val interactionHandler = TapListener()

    @JvmField
    var interactive: Boolean = false

    @JvmField
    var winterOnly: Boolean = false

    init {
        super.setPseudoZ(pseudoZ)
    }

    fun setColorName(colorName2: String) {
        this.colorName = colorName2
    }

    fun setSnowVisible(value: Boolean) {
        this.snowVisible = value
    }

    override fun onAttach() {
        val displayObject = dob ?: return
        if (displayObject is DisplayObjectContainer) {
            displayObject.setInteractive(this.interactive)
            if (this.interactive) {
                // The hit rect is read only here, so it must be set before attach to take effect.
                this.hitRect?.let { rect ->
                    displayObject.setHitRect(rect)
                }
                this.interactionHandler.attach(displayObject, this.interactionListener)
            }
        }
        updateVisuals()
    }

    /**
     * Fires the shared change signal with the raw input event, so listeners receive the tap
     * itself.
     */
    private val interactionListener = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            getChangeEvent().dispatch(e)
        }
    }

    override fun onDispose() {
        // Mirrors onAttach, where the tap handler was attached only when interactive was true.
        if (this.interactive) {
            this.interactionHandler.detach()
        }
    }

    override fun onUpdate(d: UpdateDelta) {
        if (d.all || d.light) {
            updateVisuals()
        }
    }

    protected open fun updateVisuals() {
        val skyObject = dob ?: return
        val colorNameUsed = this.colorName
        // Snow replaces the configured color when snowVisible is set, or in winter for a
        // winterOnly part. For example, winterOnly in season "winter" tints as "snow", while in
        // "summer" it keeps colorName. This value is used only on the whole-object path at the
        // end.
        val effectiveColorName = if (this.snowVisible || (this.winterOnly && context.season.getSeasonId() == "winter")) "snow" else colorNameUsed
        // Requires the display object to be a container. The lookups below prefer the "_mc" child
        // names and fall back to the plain ones.
        val body = (skyObject as DisplayObjectContainer).children
        val snowMcHash = NameHashes.hash("snow_mc")
        var snowChild: DisplayObject? = null
        val snowChildrenIterator = body.iterator()
        while (snowChildrenIterator.hasNext()) {
            val displayObject = snowChildrenIterator.next()
            if (displayObject.nameHash == snowMcHash) {
                snowChild = displayObject
                break
            }
        }
        if (snowChild == null) {
            val snowHash = NameHashes.hash("snow")
            val snowChildrenIterator2 = body.iterator()
            while (snowChildrenIterator2.hasNext()) {
                val displayObject = snowChildrenIterator2.next()
                if (displayObject.nameHash == snowHash) {
                    snowChild = displayObject
                    break
                }
            }
        }
        if (snowChild != null) {
            var groundChild: DisplayObject? = null
            val bodyMcHash = NameHashes.hash("body_mc")
            val groundChildrenIterator = body.iterator()
            while (groundChildrenIterator.hasNext()) {
                val displayObject = groundChildrenIterator.next()
                if (displayObject.nameHash == bodyMcHash) {
                    groundChild = displayObject
                    break
                }
            }
            if (groundChild == null) {
                val bodyHash = NameHashes.hash("body")
                val groundChildrenIterator2 = body.iterator()
                while (groundChildrenIterator2.hasNext()) {
                    val displayObject = groundChildrenIterator2.next()
                    if (displayObject.nameHash == bodyHash) {
                        groundChild = displayObject
                        break
                    }
                }
            }
            // Once a snow child exists, a body child is required too; the cast fails without one.
            val groundChild2 = groundChild as DisplayObject
            val seasonWinter = context.season.getSeasonId() == "winter"
            // In this branch snow shows for any snowVisible part or in winter, whatever winterOnly
            // says, and the body keeps its own color under the snow. The alpha override is not
            // applied here.
            snowChild.isVisible = (this.snowVisible || seasonWinter)
            if (!this.snowVisible && !seasonWinter) {
                applyColorTransform3(groundChild2, pseudoZ, colorNameUsed)
                return
            }
            applyColorTransform3(snowChild, pseudoZ, "snow")
            applyColorTransform3(groundChild2, pseudoZ, colorNameUsed)
            return
        }
        if (!this.alphaOverride.isNaN()) {
            skyObject.setAlpha(this.alphaOverride)
        }
        val transform = skyObject.requestColorTransform()
        context.updateColorTransform(transform, pseudoZ, effectiveColorName)
        skyObject.applyColorTransform()
    }

    fun setAlphaOverride(value: Float) {
        this.alphaOverride = value
    }

    fun setHitRect(rect: Rect2?) {
        this.hitRect = rect
    }

    fun getChangeEvent(): FunctionSignal = this.changeEvent
}
