/*
 * Drives the colors, lights and tap behaviour of a decorated tree sprite in the landscape. The
 * constructor finds named children of the container, tints each ball with a random palette color
 * and builds a LampController for the garland. updateColors repaints every part from the context's
 * "light" and "ground" transforms. It runs when the container is added to the stage and on context
 * deltas that mark a full update or a light change. At night the tree takes taps, and each tap
 * plays a switch sound and toggles the night star. dispose removes the listeners and the garland.
 */
package app.landscape.newyear

import app.track.TapListener
import color.ColorTransforms
import graphics.math.Vec2
import app.time2.NameHashes
import landscape2.LandscapeView
import landscape4.UpdateDelta
import lighting.LampController
import random.RandomSource
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent

class NewyearTree(private val landscapeView: LandscapeView, private val container: DisplayObjectContainer) {
    /**
     * Last night-time state seen by updateColors, so the tap handler is attached or detached only
     * when that state flips.
     */
    private var isLit = false
    private val background: DisplayObject
    private val branches: DisplayObject
    private val dayStar: DisplayObject
    private val nightStar: DisplayObject
    private val frontBalls: DisplayObjectContainer
    private val backBalls: DisplayObjectContainer
    private val garland: LampController

    /**
     * Transforms rewritten in place on each updateColors call; dimTransform holds the darkened
     * light transform used for branches and balls at night.
     */
    private val groundTransform = ColorTransforms.create()
    private val dimTransform = ColorTransforms.create()
    private val lightTransform = ColorTransforms.create()

    /**
     * Flipped by each tap at night; the night star shows only while this and night time are both
     * true.
     */
    private var starsEnabled = true

    /**
     * Amount passed to computeTransform for both transforms; NaN until the owner sets it, and
     * NewyearTreePart sets its pseudo-Z.
     */
    var colorAmount: Float = Float.NaN

    private val ticker = TapListener()

    private val onAddedListener: () -> Unit = { updateColors() }
    private val onRemovedListener: () -> Unit = { }
    /**
     * Repaints only for deltas that mark a full update or a light change, and ignores all other
     * deltas.
     */
    private val contextDeltaListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            val delta = (event as DeltaEvent).delta as UpdateDelta
            if (delta.all || delta.light) {
                this@NewyearTree.updateColors()
            }
        }
    }

    private lateinit var lightSwitchListener: TapListener.TapHandler

    init {
        container.name = "newyearTree"
        background = container.getChildByName("background")
        branches = container.getChildByName("branches")
        dayStar = container.getChildByName("starDay")
        nightStar = container.getChildByName("starNight")
        frontBalls = container.getChildByName("ballsFront") as DisplayObjectContainer
        backBalls = container.getChildByName("ballsBack") as DisplayObjectContainer
        randomizeBallColors(frontBalls)
        randomizeBallColors(backBalls)

        val garlandContainer = container.getChildByName("garland") as DisplayObjectContainer
        val view = landscapeView
        // The garland animates on the landscape timeline's ticker and reads its state from the
        // winter decorations model.
        garland = LampController(garlandContainer, view.context2.timeline.ticker)
        garland.setModel(view.context2.winterDecorations)
        garland.minAlpha = 0.9f
        garland.baseSpeed = 15000.0f
        garland.setStyle(4)

        val context = landscapeView.context2
        context.deltaSignal.addListenerNow(contextDeltaListener)
        container.onAddedToStage.add(onAddedListener)
        container.onRemovedFromStage.add(onRemovedListener)

        // Taps reach the tree only through the handler that updateColors attaches while it is
        // night.
        container.interactive = false
        lightSwitchListener = object : TapListener.TapHandler() {
            override fun onTap(e: InputEvent) {
                playLightSwitch()
                starsEnabled = !starsEnabled
                this@NewyearTree.updateColors()
            }
        }
    }

    private fun playLightSwitch() {
        // Plays nothing when the context has no sound handle.
        val soundPool = landscapeView.context2.soundHandle ?: return
        val globalMouse = container.localToGlobal(Vec2(0.0f, 0.0f))
        // checkNotNull throws IllegalStateException if the landscape has no display object.
        val localMouse = checkNotNull(landscapeView.dob).globalToLocal(globalMouse)
        // Maps the tree's horizontal position to a stereo pan in [-1, 1]
        val pan = (localMouse.values[0] / landscapeView.viewWidth * 2 - 1)

        val sound = "light_switch_1"
        // Plays at volume 0.1 with the computed pan; for example, a tree origin at x 300 in a
        // 1200-wide view gives 300 / 1200 * 2 - 1 = -0.5, left of centre.
        soundPool.startSound("core/$sound", 0.1f, pan, 0)
    }

    private fun updateColors() {
        val context = landscapeView.context2
        val lit = context.lighting.isNightTime()

        // Attaches or detaches the tap handler only on a change, so repeated calls at night never
        // attach it twice.
        if (isLit != lit) {
            isLit = lit
            if (lit) {
                ticker.attach(container, lightSwitchListener)
            } else {
                ticker.detach()
            }
        }

        // Both transforms are recomputed on every call, even when the night state has not changed.
        context.computeTransform(lightTransform, colorAmount, "light")
        context.computeTransform(groundTransform, colorAmount, "ground")

        // By day, branches and balls share the ground transform. At night they use dimTransform
        // instead, which is rebuilt from a 0x707070 tint multiplied with the light transform.
        var getBranchTransform: FloatArray = groundTransform
        if (lit) {
            ColorTransforms.tint(dimTransform, 0x707070)
            ColorTransforms.multiply(dimTransform, lightTransform, dimTransform)
            getBranchTransform = dimTransform
        }

        background.colorTransform = groundTransform
        branches.colorTransform = getBranchTransform
        dayStar.colorTransform = groundTransform

        val starsVisible = lit && starsEnabled
        nightStar.visible = starsVisible
        // While hidden, the night star keeps whatever transform it was last given.
        if (starsVisible) {
            nightStar.colorTransform = lightTransform
        }

        frontBalls.colorTransform = getBranchTransform
        backBalls.colorTransform = getBranchTransform

        garland.setColorTransform(lightTransform, lit)
    }

    fun dispose() {
        // Detaches only if updateColors attached the handler, which keeps that bookkeeping
        // consistent.
        if (isLit) {
            ticker.detach()
            isLit = false
        }
        garland.dispose()
        val context = landscapeView.context2
        context.deltaSignal.unsubscribe(contextDeltaListener)
        container.onAddedToStage.remove(onAddedListener)
        container.onRemovedFromStage.remove(onRemovedListener)
    }

    fun setGarlandEnabled(enabled: Boolean) {
        garland.setActive(enabled)
    }

    /**
     * Tints the first child named "color" in each ball; a ball without such a child stays as
     * drawn. Every direct child of tree is cast to a container, so any other child type throws.
     */
    private fun randomizeBallColors(tree: DisplayObjectContainer) {
        val count = tree.children.size
        val hash = NameHashes.NameHasher.hash("color")

        for (index in 0 until count) {
            val ball = tree.getChildAt(index) as DisplayObjectContainer

            var colorDo: DisplayObject? = null
            for (child in ball.children) {
                if (child.nameHash == hash) {
                    colorDo = child
                    break
                }
            }

            if (colorDo != null) {
                val transform = colorDo.requestColorTransform()
                // Scales a random float by the palette size and truncates it; a value of 0.5 picks
                // index 4 of the nine colors.
                val colorIndex = (ballColors.size * RandomSource.shared.nextFloat()).toInt()
                ColorTransforms.tint(transform, ballColors[colorIndex])
                colorDo.applyColorTransform()
            }
        }
    }

    companion object {
        /**
         * Nine ball colors; randomizeBallColors picks each ball's entry at random.
         */
        private val ballColors = intArrayOf(
            0xd62c2c,
            0x952bc2,
            0xd91c73,
            0xe59902,
            0xffe034,
            0x67a461,
            0x2f45d8,
            0x2987c9,
            0xffffff
        )
    }
}
