/*
 * Shows a photo landscape with depth-driven parallax, an optional water layer and a fade-in tint.
 * A PhotoLoadTask loads the photo, depth and mask textures. It is started from the preload task,
 * from the render start callback, or on attach. Its finish callback builds a rotated container
 * around a PhotoSprite and, once the view is attached, adds it to the landscape container, wires
 * up the water and starts the fade. While parallax is enabled, a ticker listener turns the
 * parallax direction around a circle. Context and options listeners, added on attach and removed
 * on detach, keep parallax and water in step with the app state.
 */
package app.fenneren

import bitmap.CachedBitmap
import color.ColorTransforms
import landscape4.UpdateDelta
import device.DeviceInfo
import app.track.RsBox
import graphics.math.Vec2
import app.landscape.items.ColorTintedItem
import landscape2.Landscape
import landscape2.LandscapeReflection
import landscape2.LandscapeView
import app.analytics.Logger
import parts.ReflectedPart
import rs.core.print
import rs.core.severe
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.file.FileDownloadTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.core.task.CompositeTask
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpTexture
import runtime.Clock
import app.time.DelayTimer
import app.water2.WaterLayer
import app.water2.WaterLayerLoadTask
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.ParallaxInfo
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class FenneRenView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {

    /**
     * Set from the landscape id in onInit and read by createFileDownloadTask, so a download
     * requested before onInit fails on the uninitialized property.
     */
    private lateinit var landscapeUrl: String
    /**
     * The photo load in flight: set by createPreloadTask, onAttachComplete and startPhotoLoad, and
     * cleared by the finish callback on success and by onDetach.
     */
    private var photoLoadTask: PhotoLoadTask? = null
    private var photoBitmap: MpTexture? = null
    /**
     * CPU-side depth bitmap that getDepthAt samples; disposeContent recycles it, while the
     * textures beside it are released.
     */
    private var depthMask: CachedBitmap? = null
    private var depthTexture: MpTexture? = null
    private var photoMask: MpTexture? = null

    private var waterTexture: MpTexture? = null
    /**
     * Root container built by the photo finish callback; while it is null, updateParallaxPosition
     * and updateColorTransform return early and onAttachComplete starts a load instead.
     */
    private var content: DisplayObjectContainer? = null
    private var photoSprite: PhotoSprite? = null
    /**
     * Water load created by the preload task or by an options change; updateWaterLayer and the
     * options callback take its layer and clear this field.
     */
    private var waterLoadTask: WaterLayerLoadTask? = null
    private var waterLayer: WaterLayer? = null
    private var waterTint: WaterTint? = null
    /**
     * Tinted filler placed under the photo while it fades in; disposed when the fade reaches 1,
     * when fade is disabled, or in disposeContent.
     */
    private var landscapeStub: ColorTintedItem? = null
    private var fadeTween: DelayTimer? = null
    /**
     * Fade progress from 0 to 1, passed as the tint strength to ColorTransforms.setTint.
     */
    private var alpha = 1f
    /**
     * Stored flag; updateParallaxPosition applies parallax only when this is set and the context
     * is interactive.
     */
    private var parallaxEnabled = false

    /**
     * In updateParallax this lets parallax run without manifest parallax info, provided a photo
     * mask was loaded.
     */
    private var hasWaterParallax = false

    private var reflection: LandscapeReflection? = null

    /**
     * Parallax angle in degrees.
     */
    private var parallaxAngle = 0f

    /**
     * Parallax rotation speed in revolutions per second
     */
    private var parallaxSpeed = 0f


    /**
     * NaN means no override; otherwise updateParallax uses this speed instead of the default or
     * manifest speed.
     */
    private var parallaxSpeedOverride = Float.NaN
    private var colorTransform = ColorTransforms.create()
    private var cachedColorIndex = -1

    /**
     * NaN means no override; otherwise getParallaxFocus returns it instead of the manifest focus.
     */
    private var focusOverride = Float.NaN

    /**
     * When set, its components replace the manifest radius factor in computeParallaxOffset.
     */
    private var parallaxOffsetOverride: Vec2? = null

    /**
     * Set when a start is requested before the view is attached; onAttach then clears it and
     * starts the load.
     */
    private var startPending = false

    /**
     * Copied into each new PhotoLoadTask, so changing it affects only loads created afterwards.
     */
    private var flipVertically = false

    /**
     * Casts the event delta to UpdateDelta, so a delta of any other type throws ClassCastException
     * here.
     */
    private val contextDeltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onContextDelta(value.delta as UpdateDelta)
        }
    }


    private val rotationListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            onTick(value)
        }

        // Degrees advanced = frame ms / 1000 × 360 × revolutions per second. For example, 16 ms at
        // 0.1 rps adds 0.576°, so one full turn takes 10 s.
        fun onTick(t: Long) {
            // we rotate parallax in revolutions per second (RPS)
            val deltaAngle = context2.engine.ticker.deltaMs / 1000f * 360 * parallaxSpeed
            // The remainder keeps the angle within one turn; a negative speed gives negative
            // angles, which cos and sin handle the same way.
            parallaxAngle = (parallaxAngle + deltaAngle) % 360
            // Converts the angle to a unit vector: 0° gives (1, 0) and 90° gives about (0, 1).
            val x = cos(PI * parallaxAngle / 180).toFloat()
            val y = sin(PI * parallaxAngle / 180).toFloat()
            setParallaxDirection(x, y)
        }
    }

    /**
     * Kept as a single instance so that onDispose can find and remove the same lambda from
     * onRender.
     */
    private val startCallback: () -> Unit = { this.startWhenAttached() }

    private val fadeListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            onFadeUpdate(value)
        }

        // Alpha grows by tickDelta / MAX_TWEEN_TIME per tick; a tickDelta of 60 adds 0.1, so about
        // ten such ticks complete the fade.
        fun onFadeUpdate(e: DelayTimer) {
            // Throws if a tick arrives after disposeContent has already cleared the timer.
            val t = fadeTween ?: throw IllegalStateException("Required value was null.")
            alpha = alpha + t.tickDelta / MAX_TWEEN_TIME
            if (alpha > 1) {
                alpha = 1f
                // fade has reached the end
                t.stop()
                t.onTick.remove(this)
                fadeTween = null
                landscapeStub?.let {
                    it.dispose()
                    landscapeStub = null
                }
            }
            updateColorTransform()
        }
    }


    /**
     * Hands every task started by a photo load to the landscape, which tracks it.
     */
    private val addTaskCallback: (TaskEvent) -> Unit = {
        landscape.addTask(it.task)
    }

    /**
     * Builds the landscape content from the loaded photo.
     */
    private val photoLoadFinishCallback = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A missing thread controller on the current thread is only logged; building
            // continues.
            if (Clock.currentThreadController() == null) {
                Logger.putString("stage.threadController", stage2.threadController.toString())
                Logger.logException(IllegalStateException("current threadController is null"))
            }
            val task = e.task as PhotoLoadTask
            // Listeners are detached before the success check, so a failed or cancelled task keeps
            // no callbacks into this view; such a task stays in photoLoadTask.
            task.onStartSignal.unlisten(addTaskCallback)
            task.onFinishCallback = null
            if (!task.isSuccess) return
            setPhotoLoadTask(null)
            // A load finishing after disposal is logged with the attached and cancelled flags, and
            // no content is built.
            if (disposed) {
                Logger.setBoolKey("attached", attached)
                Logger.setBoolKey("cancelled", task.isCancelled)
                Logger.logException(IllegalStateException("FenneRenView is already disposed"))
                return
            }
            if (stage2.threadController.isDisposed) {
                Logger.setBoolKey("attached", attached)
                Logger.setBoolKey("cancelled", task.isCancelled)
                Logger.logException(IllegalStateException("landscape.threadController is already disposed"))
                return
            }
            val content = DisplayObjectContainer()
            content.setName("land.content")
            this@FenneRenView.content = content
            val photoBitmap = task.photoTexture ?: throw IllegalStateException("Required value was null.")
            setPhotoBitmap(photoBitmap)
            this@FenneRenView.depthMask = task.depthMask
            this@FenneRenView.depthTexture = task.depthTexture
            this@FenneRenView.photoMask = task.photoMaskTexture
            this@FenneRenView.waterTexture = task.waterTexture
            val depthInfo = info.manifest.depthInfo
            // The depth and mask textures may be null here; only the photo texture is required.
            val photoSprite = PhotoSprite(context2, depthInfo, photoBitmap, this@FenneRenView.depthTexture, this@FenneRenView.photoMask)
            this@FenneRenView.photoSprite = photoSprite
            photoSprite.setFocus(this@FenneRenView.getParallaxFocus())
            content.addChild(photoSprite)
            // Runs after photoSprite and photoBitmap are set, because computeParallaxOffset needs
            // both.
            updateContentPosition()

            val rotation = info.manifest.rotation
            // Example: 45 throws here, while 450 passes this check and then fails in the else
            // branch below.
            if (rotation % 90 != 0) throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
            val tmpV = Vec2()
            // Offset that brings the rotated photo back to start at the container origin. For a
            // 1000×600 photo, 90 gives (600, 0), 180 gives (1000, 600) and 270 gives (0, 1000).
            when (rotation) {
                0 -> {
                    tmpV.data[0] = 0f
                    tmpV.data[1] = 0f
                }
                90 -> {
                    tmpV.data[0] =  photoBitmap.height.toFloat()
                    tmpV.data[1] =  0f
                }
                180 -> {
                    tmpV.data[0] =  photoBitmap.width.toFloat()
                    tmpV.data[1] =  photoBitmap.height.toFloat()
                }
                270 -> {
                    tmpV.data[0] =  0f
                    tmpV.data[1] =  photoBitmap.width.toFloat()
                }
                360 -> {
                    tmpV.data[0] =  0f
                    tmpV.data[1] =  0f
                }
                else -> {
                    throw RuntimeException("Unexpected rotation value=$rotation")
                }
            }
            // Degrees to radians: 90 becomes about 1.5708.
            content.rotation = (rotation * PI / 180f).toFloat()
            content.setX(tmpV.data[0])
            content.setY(tmpV.data[1])

            // Uses the unrotated bitmap size, even for a 90 or 270 rotation.
            setLandscapeWidth(photoBitmap.width)
            setLandscapeHeight(photoBitmap.height)

            val crop = task.crop
            val manifest = info.manifest
            setCropFactor(crop)

            // The sky shows only when the manifest asks for it and a depth mask was loaded.
            val hasDepthMask = this@FenneRenView.getDepthMask() != null
            this@FenneRenView.setSkyVisible(manifest.wantSky && hasDepthMask)

            // When the view is detached, the content stays unparented; onAttachComplete adds it
            // and runs updateWaterLayer later.
            if (!this@FenneRenView.attached) return
            this@FenneRenView.landscapeContainer.container.addChild(content)

            this@FenneRenView.updateWaterLayer()

            landscape.refreshLayout()
            (landscape.parent as RsBox).invalidate()
            this@FenneRenView.startFadeIn()
        }
    }

    /**
     * Takes the layer from the water load started by the preload, first creating the reflection it
     * needs. The layer is attached when the option allows water and disposed otherwise. Once the
     * task field is cleared, later calls only create nothing and return.
     */
    private fun updateWaterLayer() {
        if (waterLoadTask != null && reflection == null) {
            createWaterSprite()
        }
        waterLoadTask?.let {
            this@FenneRenView.waterLayer = it.waterLayer
            this@FenneRenView.waterLoadTask = null

            waterLayer?.let {
                when {
                    GeneralOptions.isShowWaterInPhotoLandscapes() -> attachWaterLayer(it)
                    else -> {
                        it.dispose()
                        waterLayer = null
                    }
                }
            }
        }
    }


    /**
     * Requires content. The reflection goes in at index 0 so it draws beneath the photo sprite,
     * and it mirrors reflectionPart's reflected part.
     */
    private fun createWaterSprite() {
        val content = this.content ?: throw IllegalStateException("Required value was null.")
        val reflection = LandscapeReflection(context2)
        this.reflection = reflection
        content.addChildAt(reflection, 0)
        val reflectedPart = reflectionPart.reflectedPart
        reflection.addReflection(ReflectedPart.Item(reflectedPart))
    }

    /**
     * Requires photoSprite and reflection and throws without either. The tint is added before the
     * texture checks, so it is added even when the layer is then dropped.
     */
    private fun attachWaterLayer(waterLayer: WaterLayer) {

        val photoSprite = photoSprite ?: throw IllegalStateException("Required value was null.")

        val waterTint = WaterTint(waterLayer, photoSprite)

        this.waterTint = waterTint
        val reflection = this.reflection ?: throw IllegalStateException("Required value was null.")
        reflection.addReflection(waterTint)
        // With no water texture the method returns; the field keeps whatever the caller stored.
        val waterTexture = this.waterTexture ?: return
        // A texture that is neither loaded nor holding a bitmap has nothing to show, so the layer
        // is disposed instead of added.
        if (!waterTexture.isLoaded && waterTexture.bitmap == null) {
            waterLayer.dispose()
            this.waterLayer = null
        } else {
            waterLayer.setPhotoTexture(photoBitmap)
            waterLayer.setWaterTexture(waterTexture)
            waterLayer.setReflection(reflection)
            waterLayer.setIceVisible(GeneralOptions.isShowIceInPhotoLandscapes)
            waterLayer.setX(0f)
            waterLayer.setY(0f)

            // The layer covers the whole view, starting at its origin.
            val w: Float = this.getViewWidth().toFloat()
            val h: Float = this.getViewHeight().toFloat()
            waterLayer.setSize(w, h)

            // effects are off on Android below API level 24
            var allowed = !(DeviceInfo.osName == "Android" && DeviceInfo.osVersion < 24)
            waterLayer.setAnimationEnabled(allowed)

            waterLayer.setFoamEnabled(false)

            waterLayer.setSparkleEnabled(false)
            waterLayer.setReflectionEnabled(true)

            waterLayer.setDistortionEnabled(allowed)

            waterLayer.setRainEnabled(false)

            // Refraction also requires GL version 3 or higher; for example, version 2 turns it off
            // even where the other effects are allowed.
            waterLayer.setRefractionEnabled(allowed and (3 <= GlCapabilities.version))

            waterLayer.setDebugMode(false)

            this.waterLayer = waterLayer
            // add water to landscape
            landscapeContainer.container.addChild(waterLayer)
        }
    }

    /**
     * Its offset is read from the layer's water config on each access, so changes to the horizon
     * level or reflection shift move the tint without re-adding it.
     */
    private class WaterTint(private val waterLayer: WaterLayer, sprite: PhotoSprite) :
        LandscapeReflection.ReflectionItem(sprite) {

        override val offset: Float get() {
            return waterLayer.waterInfo.horizonLevel + waterLayer.waterInfo.reflectionShift
        }
    }

    /**
     * Each call makes a fresh task wired to the shared listeners; the caller must start it and
     * store it in photoLoadTask.
     */
    private fun createPhotoLoadTask(): PhotoLoadTask {
        val r = PhotoLoadTask(this.view as FenneRenView)
        r.flipVertically = this.flipVertically
        r.onStartSignal.listen(addTaskCallback)
        r.onFinishCallback = photoLoadFinishCallback
        return r
    }

    /**
     * Throws when there is no stub, so callers check landscapeStub first.
     */
    private fun disposeStub() {
        val stub = landscapeStub ?: throw IllegalStateException("myLandscapeStub is null")
        stub.dispose()
        landscapeStub = null
    }

    /**
     * Removes the tint from the reflection before disposing the layer; throws if the tint or the
     * reflection is missing.
     */
    private fun disposeWaterLayer(waterLayer: WaterLayer) {
        val waterTint = this.waterTint ?: throw IllegalStateException("Required value was null.")
        val reflection = this.reflection ?: throw IllegalStateException("Required value was null.")
        reflection.removeReflection(waterTint)
        waterLayer.dispose()
    }

    /**
     * Stops the fade first so fadeListener cannot act on half-disposed state. It then removes the
     * stub and content and frees each texture. With the fields nulled, getDepthAt returns 0 and
     * updateColorTransform does nothing until a new load builds content.
     */
    private fun disposeContent() {
        val content = this.content ?: throw IllegalStateException("myContent is null")
        fadeTween?.let {
            it.stop()
            it.onTick.remove(fadeListener)
            fadeTween = null
        }
        if (landscapeStub != null) disposeStub()
        content.parent?.removeChild(content)
        content.dispose()
        this.content = null
        photoBitmap?.let { it.release(); photoBitmap = null }
        depthMask?.let { it.recycle(); depthMask = null }
        depthTexture?.let { it.release(); depthTexture = null }
        photoMask?.let { it.release(); photoMask = null }
        waterTexture?.let { it.release(); waterTexture = null }
    }


    fun getPhotoLoadTask(): PhotoLoadTask? {
        return photoLoadTask
    }

    fun getDepthMask(): CachedBitmap? {
        return depthMask
    }

    /**
     * Called through a post to the main thread from onAttach; unregisterOptionsListener is posted
     * the same way from onDetach.
     */
    private fun registerOptionsListener() {
        YoModel.options.onChange.addCallback(OptionsChangeFunction(this))
    }

    private fun unregisterOptionsListener() {
        YoModel.options.onChange.removeCallback(OptionsChangeFunction(this))
    }

    /**
     * Runs its work on the landscape thread and checks disposed again there, because disposal can
     * happen between the post and the run. It does something only when the manifest has water and
     * the layer's presence disagrees with the option.
     */
    internal fun onOptionsChange(value: Any?) {
        if (disposed) return
        landscape.threadController.post {
            if (disposed) return@post
            if (viewInfo.manifest.water != null) {
                waterLayer?.setIceVisible(GeneralOptions.isShowIceInPhotoLandscapes)
                val hasWater = waterLayer != null
                // Example: a layer exists and water is enabled, so nothing changes apart from ice
                // visibility.
                if (hasWater == GeneralOptions.isShowWaterInPhotoLandscapes()) return@post
                if (GeneralOptions.isShowWaterInPhotoLandscapes()) {
                    // A load already in flight is left to finish instead of starting a second one.
                    if (waterLoadTask == null) {
                        val task = WaterLayerLoadTask(WaterLayer(this))
                        task.setOnFinishCallbackFun {
                            waterLayer = task.waterLayer
                            if (reflection == null) {
                                createWaterSprite()
                            }
                            waterLayer?.let {
                                attachWaterLayer(it)
                            }
                            waterLoadTask = null
                        }
                        waterLoadTask = task
                        task.start()
                    }
                } else {
                    waterLoadTask?.cancel()
                    waterLoadTask = null
                    waterLayer?.dispose()
                    waterLayer = null
                }
            }
        }
    }

    /**
     * Example: with no parallax info the focus is 0, and a focusOverride of 0.3 is returned
     * instead whenever it is set.
     */
    private fun getParallaxFocus(): Float {
        val parallaxInfo = parallaxInfo2
        val focus =
            if (parallaxInfo == null) 0f else parallaxInfo.focus
        return if (!java.lang.Float.isNaN(focusOverride)) focusOverride else focus
    }

    /**
     * Returns without touching d when there is no sprite. Otherwise the offset is 5% of the photo
     * width in stage units times the radius factor. Example: width 2000, viewScale 2 and factor
     * (0.4, 0.2) give 50 × factor = (20, 10).
     */
    private fun computeParallaxOffset(d: Vec2) {
        if (photoSprite == null) return
        val b = photoBitmap ?: throw IllegalStateException("Required value was null.")
        val stageWidth = b.width / viewScale

        val scale = 0.05f
        val pixelScale = scale * stageWidth
        var px = 0f
        var py = 0f

        val parallaxInfo = parallaxInfo2
        if (parallaxInfo != null) {

            // Manifest parallax info must carry a radius factor; without one this throws.
            val radiusFactor = parallaxInfo.radiusFactor ?: throw IllegalStateException("Required value was null.")
            px = pixelScale * radiusFactor.data[0]
            py = pixelScale * radiusFactor.data[1]
        }

        parallaxOffsetOverride?.let {
            px = pixelScale * it.data[0]
            py = pixelScale * it.data[1]
        }

        d.data[0] = px
        d.data[1] = py
    }



    /**
     * Read from the current view info's manifest on each access; updateParallax reads the default
     * view's parallax info from the landscape manifest instead.
     */
    private val parallaxInfo2: ParallaxInfo?
        get() {
            val landscapeInfo = this.viewInfo
            val manifest = landscapeInfo.manifest
            return manifest.parallaxInfo
        }

    private fun hasPhotoMask(): Boolean {
        return photoMask != null
    }

    /**
     * Removes the start callback first so no photo load can start after disposal. It then tears
     * down the reflection, water load, water layer and content, and calls super last.
     */
    override fun onDispose() {
        print("PhotoLand.doDispose(), id=" + landscape.info?.id)

        val mpRenderer = renderer2
        if (mpRenderer.onRender.has(startCallback)) {
            mpRenderer.onRender.remove(startCallback)
        }

        reflection?.dispose()
        waterLoadTask?.let {
            if (it.isRunning) {
                it.cancel()
            }
            waterLoadTask = null
        }
        waterLayer?.let {
            disposeWaterLayer(it)
            waterLayer = null
        }
        if (content != null) {
            disposeContent()
        }
        super.onDispose()
    }

    /**
     * The parallax radius stays at zero until a photo is loaded; the landscape id is required
     * here, since downloads use it as the URL.
     */
    override fun onInit() {
        super.onInit()
        setParallaxRadius(0f, 0f)
        setParallaxSupported(true)
        setParallaxScale(1f)
        setParallaxDistance(1000f)
        addPart(reflectionPart)
        addPart(landscapeContainer)
        setCropFactor(1f)
        landscapeUrl = this.landscape.info?.id ?: throw IllegalStateException("Required value was null.")

    }

    /**
     * Only full and light changes retint the photo.
     */
    override fun onUpdate(delta: UpdateDelta) {
        when {
            delta.all || delta.light -> updateColorTransform()
        }

    }

    /**
     * Called from the render callback; when the view is detached, the start is deferred to
     * onAttach through startPending.
     */
    private fun startWhenAttached() {
        if (this.attached) {
            startPhotoLoad()
        } else {
            this.startPending = true
        }
    }

    /**
     * Turns the computed offset into the parallax radius, then moves the sprite.
     */
    private fun updateContentPosition() {
        val offset = Vec2()
        computeParallaxOffset(offset)
        setParallaxRadius(offset.data[0], offset.data[1])
        updateParallaxPosition()
    }

    /**
     * Parallax needs a selected, playing and interactive landscape, plus either parallax info or
     * water parallax with a photo mask. Speed takes the default, then the manifest value, then the
     * override. The ticker listener is added only once, and turning parallax off resets the
     * direction to (0, 0).
     */
    private fun updateParallax() {
        val manifest = this.landscape.info?.manifest ?: throw IllegalStateException("Required value was null.")
        val parallaxInfo = manifest.defaultView.parallaxInfo

        val parallaxEnabled = isLandscapeWasSelected && context2.isPlaying() && context2.isInteractive() && (parallaxInfo != null || hasWaterParallax && hasPhotoMask())
        val ticker = context2.engine.ticker.onTick
        setParallaxEnabled(parallaxEnabled)
        if (parallaxEnabled) {
            parallaxSpeed = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                parallaxSpeed = parallaxInfo.speedRps
            }
            if (!java.lang.Float.isNaN(parallaxSpeedOverride)) {
                parallaxSpeed = parallaxSpeedOverride
            }
            if (!ticker.containsListener(rotationListener)) {
                ticker.add(rotationListener)
            }
        } else if (ticker.containsListener(rotationListener)) {
            ticker.remove(rotationListener)
            setParallaxDirection(0f, 0f)
        }
    }

    private fun onContextDelta(delta: UpdateDelta) {
        when {
            delta.hasInteractiveChange() -> updateParallax()
        }

    }

    /**
     * Scales the shift and the parallax by viewScale and the depth factor, with the y shift
     * negated. Example: shift (10, 4), scale 2 and depth factor 0.5 give (10, -4).
     */
    override fun updateParallaxPosition() {
        if (content == null) return
        val parallax = getParallax()
        val parallaxEnabled = context2.isInteractive() && parallaxEnabled
        val photoSprite = this.photoSprite ?: throw IllegalStateException("Required value was null.")
        if (parallaxEnabled) {
            val scale = viewScale
            val offset = getParallaxShift()
            val depthFactor = getDepthFactor(getParallaxDepth())
            var tx = 0f
            val ty: Float
            if (offset != null) {
                tx = offset.data[0] * scale * depthFactor
                ty = -offset.data[1] * scale * depthFactor
            } else {
                ty = 0f
            }
            photoSprite.setShift(tx, ty)
            photoSprite.setParallax(
                parallax.data[0] * scale * depthFactor,
                parallax.data[1] * scale * depthFactor)
        } else {
            photoSprite.setParallax(
                0f,
                0f
            )
            photoSprite.setShift(
                0f,
                0f
            )
        }
    }

    /**
     * The load starts from a render callback, through startWhenAttached, rather than directly.
     */
    override fun doRequestStart() {
        renderer2.onRender.addCallback(startCallback)
    }

    /**
     * Example: id "abc" and "depth.png" give "abc_depth.png"; with no id the name is used
     * unchanged.
     */
    fun createFileDownloadTask(fileName: String): FileDownloadTask {
        var name = fileName
        val id = viewInfo.id
        if (id != null) {
            name = id + "_" + fileName
        }
        return LandscapeServer.createFileDownloadTask(landscapeUrl, name)
    }

    /**
     * With fade disabled, the full tint is applied at once. Otherwise alpha starts at 0, a 16L
     * timer drives fadeListener, and a stub goes in at index 0. The stub starts one viewScale
     * above the content top, so viewScale 2 and a top of 100 put it at 98, and it fills the rest
     * of the view height.
     */
    fun startFadeIn() {
        val renderer = stage2.renderer ?: throw IllegalStateException("Required value was null.")
        if (renderer.isFadeDisabled()) {
            landscapeStub?.let {
                it.dispose()
                landscapeStub = null
            }
            alpha = 1f
            updateColorTransform()
            return
        }
        alpha = 0f
        updateColorTransform()
        val timer = DelayTimer(16L)
        timer.onTick.add(fadeListener)
        timer.start()
        fadeTween = timer
        val stub = ColorTintedItem(view)
        landscapeStub = stub
        stub.setY(getContentTop() - 1 * viewScale)
        val top = getContentTop()
        stub.setSize(getViewWidth(), getViewHeight() - top)
        landscapeContainer.container.addChildAt(stub, 0)
    }

    fun setPhotoLoadTask(photoLoadTask: PhotoLoadTask?) {
        this.photoLoadTask = photoLoadTask
    }

    fun getPhotoBitmap(): MpTexture? {
        return photoBitmap
    }

    fun setPhotoBitmap(photoBitmap: MpTexture?) {
        this.photoBitmap = photoBitmap
    }

    /**
     * Setting the current value again is a no-op; a change repositions the sprite at once.
     */
    fun setParallaxEnabled(v: Boolean) {
        if (parallaxEnabled == v) return
        parallaxEnabled = v
        updateParallaxPosition()
    }

    fun setFlipVerticallyFlag(flipVertically: Boolean) {
        this.flipVertically = flipVertically
    }

    /**
     * Content built while detached has no parent, so it is added here along with its water.
     * Without content or a running load, a new load starts.
     */
    override fun onAttachComplete() {
        super.onAttachComplete()
        val content = content
        if (content != null) {
            if (content.parent == null) {
                landscapeContainer.container.addChild(content)
                updateWaterLayer()
            }
            updateColorTransform()
        } else {
            if (this.photoLoadTask == null) {
                val task = createPhotoLoadTask()
                task.start()
                this.photoLoadTask = task
            }
        }
    }

    /**
     * A disposed landscape is only logged. Options registration is posted to the main thread, and
     * a start requested while detached runs now.
     */
    override fun onAttach() {
        super.onAttach()

        val contextEventDispatcher = context2.onChange
        contextEventDispatcher.add(contextDeltaListener)
        updateParallax()

        if ((landscape as FenneRen).isDisposed) {
            severe("landscape is already disposed")
        }

        Clock.mainThreadController().post { registerOptionsListener() }

        if (startPending) {
            startPending = false
            startPhotoLoad()
        }

    }

    /**
     * Drops any existing content and cancels any running load before starting, so each call
     * reloads from scratch.
     */
    private fun startPhotoLoad() {
        content?.let {
            this.disposeContent()
        }
        photoLoadTask?.cancel()
        val task = createPhotoLoadTask()
        task.start()
        photoLoadTask = task
    }

    /**
     * Requires a loaded manifest, and check throws IllegalStateException if a photo load is
     * already assigned. The water load joins the composite only when the option and the manifest
     * water are both present, and the whole task is wrapped in a timeout.
     */
    override fun createPreloadTask(): Task2 {

        val task = CompositeTask()
        task.setName("PhotoLand.preloadTask")
        if (!(landscape as FenneRen).isManifestLoaded()) throw IllegalStateException("Manifest is not loaded yet")

        val r = createPhotoLoadTask()

        check(photoLoadTask == null)
        photoLoadTask = r
        task.add(r)
        if (GeneralOptions.isShowWaterInPhotoLandscapes() && viewInfo.manifest.water != null) {
            val waterLayer = WaterLayer(this)
            val waterLoadTask = WaterLayerLoadTask(waterLayer)
            task.add(waterLoadTask)
            this.waterLoadTask = waterLoadTask
        }

        return TimeoutTask(PRELOAD_TASK_TIMEOUT, task)
    }

    /**
     * Cancels the load and removes the listeners but keeps any built content, which
     * onAttachComplete reuses.
     */
    override fun onDetach() {
        val r = photoLoadTask
        if (r != null) {
            r.cancel()
            photoLoadTask = null
        }
        context2.onChange.remove(contextDeltaListener)
        if (context2.engine.ticker.onTick.containsListener(rotationListener)) {
            context2.engine.ticker.onTick.remove(rotationListener)
        }
        Clock.mainThreadController().post { unregisterOptionsListener() }
        super.onDetach()
    }

    /**
     * Returns 0 unless a mask with format 1 and an on-stage sprite exist. Otherwise it converts
     * the global point to photo pixels and maps brightness inversely. Example: gray 0 gives 1, 51
     * gives 0.8 and 255 gives 0.
     */
    override fun getDepthAt(x: Float, y: Float): Float {

        val photoSprite = photoSprite
        val depthMash = depthMask ?: return 0f

        if (photoSprite == null || !photoSprite.isOnStage() || depthMash.format != 1) return 0f

        val d = Vec2(x, y)
        photoSprite.globalToLocal(d, d)
        val ix = d.data[0].toInt()
        val iy = d.data[1].toInt()

        if (iy < 0) return 0f

        // Masking with 0xFF keeps only the low byte of the pixel value.
        val gray = depthMash.getPixel(ix, iy, 1) and 0xFF

        return 1f - gray / 255f
    }

    /**
     * Requests the content's transform, sets the tint color with alpha as its strength, and
     * applies it. This runs on light changes and on each fade tick.
     */
    private fun updateColorTransform() {
        val content = content ?: return
        val isNight = viewInfo.isNight()
        val lightColor = context2.light.getColor()
        // at night the photo is not tinted
        val color = if (isNight) 0xFFFFFF else lightColor
        colorTransform = content.requestColorTransform()
        ColorTransforms.setTint(colorTransform, color, alpha)
        content.applyColorTransform()
    }

    companion object {
        /**
         * Divisor for tickDelta in the fade; the preload constant is passed to TimeoutTask.
         */
        private const val MAX_TWEEN_TIME = 600f
        private const val PRELOAD_TASK_TIMEOUT = 2000L
    }
}

/** The landscape of this context is playing (animated), as Landscape.isPlay says. */
private fun landscape4.LandscapeContext.isPlaying(): Boolean = landscape.isPlay()

/**
 * The landscape can be touched: every view mode but the wallpaper-like one (4), as
 * LandscapeContext.isPelsaLixSupported reads it.
 */
private fun landscape4.LandscapeContext.isInteractive(): Boolean = isPelsaLixSupported()

/** The view mode can change only with a full update (new stage or layout), so that one counts. */
private fun UpdateDelta.hasInteractiveChange(): Boolean = allChanged

/*
 * The photo water API FenneRenView sets its water up with, on the landscapes' WaterLayer
 * (app.water2), each joined to the member that does the job there.
 */

/**
 * The photo reaches the water through the reflection (the photo's ReflectedPart, see
 * attachReflection), which the layer draws on texture unit 0; of the texture the layer takes the
 * size it spans in the view, as OceanLandscape gives it with setViewSize.
 */
private fun WaterLayer.setPhotoTexture(texture: MpTexture?) {
    // Only the layer's view size is set from the view, and only when a texture is given; the
    // texture itself is not stored.
    texture ?: return
    setViewSize(landscapeView.getViewWidth().toFloat(), landscapeView.getViewHeight().toFloat())
}

/** The photo's water mask (water_mask.png) is the layer's mask texture. */
private fun WaterLayer.setWaterTexture(texture: MpTexture?) = setMaskTexture(texture)

private fun WaterLayer.setReflection(value: LandscapeReflection) {
    // Stores the reflection on the layer's reflection property.
    reflection = value
}

/** The layer turns to ice in winter only while visible2 is set (WaterLayer.selectWaterKind). */
private fun WaterLayer.setIceVisible(visible: Boolean) = setVisible2(visible)

/** Foam on or off: the layer's local, global and shadow foam together. */
private fun WaterLayer.setFoamEnabled(enabled: Boolean) {
    setLocalFoam(enabled)
    setGlobalFoam(enabled)
    setShadowFoam(enabled)
}

/** Rain rings are the layer's interactive ripples (rainSimulation runs only when interactive2). */
private fun WaterLayer.setRainEnabled(enabled: Boolean) = setInteractive2(enabled)

/**
 * The water shader's effect switches, as #define macros of the water config the layer clones its
 * macros from on init (updateMacros). Plain data: the names follow the setters; the reflection one
 * is the macro the layer itself checks (USE_REAL_REFLECTION).
 */
private fun WaterLayer.setShaderMacro(name: String, enabled: Boolean) {
    // Adds or removes the named macro in the layer's water config macros.
    if (enabled) waterConfig.macros.add(name) else waterConfig.macros.remove(name)
}

/**
 * Each of these setters forwards one fixed macro name; attachWaterLayer sets all six before adding
 * the layer to the container.
 */
private fun WaterLayer.setAnimationEnabled(enabled: Boolean) = setShaderMacro("ANIMATION", enabled)

private fun WaterLayer.setSparkleEnabled(enabled: Boolean) = setShaderMacro("SPARKLE", enabled)

private fun WaterLayer.setReflectionEnabled(enabled: Boolean) = setShaderMacro("USE_REAL_REFLECTION", enabled)

private fun WaterLayer.setDistortionEnabled(enabled: Boolean) = setShaderMacro("DISTORTION", enabled)

private fun WaterLayer.setRefractionEnabled(enabled: Boolean) = setShaderMacro("REFRACTION", enabled)

private fun WaterLayer.setDebugMode(enabled: Boolean) = setShaderMacro("DEBUG", enabled)

/** The water of the view's manifest: its horizon level and reflection shift place the tint. */
private val WaterLayer.waterInfo: yo.lib.mp.model.landscape.WaterConfig
    get() = waterConfig
