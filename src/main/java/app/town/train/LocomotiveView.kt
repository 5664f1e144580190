/*
 * Shows the diesel locomotive and hands horn and engine sound names and volumes to TrainSoundView,
 * which plays them. Construction sets its length, tints named body parts, seats the engineer at
 * index 0 so the rest draws over him, and adds the headlight on top. applyColorTransform2 re-tints
 * body and glass for depth and darkness and shows the headlight only in the dark.
 */
package app.town.train

import landscape2.LandscapeView
import app.creature.Man
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import color.ColorTransforms
import app.time2.NameHashes
class LocomotiveView(
    train: Train, landscapeView: LandscapeView,
    locoContainer: DisplayObjectContainer,
    engineer: Man,
    headlight: DisplayObject,
) :
    TrainSoundView(train, landscapeView, locoContainer) {
    private val locoContainer: DisplayObjectContainer = locoContainer
    private val headlight: DisplayObject = headlight
    override val hornSoundName = "train/diesel_horn"
    override val hornVolume = 2f
    override val engineSoundName: String = "train/diesel_engine_loop.ogg"
    override val engineVolume = 0.2f
    /**
     * Parts are found by name hash and must exist, since a missing one makes the cast throw.
     */
    private val body: DisplayObjectContainer = locoContainer.children.firstOrNull { it.nameHash == NameHashes.of("body") } as DisplayObjectContainer
    private val glass: DisplayObjectContainer = this.locoContainer.children.firstOrNull { it.nameHash == NameHashes.of("glass") } as DisplayObjectContainer
    private val color1: DisplayObjectContainer = body.children.firstOrNull { it.nameHash == NameHashes.of("color1") } as DisplayObjectContainer
    private val color2: DisplayObjectContainer = body.children.firstOrNull { it.nameHash == NameHashes.of("color2") } as DisplayObjectContainer
    private val top: DisplayObjectContainer = body.children.firstOrNull { it.nameHash == NameHashes.of("top") } as DisplayObjectContainer
    private val bodyColorTransform = ColorTransforms.create()
    private val lightColorTransform = ColorTransforms.create()
    private val glassColorTransform = ColorTransforms.create()


    init {
        val sc = landscapeView.getScale()
        setCarLength(456.7f * sc)
        top.colorLight = 8947848
        color1.colorLight = 9779500
        color2.alpha = 0.5f

        engineer.autodispose = true
        locoContainer.addChildAt(engineer, 0)
        // At scale 1 the engineer sits at (45, -64) and the headlight at (17, -47) in the
        // container.
        engineer.x = 45f * sc
        engineer.y = -64f * sc

        this.headlight.x = 17f * sc
        this.headlight.y = -47f * sc
        this.headlight.name = "head_light"
        this.headlight.hitRect = Rect2(0f, 0f, 0f, 0f)
        locoContainer.addChild(this.headlight)
    }

    override fun applyColorTransform2() {
        // Nothing is tinted while the view is off stage.
        if (this.stage == null) {
            return
        }
        val z = this.worldZ / this.landscapeView.projector.focal
        this.getContext().updateColorTransform(this.bodyColorTransform, z)
        this.body.colorTransform = this.bodyColorTransform
        this.getContext().updateColorTransform(this.lightColorTransform, z, "light")
        val glassColorTransformResult = this.glass.requestColorTransform()
        // The glass gets added color at 0.5 in the dark and is mixed at 0.8 in daylight, more than
        // the carriage's 0.1 and 0.3. The result is then combined with the light transform into
        // the glass's own transform.
        if (this.getContext().light.isDark()) {
            ColorTransforms.addColor(this.glassColorTransform, 9207617, 0.5f)
            ColorTransforms.concat(this.glassColorTransform, this.lightColorTransform, glassColorTransformResult)
        } else {
            ColorTransforms.mix(this.glassColorTransform, 7571852, 0.8f)
            ColorTransforms.concat(this.glassColorTransform, this.lightColorTransform, glassColorTransformResult)
        }
        this.glass.applyColorTransform()
        // Headlight visibility follows darkness on each call, and when shown it takes the light
        // transform for the same depth.
        this.headlight.isVisible = this.getContext().light.isDark()
        if (this.headlight.isVisible) {
            val headColorTransform = this.headlight.requestColorTransform()
            this.getContext().updateColorTransform(headColorTransform, z, "light")
            this.headlight.applyColorTransform()
        }
    }
}
