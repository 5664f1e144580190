/*
 * Shows a tree in the landscape, hides its body and adds a SnowEffect in its place when the pot is
 * enabled and present, the season passes isValidFor(1), the day is a weekend and the season is not
 * "winter". It also tints the body, pot and snow child for the current light. onAttachShallow
 * finds those children and applies both states. onUpdate repeats the snow check on day changes and
 * the tint on light changes, and onDetach removes any effect. snowActive keeps showSnow and
 * hideSnow paired, so each effect is added once and disposed once.
 */
package app.scenery2

import app.landscape.actors.SnowEffect
import color.ColorTransforms
import app.time2.NameHashes
import landscape2.LandscapePart
import landscape4.UpdateDelta
import landscape4.LandscapeContext
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.PI
import kotlin.random.Random

/**
 * Tree landscape part that can swap its body for a snow effect.
 */
class SeasonalTree(name: String) : LandscapePart(name) {
    private var snowNode: DisplayObject? = null

    private lateinit var body: DisplayObject

    private var potNode: DisplayObject? = null

    private var potEnabled = false

    private var snowActive = false

    private var snowEffect: SnowEffect? = null

    private val colorTransform = ColorTransforms.create()

    private fun showSnow() {
        val scale = viewScale
        val tmp = SnowEffect(view)
        val random = Random
        // The jitter lies in [-0.05, 0.05). Doubling it gives a scale from 0.675 to 0.825, so 0.05
        // yields 1.1 × 0.75 = 0.825. The rotation jitter becomes ±0.5 × 20 degrees, which is ±10
        // degrees converted to radians.
        val pointDensityRandom = (random.nextDouble() - 0.5) * 0.1
        val pointDensity = 2.0
        tmp.scale = ((1 + pointDensityRandom * pointDensity) * 0.75).toFloat()
        tmp.worldX = 0f
        tmp.worldY = -18 * scale
        tmp.rotation = ((random.nextDouble() - 0.5) * 10 * pointDensity * PI / 180).toFloat()
        tmp.distanceMeters = 225f
        val snow = tmp
        container.addChild(snow)
        snowEffect = snow
        body.isVisible = false
    }

    private fun hideSnow() {
        // checkNotNull throws if no effect exists, which updateSnow's unchanged-state guard
        // prevents.
        val snow = checkNotNull(snowEffect)
        container.removeChild(snow)
        snow.dispose()
        snowEffect = null
        body.isVisible = true
    }

    private fun applyColorTransform() {
        // The tint is computed for a distance of 225, the same distance the snow effect uses.
        context2.updateColorTransform(colorTransform, 225f)
        body.colorTransform = colorTransform
        potNode?.colorTransform = colorTransform
        val snow = snowNode
        if (snow != null) {
            applyColorTransform3(snow, 225f, "snow")
        }
    }

    private fun updateSnow() {
        val context = context2
        val seasonId = context.season.seasonId
        val snowActive = potEnabled && potNode != null && context.season.isValidFor(1) && context.isWeekend && seasonId != "winter"
        // Returning when the state is unchanged stops a second effect from being added or a
        // missing one from being removed.
        if (this.snowActive == snowActive) return
        this.snowActive = snowActive
        if (snowActive) {
            showSnow()
        } else {
            hideSnow()
        }
    }

    override fun onDetach() {
        if (snowActive) {
            hideSnow()
        }
        // Resetting the flag makes the next attach start with no effect.
        snowActive = false
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.dayChanged)  updateSnow()
        if (delta.all || delta.light) applyColorTransform()
    }

    fun setPotEnabled(b: Boolean) {
        potEnabled = b
    }

    override fun onAttachShallow() {
        // The whole display object is the body unless named children are found below.
        body = dob as DisplayObject

        if (body is DisplayObjectContainer) {
            val snowHash = NameHashes.hasher.hash("snow")
            // Children are matched by name hash, so a missing "snow" or "pot" child leaves the
            // field null.
            var child = container.children.firstOrNull { it.nameHash == snowHash }
            snowNode = child
            if (snowNode != null) {
                body = container.getChildByName("body")
            }

            if (container.children.isNotEmpty()) {
                body = container.getChildByName("body")
                val potHash = NameHashes.hasher.hash("pot")
                child = container.children.firstOrNull { it.nameHash == potHash }
                potNode = child
            }
        }

        updateSnow()
        applyColorTransform()
    }
}

/** Weekends by the landscape's own date. */
private val LandscapeContext.isWeekend: Boolean
    get() = season.isWeekend()
