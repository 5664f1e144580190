/*
 * Manages a part at pseudo depth 270 that holds a "sweeper" sprite and a "base" ground sprite.
 * updateState hides the whole sprite while special mode is active, and adds or disposes a child
 * AngelLayer when the weather has flag 2. It shows the sweeper only when neither case applies,
 * then retints the ground. Light-only updates skip the state pass and just retint. The
 * special-mode listener is held from attach until detach.
 */
package app.scenery2

import landscape2.LandscapePart
import app.time2.NameHashes
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import landscape4.UpdateDelta

class SweeperLayer(path: String) : LandscapePart(path) {
    private var sweeper: DisplayObject? = null
    private var angelLayer: LandscapePart? = null
    override fun onInit() {
        setPseudoZ(270f)
    }

    /**
     * Last weather key seen; an AngelLayer is built or disposed only when this changes, so
     * repeated updates under the same weather keep the same child.
     */
    private var weatherKey: String? = null
    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.weather) {
            updateState()
        } else if (delta.light) {
            updateSweeper()
        }
    }

    override fun onAttachShallow() {
        updateState()
        context2.specialMode.onChange.addEventListener(eventListener)
    }

    override fun onDetach() {
        context2.specialMode.onChange.removeEventListener(eventListener)
    }

    private val eventListener = ObjectEventListener<Any?> { onStateEvent() }

    private fun onStateEvent() {
        updateState()
    }

    private fun updateState() {
        val dob = checkNotNull(dob)
        val isEgg = context2.specialMode.isActive()
        dob.setVisible(!isEgg)

        val isAngel = context2.getWeather().hasFlag(2)
        val newWeatherKey: String? = if (isAngel) "angel" else null
        if (weatherKey != newWeatherKey) {
            weatherKey = newWeatherKey
            val angelLayer = if (newWeatherKey == "angel") AngelLayer("angel") else null
            // On a key change this test always passes, since a fresh layer or null differs from
            // the held one; the old layer is disposed before the new one is added.
            if (this.angelLayer !== angelLayer) {
                this.angelLayer?.dispose2()
                this.angelLayer = angelLayer
                if (angelLayer != null) {
                    addChild(angelLayer)
                }
            }
        }

        val sweeper = container.getChildByName("sweeper")
        val visible = !(context2.specialMode.isActive() || this.angelLayer != null)
        sweeper.setVisible(visible)
        this.sweeper = sweeper
        updateSweeper()
    }

    private fun updateSweeper() {
        // Requires updateState to have run first, because sweeper is assigned only there.
        if (sweeper!!.isVisible()) {
            tintGround(sweeper)
        }

        val base = container.getChildren().firstOrNull { it.nameHash == NameHashes.hash("base") }
        tintGround(base)
    }

    /**
     * Tints the snow child at the snow channel and the ground at the ground channel, both at depth
     * 225 rather than this part's 270.
     */
    private fun tintGround(dob: DisplayObject?) {
        var target: DisplayObject? = dob
        if (target is DisplayObjectContainer) {
            val snow = target.getChildren().firstOrNull { it.nameHash == NameHashes.hash("snow") }
            if (snow != null) {
                val tr = snow.requestColorTransform()
                context2.updateColorTransform(tr, 225f, "snow")
                snow.applyColorTransform()

                // With a snow layer present, the ground tint goes to the "body" child
                target = target.getChildren().firstOrNull { it.nameHash == NameHashes.hash("body") }
            }
        }

        val ground = target!!
        val tr = ground.requestColorTransform()
        context2.updateColorTransform(tr, 225f, "ground")
        ground.applyColorTransform()
    }

    companion object {

    }
}
