/*
 * Sets a landscape's horizon level by dragging a bubble thumb up and down over the fitted
 * landscape view. doGlStart saves and turns off parallax, user transform and nest touches, adds a
 * tinted quad, a label and the thumb above the glass, and reads value from the manifest.
 * doGlFinish puts all of this back, so doGlStart must have run first. Touches go through
 * onMotionSignal and reflectPress to setValue, and doLayout places the thumb, quad and label from
 * value.
 */
package yo.lib.mp.window.edit

import app.button.RsButton
import runtime.Clock
import graphics.math.Vec2
import app.locale.LocaleManager
import landscape.YoStage
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureDisplayObject
import yo.lib.mp.model.landscape.LandscapeTransform

class HorizonPage : GlPage(LocaleManager.getString("Horizon Level")) {
    /**
     * value is in view pixels, which is the manifest level times viewScale, and it stays within
     * minValue to maxValue; doGlStart sets maxValue to the view height.
     */
    private var minValue = 0
    private var value = 0
    private var maxValue = 100
    private lateinit var thumb: TextureDisplayObject
    /**
     * Screen point of the current drag; while it is null, doLayout centers the thumb across the
     * screen.
     */
    private var lastPressPoint: Vec2? = null
    private val levelQuad by lazy { ColorBox() }

    private var oldIsParallaxEnabled = false
    private var oldToFitViewportWidth = false

    private var dragStartPoint: Vec2? = null

    private val messageLabel by lazy {
        RsButton().apply {
            name = "message-label"
            initialize()
            ensureLabel().text = LocaleManager.getString("Set horizon level")
        }
    }

    private val onMotionSignal = object : ObjectEventListener<InputEvent> {
        override fun onEvent(e: InputEvent) {
            // type 3 is a cancelled gesture
            if (e.type2 == 3) {
                onCancel(e)
            } else if (e.isStart()) {
                e.consumed = true
                onTouchBegan(e)
            } else if (e.isSecondary()) {
                onTouchMove(e)
            } else if (e.isEnd()) {
                e.consumed = true
                onTouchEnd(e)
            }
        }
    }

    private val landContainer: DisplayObjectContainer
        get() = landscape.layoutRoot.container

    private fun onCancel(e: InputEvent) {
        onTouchEnd(e)
    }

    private fun onTouchBegan(e: InputEvent) {
        val p = Vec2(e.localX, e.localY)
        dragStartPoint = p
        // Only a stopped event moves the level; any other start event only records dragStartPoint.
        if (!e.isStopped) {
            return
        }
        lastPressPoint = p
        reflectPress(p)
    }

    /**
     * Also runs on cancel: it clears the press point so the thumb recenters, shows the label and
     * bottom bar again, and asks the host to save on the Clock thread.
     */
    private fun onTouchEnd(e: InputEvent) {
        lastPressPoint = null
        messageLabel.setVisible(true)
        screen.bottomContainer.setVisible(true)
        layout()
        Clock.threadController().post {
            this.host.requestSave()
        }
    }

    private fun onTouchMove(e: InputEvent) {
        if (e.isStopped) {
            lastPressPoint = Vec2(e.localX, e.localY)
            reflectPress(lastPressPoint!!)
        }

    }

    private fun reflectPress(p: Vec2) {
        val localPoint = Vec2()
        localPoint.set(p)
        // The y in landContainer coordinates becomes the level, so it is in the same units as
        // value.
        landContainer.globalToLocal(localPoint, localPoint)
        setValue(localPoint.values[1].toInt())
        messageLabel.setVisible(false)
        screen.bottomContainer.setVisible(false)
    }

    override fun doGlFinish() {
        screen.rootLayer.setVisible(true)
        landscapeNest.setTouchEnabled(true)
        landscapeNest.setTransformEnabled(true)
        landscape.context.isParallaxEnabled = oldIsParallaxEnabled
        landscape.requireView().isUserTransformAllowed = oldToFitViewportWidth
        screen.setGlassVisible(false)
        screen.removeChild(levelQuad)
        thumb.onMotion.remove(onMotionSignal)
        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }

    override fun doGlStart() {
        super.doGlStart()
        screen.rootLayer.setVisible(false)
        landscapeNest.setTouchEnabled(false)
        landscapeNest.setTransformEnabled(false)
        oldIsParallaxEnabled = landscape.context.isParallaxEnabled
        landscape.context.isParallaxEnabled = false
        val view = landscape.requireView()
        oldToFitViewportWidth = view.isUserTransformAllowed
        view.isUserTransformAllowed = false
        this.screen.setGlassVisible(true, 2)
        // levelQuad, messageLabel and thumb go directly above the glass in that order, so the
        // thumb is drawn on top.
        val glassIndex = screen.children.indexOf(glass)
        levelQuad.setColor(0x73d569)
        levelQuad.setAlpha(0.5f)
        screen.addChildAt(levelQuad, glassIndex + 1)
        thumb = YoStage.instance.uiAtlas.createSprite("horizon_bubble")
        thumb.pivotX = thumb.texture.region.width / 2f
        thumb.pivotY = thumb.texture.region.height / 2f
        thumb.setInteractive(true)
        thumb.onMotion.add(onMotionSignal)
        screen.addChildAt(messageLabel, glassIndex + 2)
        screen.addChildAt(thumb, glassIndex + 3)
        minValue = 0
        maxValue = view.viewHeight
        // A negative stored level falls back to 80% of the height, e.g. viewHeight 1000 gives 800.
        var value = (view.viewInfo.manifest.horizonLevel * view.viewScale).toInt()
        print("view.manifest.level=$value")
        if (value < 0) value = (maxValue * 0.8f).toInt()
        setValue(value)
        Clock.threadController().post {
            this.host.requestSave()
        }
    }


    override fun doLayout() {
        val thumbHitP0 = Vec2(0f, 0f)
        // The hit rect starts at screen x 0, converted to thumb-local units, and spans the screen
        // width, so a press anywhere along the thumb's row grabs it.
        thumb.globalToLocal(thumbHitP0, thumbHitP0)
        val thumbHitLeft = thumbHitP0.values[0]
        val thumbHitWidth = this.screen.width
        val thumbHitHeight = thumb.height
        thumb.setHitRect(Rect2(thumbHitLeft, 0f, thumbHitWidth, thumbHitHeight))
        val viewTransform = LandscapeTransform()
        val scale0 = screen.width / landscape.requireView().viewWidth
        val scale1 = screen.height / landscape.requireView().viewHeight
        // The smaller ratio fits the whole view on screen: a 1080x1920 screen with a 2000x1000
        // view gives 0.54 and 1.92, so the scale is 0.54.
        viewTransform.scale = minOf(scale0, scale1)
        viewTransform.pan.values[0] = 0f
        viewTransform.pan.values[1] = 0f
        landscape.requireView().setUserTransform(viewTransform)
        val p = Vec2()
        val ps = lastPressPoint
        if (ps != null) {
            p.set(ps)
            screen.globalToLocal(p, p)
            thumb.x = p.values[0]
        } else {
            thumb.x = this.screen.width * 0.5f
        }
        p.values[0] = 0f
        p.values[1] = value.toFloat()
        // The level is converted to screen space; the quad covers from there down to the bottom of
        // the nest.
        landContainer.localToGlobal(p, p)
        levelQuad.x = 0f
        levelQuad.y = p.values[1]
        levelQuad.setSize(screen.width, landscapeNest.height - p.values[1])
        thumb.y = p.values[1]
        messageLabel.refresh()
        messageLabel.x = (screen.width * 0.5f - (messageLabel.width * 0.5f))
        messageLabel.y = (p.values[1] - (thumb.height / 2) - messageLabel.height)
        // The label sits above the thumb but is moved up if needed so it ends one unitSize above
        // the bottom container.
        val maxBottom = screen.bottomContainer.y - screen.unitSize
        if (messageLabel.y + messageLabel.height > maxBottom) {
            messageLabel.y = (maxBottom - messageLabel.height)
        }
    }

    fun setValue(value: Int) {
        // The early return compares the argument before clamping, and out-of-range values are then
        // clamped, e.g. -5 becomes 0.
        if (this.value == value) return
        this.value = value
        if (value < minValue) this.value = minValue
        if (value > maxValue) this.value = maxValue
        layout()
        // Dividing by viewScale gives manifest units, e.g. 600 at viewScale 1.5 stores 400; the
        // write runs later on the Clock thread.
        val f = this.value.toFloat() / landscape.requireView().viewScale
        val info = landscape.requireInfo().mainInfo
        val manifest = info.manifest
        Clock.threadController().post {
            manifest.modifySealed {
                manifest.defaultView.horizonLevel = f.toInt()
            }
            info.requestDelta().manifest = true
            info.apply()
        }
    }

    fun getValue() = value

}

/** Tilt parallax of the landscape (LandscapeContext.parallaxEnabled). */
private var landscape4.LandscapeContext.isParallaxEnabled: Boolean
    get() = parallaxEnabled
    set(value) {
        parallaxEnabled = value
    }

/** Touches reach the nest (its swipes and taps) only while it is interactive. */
private fun landscape2.ScreenController.setTouchEnabled(value: Boolean) {
    interactive = value
}
