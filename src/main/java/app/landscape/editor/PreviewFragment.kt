/*
 * Runs a photo-editing screen that shows a photo composed with its mask in a PreviewPhotoView,
 * with a GL landscape view laid over it, in one of four modes. In onViewCreated, a CompositeTask
 * is started with a first no-op task and a bitmap no-op task. When the GL surface is created, a
 * location is selected and a moment model is built; then a landscape preload task is added and the
 * first task is completed. Once the whole group finishes, the renderer is set up on the GL thread
 * and the horizon is sent to the landscape. Horizon edits go from the preview view's listener into
 * a manifest copy, and then to the landscape on its own thread. onDestroyView tears everything
 * down and sets a destroyed flag that each async callback checks.
 */
package app.landscape.editor

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.LightingColorFilter
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import app.analytics.Analytics2
import app.host.Host
import app.locale.LocaleManager
import app.location2.Location3
import yo.core.location.LocationManager
import app.log2.AppLog
import app.moment.MomentModel
import app.res.ViewIds
import app.time.TimeUtils
import bitmap.BitmapComposer
import blur.BlurProcessor
import device.DeviceInfo
import app.valdero.ValdeRoView
import horizon.HorizonLoadTask
import landscape.YoStage
import landscape2.Landscape
import landscape2.ScreenController
import photo.PhotoData
import platform.Platform
import provider.ProviderRegistry
import res.DimenRes
import res.IdRes
import res.MenuResources
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.thread.AbstractGLThreadController
import platform.AppContext
import runtime.Clock
import debug.DebugFlags
import landscape4.LandscapeContext
import valdero.ValdeRoType
import sound.android.AndroidSoundManager
import splash.SplashFader
import viewutil.InsetsUtils
import ui.ViewUtils
import yo.app.R
import yo.valdero.ui.view.PreviewPhotoView

/**
 * Sky eraser photo preview screen, shared by the preview, horizon level, crop and blur steps
 */
abstract class PreviewFragment protected constructor(
    tag: String,
) : BasePhotoFragment(tag), PreviewPhotoView.HorizonLevelListener {
    /**
     * The mode picks the layout, buttons, menu and gesture handling; initViews and onViewCreated
     * read it once, so it has to be set before the view is created to affect them.
     */
    enum class Mode {
        MODE_PREVIEW,
        MODE_HORIZON_LEVEL,
        MODE_CROP,
        MODE_BLUR
    }

    /**
     * Horizon-level load task; it is non-null only while HorizonLoadTask runs and is cleared when
     * the task finishes or the view is destroyed.
     */
    private var loadTask: Task2? = null
    private var blurProcessor: BlurProcessor? = null
    /**
     * Stays null when the manifest blur radius is NaN, and then composeMask uses the mask
     * unblurred.
     */
    private var blurParams: BlurParams? = null
    /**
     * Groups firstTask, bitmapLoadTask and the landscape preload task; loadFinishListener runs
     * when the group finishes.
     */
    private var taskGroup: CompositeTask? = null
    /**
     * Completed by finishLoadTask, which is posted only after createMomentModel has added the
     * preload task to taskGroup.
     */
    private var firstTask: NoopTask? = null
    /**
     * Started in initViews and marked done the first time setPreviewBitmap runs.
     */
    private var bitmapLoadTask: NoopTask? = null
    /**
     * Set in onDestroyView and reset in onCreateView; the surface, location and load callbacks
     * return early while it is set.
     */
    private var destroyed = false
    private var insetsView: View? = null
    /**
     * Becomes true at the end of setupRenderer; it gates scrolling and whether progress is hidden
     * after a horizon load.
     */
    private var ready = false
    /**
     * The displayed bitmap; setPreviewBitmap recycles a replaced bitmap, and recycle() frees this
     * one.
     */
    private var photoBitmap: Bitmap? = null
    private var gestureDetector: GestureDetector? = null

    /**
     * Photo pixels per hour of panning
     */
    private var pixelScale = 0f
    /**
     * True once setupRenderer has attached landscapeNest; updateSkyHorizon skips work before that.
     */
    private var landscapeLoaded = false
    /**
     * Menu resource for onCreateOptionsMenu; 0 inflates the empty menu.
     */
    private var menuRes = 0
    /**
     * Set when a back press saves a modified existing landscape, so hideProgressAfterUpdate
     * reports a cancel instead of a finish.
     */
    private var skyRequested = false
    /**
     * True while the stored horizon level is loading; in horizon mode it stops handlePreloadFinish
     * from hiding progress.
     */
    private var horizonPending = false
    private lateinit var splashView: View
    /**
     * Set by finishEditing; in crop mode hideProgressAfterUpdate then reports a finish even if the
     * photo was not saved.
     */
    private var finishedEditing = false
    private lateinit var location: Location3
    private lateinit var momentModel: MomentModel
    private lateinit var landscapeContext: LandscapeContext
    /**
     * Assigned in setupRenderer on the GL thread; it must not be read before ready is true.
     */
    protected lateinit var landscapeNest: ScreenController
    private lateinit var previewView: PreviewPhotoView
    private lateinit var glView: ValdeRoView
    private var cropButton: Button? = null
    private var mode: Mode = Mode.MODE_PREVIEW

    /*
     Pan position in hours (0..24), -1 until the preview is panned
     */
    private var panOffset = -1f

    /**
     * Support class for gesture detector
     */
    private val gestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Returning true claims the gesture, so GestureDetector goes on to deliver onScroll.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // landscapeNest does not exist until setupRenderer has set ready, so scrolls before
            // then are swallowed.
            if (!ready)
            {
                return true
            }
            hideHint()
            // slide time by 24 hours across the photo width
            val offset = (-distanceX) / pixelScale
            val period = 24f
            // The double modulo keeps the hour in 0..24 for negative moves as well. For example,
            // with a 1200 px bitmap pixelScale is 50, so distanceX 10 gives an offset of -0.2;
            // from -1 that is ((-1.2 % 24) + 24) % 24 = 22.8.
            panOffset = ((panOffset + offset) % period + period) % period
            // Time and model updates run on the landscape thread. The resulting light color is
            // posted back to the UI thread as a multiply-only lighting filter that tints the
            // preview.
            landscapeNest.threadController.post {
                val nestContext = landscapeNest.context
                val momentModel = nestContext.momentModel
                nestContext.dayTime.setHour(panOffset)
                momentModel.invalidateAll()
                nestContext.update()
                val lightColor = nestContext.light.color()
                activity?.runOnUiThread {
                    previewView.setColorFilter(LightingColorFilter(lightColor, 0))
                }
            }
            return true
        }
    }

    private val touchListener = View.OnTouchListener { v: View, event: MotionEvent -> onGestureTouch(v, event) }
    private val layoutListener =
        View.OnLayoutChangeListener { v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            onLayoutChanged(
                v
            )
        }

    /**
     * Helper field for guide section layout update; avoid re-allocation
     */
    private val locationBuffer = IntArray(2)
    private val surfaceCreatedAction: () -> Unit = { this.onSurfaceCreated() }
    /**
     * Renderer setup touches the GL stage, so the work is posted to the renderer's thread rather
     * than run on the thread that finished the task.
     */
    private val loadFinishListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (destroyed) return
            glView.renderer.threadController().post {
                handlePreloadFinish()
                updateSkyHorizon()
            }
        }
    }

    /**
     * Runs on the GL thread. Because && binds tighter than ||, preview and crop modes always reach
     * the UI step, while other modes reach it only with a bitmap and no pending horizon load; in
     * that case onHorizonLevelLoaded hides progress later.
     */
    private fun handlePreloadFinish() {
        AppLog.logMp(logTag, "glOnPreloadFinish")
        setupRenderer()
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_CROP || photoBitmap != null && !horizonPending) {
            val t = Platform.instance().uiThread()
            t.post {
                hideProgress()
                // Only crop mode may continue without a bitmap; any other mode reports the missing
                // preview to the view model.
                if (photoBitmap == null && mode != Mode.MODE_CROP) {
                    if (isDetached) return@post
                    viewModel.onPreviewMissing()
                } else {
                    hideSplash()
                }
            }
        }
    }

    /**
     * Reapplies the viewport whenever the stage is resized.
     */
    private val stageListener: (Any?) -> Unit = { _: Any? -> updateViewport() }

    private val locationManager: LocationManager
        get() {
            return Host.shared.model().locationManager()
        }

    /**
     * Crop is the last step, so it finishes. A new landscape whose default view wants sky moves to
     * the next step; anything else finishes.
     */
    private fun onNextClicked() {
        val photoData = photoData2 ?: return
        if (mode == Mode.MODE_CROP) {
            // frame is panned, exit
            finishEditing()
            return
        }
        // Throws if the photo data has no landscape info.
        val info = checkNotNull(photoData.landscapeInfo)
        val view = info.manifest.defaultView
        if (photoData.isNewLandscape() && view.wantSky) {
            goToMode()
        } else {
            finishEditing()
        }
    }

    /**
     * Center GL view in photo view
     */
    private fun updateGlViewLayout() {
        // Returns before layout, or when no photo is set, because the mapping below needs both.
        if (previewView.width == 0) return
        val photo = previewView.getPhoto() ?: return

        // Photo bounds are mapped into view coordinates to get the area the photo actually covers
        // on screen.
        val photoRect = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        previewView.getPhotoToView().mapRect(photoRect)
        val layoutParams = glView.layoutParams
        val root = view ?: return
        val glContainer = root.findViewById<View>(IdRes.glContainer) as ViewGroup
        glContainer.setBackgroundColor(-0x1000000)
        // By default the GL view fills the root and copies the preview's horizontal margins.
        layoutParams.height = root.height
        layoutParams.width = root.width
        glView.translationY = 0f
        glView.translationX = 0f
        val previewLp = previewView.layoutParams
        if (previewLp is ViewGroup.MarginLayoutParams && layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.leftMargin = previewLp.leftMargin
            layoutParams.rightMargin = previewLp.rightMargin
        }

        // tall photo that does NOT use entire previewView width
        if (photoRect.width() < previewView.width) {
            layoutParams.height = photoRect.height().toInt()
            layoutParams.width = photoRect.width().toInt()
            //move view to center
            val dx = (previewView.width - photoRect.width().toInt()) / 2f
            glView.translationX = dx
            glView.translationY = 0f
        }
        glView.layoutParams = layoutParams
        // A relayout moves the horizon thumb, so the landscape horizon, guide and threshold follow
        // it.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            // update horizon position
            updateSkyHorizon()
            updateGuideLayout()
            updateHorizonThreshold()
        }
    }

    private fun hideSplash() {
        if (!ViewUtils.isVisible(splashView)) return
        SplashFader.fadeOutAndHide(splashView)
    }

    /**
     * The surface listener is registered before the GL view joins the container so the surface
     * callback is not missed. The finish callback is assigned before taskGroup starts.
     */
    private fun initViews(view: View) {
        landscapeLoaded = false
        splashView = view.findViewById(R.id.splash)
        AppLog.logMp(logTag, "init: mode=$mode")
        val context = AppContext.context()
        val taskGroup = CompositeTask()
        glView = ValdeRoView(context)
        glView.onSurfaceCreated.add(surfaceCreatedAction)
        val glContainer = view.findViewById<View>(IdRes.glContainer) as ViewGroup
        // Crop mode keeps a 5 mm margin around the GL container; the bottom margin leaves room for
        // a button plus two margins.
        if (mode == Mode.MODE_CROP) {
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM,
                5f,
                view.context.resources.displayMetrics
            ).toInt()
            val params = glContainer.layoutParams as FrameLayout.LayoutParams
            params.leftMargin = margin
            params.rightMargin = margin
            params.topMargin = margin
            params.bottomMargin = resources.getDimensionPixelSize(DimenRes.buttonHeight) +
                resources.getDimensionPixelSize(DimenRes.margin) * 2
            glContainer.layoutParams = params
        }
        glContainer.addView(glView)
        val firstTask = NoopTask()
        taskGroup.add(firstTask)
        this.firstTask = firstTask
        insetsView = view.findViewById(IdRes.touchView)
        previewView = view.findViewById<View>(IdRes.previewPhoto) as PreviewPhotoView
        // On Q and later, system bar insets are passed to the preview view and then consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            insetsView?.setOnApplyWindowInsetsListener { _, insets ->
                previewView.setInsets(InsetsUtils.systemBarInsets(insets))
                InsetsUtils.consume(insets)
            }
        }
        val bitmapLoadTask = NoopTask()
        this.bitmapLoadTask = bitmapLoadTask
        bitmapLoadTask.name = "bitmapLoadTask"
        taskGroup.add(bitmapLoadTask)
        bitmapLoadTask.start()
        // A bitmap handed over through setPhotoBitmap is shown now, which also completes
        // bitmapLoadTask.
        if (mode == Mode.MODE_PREVIEW) {
            val bitmap = photoBitmap
            if (bitmap != null) {
                setPreviewBitmap(bitmap)
            }
        }
        // Only preview and blur modes get swipe gestures; the card view's bottom margin is zeroed
        // there.
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_BLUR) {
            gestureDetector = GestureDetector(context, gestureListener)
            insetsView?.setOnTouchListener(touchListener)
            val cardView = view.findViewById<View>(R.id.card_view) as ViewGroup
            val layoutParams = cardView.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0)
                cardView.layoutParams = layoutParams
            }
        }
        this.taskGroup = taskGroup
        taskGroup.onFinishCallback = loadFinishListener
        taskGroup.start()
        updateHorizonButton()
    }

    /**
     * A null argument keeps the current bitmap but still recomputes pixelScale and completes
     * bitmapLoadTask. The old bitmap is recycled only when a different non-null bitmap replaces
     * it, and only after the view has the new one.
     */
    fun setPreviewBitmap(bitmap: Bitmap?) {
        AppLog.logMp(logTag, "onPreviewReady")
        val oldBitmap = photoBitmap
        val recycleBitmap = if (oldBitmap != null && bitmap != null && oldBitmap != bitmap) photoBitmap else null
        ViewUtils.postOnLayout(
            previewView
        ) {
            if (activity != null) {
                updateHorizonButton()
            }
        }
        previewView.setPreviewChanged {
            updateGlViewLayout()
        }
        if (bitmap != null) {
            photoBitmap = bitmap
            previewView.setPhoto(bitmap)
        }
        val currentBitmap = photoBitmap
        if (currentBitmap != null) {
            // Twenty-four hours span the bitmap width; for example, 1200 px gives 50 px per hour
            // of panning.
            pixelScale = currentBitmap.width / 24f
        }
        val bitmapLoadTask = bitmapLoadTask
        if (bitmapLoadTask != null && !bitmapLoadTask.isFinished) {
            bitmapLoadTask.done()
        }
        if (recycleBitmap != null) {
            recycleBitmap.recycle()
        }
        // The manifest stores the level in scaled pixels, while the view uses photo pixels; for
        // example, 900 with scale 1.5 becomes 600.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            previewView.setHorizonLevelListener(this)

            // load horizon level for PhotoView
            val photoData = photoData2
            val view = landscapeInfo2.manifest.defaultView
            val hasHorizon = view.isHorizonLevelSet
            var level: Float = view.horizonLevel.toFloat() / photoData.scale
            // With no stored level, the thumb starts mid-photo and is marked changed while the
            // real level loads.
            if (!hasHorizon) {
                // set middle so user knows we are working
                level = (checkNotNull(photoData.photo).height / 2).toFloat()
                previewView.setHorizonLevelChanged(true)
            }
            previewView.setHorizonLevel(level)
            if (!hasHorizon) {
                horizonPending = true
                loadHorizonLevel()
            }
            // If the renderer is already ready, nothing else will hide progress and splash for
            // this bitmap.
            if (ready) {
                hideProgress()
                hideSplash()
            }
        }
    }

    /**
     * Starts the chain loadLocation, then onLocationReady, then createMomentModel, which ends with
     * firstTask completing. Location selection runs on the Clock thread.
     */
    private fun onSurfaceCreated() {
        AppLog.logMp(logTag, "onEvent: onSurfaceCreated")
        if (destroyed) {
            return
        }
        location = Location3(locationManager, "valdeRoPreview")
        Clock.thread().post { loadLocation() }
    }

    private fun loadLocation() {
        if (destroyed) {
            return
        }
        location.select("2640729") { onLocationReady() }
    }

    private fun onLocationReady() {
        if (destroyed) {
            return
        }
        createMomentModel()
    }

    /**
     * Returns false in modes without a detector (crop and horizon level), so the touch is not
     * consumed.
     */
    private fun onGestureTouch(v: View, event: MotionEvent): Boolean {
        return (gestureDetector?.onTouchEvent(event)) ?: false
    }

    private fun onCropButtonClick(view: View) {
        if (photoData2 == null) return
        onNextClicked()
    }

    /**
     * Converts the view level back to manifest units by multiplying by scale (for example, 600 ×
     * 1.5 = 900). The copy is written back each time, but applied only when commit is true.
     */
    private fun saveHorizonLevel(commit: Boolean) {
        if (photoData2 == null) return
        val photoData = photoData2

        // copy manifest, it could be modified in the landscape holder
        val manifest = landscapeInfo2.manifest.copy()
        // In debug builds this checks that the copy matches the original in string form.
        if (DebugFlags.isDebug && landscapeInfo2.manifest.toString() != manifest.toString()) {
            throw IllegalStateException("manifests mismatch")
        }
        val view = manifest.defaultView
        view.horizonLevel = (previewView.getHorizonLevel() * photoData.scale).toInt()
        landscapeInfo2.manifest = manifest
        if (commit) landscapeInfo2.apply()
    }

    /**
     * Only tall photos can leave room at the side. For example, with a photo area of 2000×1000 and
     * a 3000×4000 photo, the photo shows 750 px wide, leaving 1250 px for the button width plus
     * two margins.
     */
    private fun canShowSideButton(): Boolean {
        val photo = previewView.getPhoto() ?: return false
        if (photo.height <= photo.width) {
            // not a tall photo
            return false
        }
        val root = view ?: return false
        val photoArea = root.findViewById<View>(ViewIds.photoArea) ?: return false
        val sideButton = photoArea.findViewById<View>(IdRes.sideButton) ?: return false
        sideButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val buttonWidth = sideButton.measuredWidth
        val margin = resources.getDimensionPixelSize(DimenRes.margin) * 2
        val photoWidthInView = (photoArea.height.toFloat() / photo.height * photo.width).toInt()
        val freeSpaceWidth = photoArea.width - photoWidthInView
        return freeSpaceWidth >= buttonWidth + margin
    }

    /**
     * setupRenderer runs on the GL thread, so the hint is posted to the UI thread.
     */
    private fun showSwipeHint() {
        val t = Platform.instance().uiThread()
        t.post { showHint(lowerSection, LocaleManager.get("Swipe the screen to see weather changes over time")) }
    }

    /**
     * Runs on the GL thread after taskGroup finishes; momentModel has been created by then,
     * because the preload task joins the group only in createMomentModel. ready is set last, so
     * scroll handling and other users see landscapeNest only once it exists.
     */
    private fun setupRenderer() {
        val stage = checkNotNull(glView.renderer.stage())
        val renderer = glView.renderer
        val context = requireContext()
        val soundManager = AndroidSoundManager(context, "sound")
        landscapeContext = LandscapeContext(renderer, momentModel, soundManager)
        ProviderRegistry.register(landscapeContext)
        landscapeNest = ScreenController(landscapeContext)
        print("PreviewFragment, landscapeNest=$landscapeNest")
        stage.addChild(landscapeNest)
        updateViewport()
        // Removed in onDestroyView, which does so only when ready shows this line was reached.
        stage.onResize.add(stageListener)
        landscapeLoaded = true
        if (mode == Mode.MODE_PREVIEW) {
            showSwipeHint()
        }
        updateHorizon()
        ready = true
    }

    /**
     * Large screens that finish on exit use the bottom button; otherwise the blur panel's right
     * button is used, and the other one is hidden.
     */
    private fun setupBlurButton() {
        val useBottomButton = isFinishOnExit() && DeviceInfo.isLargeScreen()
        val root = view
        if (root == null) return
        val blurContainer = root.findViewById<View>(R.id.blur_container)
        val bottomButton = root.findViewById<View>(R.id.bottom_container).findViewById<View>(R.id.button)
        val rightButton = blurContainer.findViewById<Button>(R.id.right_button)
        ViewUtils.setVisible(bottomButton!!, useBottomButton)
        ViewUtils.setVisible(rightButton!!, !useBottomButton)
        val button = if (useBottomButton) bottomButton as Button else rightButton
        button.text = if (photoData2.isNewLandscape()) LocaleManager.get("Next") else LocaleManager.doneText()
        button.setOnClickListener { onNextClicked() }
    }

    /**
     * A NaN radius means no blur; otherwise the radius becomes radius × 24 + 1, so 0.5 gives 13.
     */
    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        AppLog.logMp(logTag, "onPhotoDataLoaded")
        val info = checkNotNull(photoData.landscapeInfo)
        val blurRadius = info.defaultView.manifest.maskBlurRadius
        val photo = checkNotNull(photoData.photo)
        if (!blurRadius.isNaN()) {
            blurParams = BlurParams(
                blurRadius * 24 + 1,
                info.defaultView.manifest.maskBlurScale
            )
        }
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val mask = checkNotNull(photoData.mask)
            setPreviewBitmap(composeMask(photo, mask, blurParams))
            showHint(lowerSection, LocaleManager.get("Set horizon level"))
            updateGuideLayout()
            updateHorizonThreshold()
            // The listener is removed before it is added so repeated loads do not register it
            // twice.
            previewView.removeOnLayoutChangeListener(layoutListener)
            // we need to track both updating layout and change of preview
            previewView.addOnLayoutChangeListener(layoutListener)
        } else if (mode == Mode.MODE_BLUR) {
            if (photoData.isNewLandscape()) {
                cropButton?.text = LocaleManager.get("Next")
                menuRes = R.menu.sky_eraser_forward
            } else {
                cropButton?.text = LocaleManager.doneText()
                menuRes = MenuResources.confirm
            }
        } else if (mode == Mode.MODE_PREVIEW && isRestored()) {
            if (photoBitmap == null && photoData.photo != null && photoData.mask != null) {
                // we need a preview
                val b = BitmapComposer.compose(ViewRotation.fromLandscape(info), photoData.photo, photoData.mask)
                setPreviewBitmap(b)
            }
        } else if (mode == Mode.MODE_CROP) {
            val needsPreviewBitmap = photoBitmap == null && photoData.photo != null && photoData.mask != null
            val wantSky = info.manifest.defaultView.wantSky
            // Runs when sky is not wanted but a photo exists, or when a preview still has to be
            // built; the GL view is hidden when no sky is wanted.
            if (!wantSky && photoData.photo != null || needsPreviewBitmap) {
                glView.visibility = if (!wantSky) View.INVISIBLE else View.VISIBLE
                pixelScale = cropContainer().width / 24f
                // A null bitmap keeps the current one and only finishes the bitmap task and layout
                // hooks.
                setPreviewBitmap(null)

                val mask = photoData.mask
                if (mask != null) {
                    composeMask(photo, mask, blurParams)
                }
                cropButton?.text = LocaleManager.doneText()
                previewView.setInCropMode(true)
            }
        }
        // Rebuilds the menu so a menuRes set above takes effect.
        activity?.invalidateOptionsMenu()
        onPostLoad()
    }

    /**
     * Orientation decides which horizon button fits, so it is chosen again after layout; the blur
     * button is picked again for the same reason.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ViewUtils.postOnLayout(
            previewView
        ) { updateHorizonButton() }
        if (mode == Mode.MODE_BLUR) {
            setupBlurButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        // clear() comes first so repeated calls do not stack menu items.
        if (menuRes > 0) inflater.inflate(menuRes, menu) else inflater.inflate(
            MenuResources.empty,
            menu
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(
            R.layout.preview_layout,
            container,
            false
        )
        // Reset here so async callbacks work again for a newly created view.
        destroyed = false
        return view
    }

    /**
     * The horizon task is detached before destroyed is set, so no callback lands afterwards. The
     * GL thread is stopped before the landscape, model and location are disposed, and each one is
     * checked with isInitialized because the async chain may not have reached it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val loadTask = loadTask
        if (loadTask != null) {
            loadTask.onFinishSignal.removeAll()
            loadTask.cancel()
            this.loadTask = null
        }
        previewView.setPreviewChanged(null)
        destroyed = true
        blurProcessor?.dispose()
        if (!::glView.isInitialized) return
        val parent = (glView.parent as ViewGroup)
        parent.removeView(glView)
        if (glView.renderer.isStarted()) {
            val threadController =
                glView.renderer.threadController() as AbstractGLThreadController
            threadController.stop(true)
        }
        if (::landscapeNest.isInitialized) {
            val landscapeNest = landscapeNest
            // The resize listener was added only in setupRenderer, which also set ready.
            if (ready) glView.renderer.stage()?.onResize?.remove(stageListener)
            landscapeNest.dispose()
        }
        if (::momentModel.isInitialized) {
            momentModel.dispose()
        }
        if (::location.isInitialized) {
            location.dispose()
        }
        glView.release()
        ready = false
    }

    /**
     * Items other than forward and done are left to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            goToMode()
        } else if (item.itemId == IdRes.done) {
            finishEditing()
        } else {
            return false
        }
        return true
    }

    /**
     * Asks for insets again so the listener set in initViews runs.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            previewView.requestApplyInsets()
        }
    }

    /**
     * Commits the horizon level before stopping, so the last drag is applied.
     */
    override fun onStop() {
        if (mode == Mode.MODE_HORIZON_LEVEL && photoData2 != null) {
            saveHorizonLevel(true)
            val view = landscapeInfo2.manifest.defaultView
            AppLog.logMp(logTag, "onStop: level=%d", view.horizonLevel)
        }
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        val li = layoutInflater
        if (mode == Mode.MODE_BLUR) {
            li.inflate(R.layout.blur_configuration_layout, cropContainer(), true)
            setupBlurButton()
        } else if (mode == Mode.MODE_CROP) {
            if (editorParams.logEvents) Analytics2.logEvent(
                "dse_crop",
                null
            )
            li.inflate(R.layout.cut_frame_fragment, cropContainer(), true)
            val button = cropContainer().findViewById<Button>(R.id.button)
            cropButton = button
            button?.setOnClickListener { onCropButtonClick(it) }
        }
        updateToolbar()
        blurProcessor =
            BlurProcessor(activity)
    }

    /**
     * Frees the bitmap and clears it from the view.
     */
    override fun recycle() {
        photoBitmap?.recycle()
        photoBitmap = null
        previewView.clearPhoto()
    }

    /**
     * Composes the photo with its mask, blurred by [blurParams] when given
     */
    protected fun composeMask(
        photo: Bitmap,
        mask: Bitmap,
        blurParams: BlurParams?
    ): Bitmap {
        // Requires blurProcessor, which is created in onViewCreated. The temporary blurred mask is
        // recycled after composing, crop mode always composes unrotated, and the call throws if
        // compose returns null.
        val blurProcessor = checkNotNull(blurProcessor)
        val blurredVariation: Bitmap =
            (if (blurParams != null) blurProcessor.blur(mask, blurParams.blurRadius, blurParams.blurScale) else null)
                ?: mask
        val rotation =
            if (mode == Mode.MODE_CROP) 0 else ViewRotation.fromLandscape(landscapeInfo2)
        val result = BitmapComposer.compose(
            rotation,
            photo,
            blurredVariation
        )
        if (blurredVariation != mask) {
            blurredVariation.recycle()
        }
        return result!!
    }

    /**
     * On post load event handler for subclasses
     */
    protected open fun onPostLoad() {
        // do nothing by default
    }

    /**
     * Follows the default view's wantSky setting, and is true when there is no photo data.
     */
    override fun isPhotoDataRequired(): Boolean {
        return if (photoData2 != null) checkNotNull(
            photoData2.landscapeInfo
        ).manifest.defaultView.wantSky
        else  /* want sky by default */
            true
    }

    /**
     * On start edit event handler for subclasses
     */
    protected open fun onEditStart() {
        // do nothing by default
    }

    /**
     * Preview mode needs photo data only after a restore, when it has to rebuild the bitmap.
     */
    override fun requiresPhotoData(): Boolean {
        return if (mode != Mode.MODE_PREVIEW) super.requiresPhotoData() else isRestored()
    }

    private fun cropContainer(): ViewGroup {
        return requireView()
            .findViewById(R.id.crop_view_container)
    }

    /*
     Lower section is used to position controls that need space AFTER the photo
     */
    private val lowerSection: ViewGroup
        get() {
            // Horizon and blur modes use guide_section, while preview and crop use
            // preview_guide_section; it throws if there is no view or no section.
            val root = requireView()
            return when (mode) {
                Mode.MODE_HORIZON_LEVEL -> root.findViewById<ViewGroup>(R.id.guide_section)!!
                Mode.MODE_PREVIEW -> root.findViewById<ViewGroup>(R.id.preview_guide_section)!!
                Mode.MODE_CROP -> root.findViewById<ViewGroup>(R.id.preview_guide_section)!!
                else -> root.findViewById<ViewGroup>(R.id.guide_section)!!
            }
        }

    private val horizonPositionValue: Int
        /**
         * @return Y position of the horizon in the view, or -1 when the mode has none
         */
        get() {
            // In preview mode the horizonLevel argument (defaulting to the bitmap height, the
            // bottom edge) is mapped into view coordinates. In horizon mode the thumb position is
            // used. Other modes give -1, which updateHorizon skips.
            val horizonLevel: Float
            if (mode == Mode.MODE_PREVIEW) {
                val arguments = requireArguments()
                val photoBitmap = checkNotNull(photoBitmap)
                val fs = floatArrayOf(
                    0f,
                    arguments.getInt(
                        "horizonLevel",
                        photoBitmap.height
                    ).toFloat()
                )
                previewView.getPhotoToView().mapPoints(fs)
                horizonLevel = fs[1] // map photo offset to screen
            } else if (mode == Mode.MODE_HORIZON_LEVEL) {
                horizonLevel = previewView.getThumbVerticalPosition()
            } else {
                return -1
            }
            return horizonLevel.toInt()
        }

    override fun getToolbarTitle(): String {
        return when (mode) {
            Mode.MODE_HORIZON_LEVEL -> LocaleManager.get("Horizon Level")
            Mode.MODE_CROP -> LocaleManager.get("Pan and Crop")
            Mode.MODE_BLUR -> if (photoData2.isNewLandscape()) LocaleManager.get("Sky edge") else LocaleManager.get(
                "Edit Landscape"
            )

            else -> LocaleManager.get("Preview")
        }
    }

    /**
     * The base class gets first chance. Blur or crop with unsaved changes starts a save; an
     * existing landscape with a modified preview starts one with skyRequested set.
     */
    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) {
            return true
        }
        val photoData = photoData2
        if (mode == Mode.MODE_BLUR && isSaveOnExit() && isDirty()) {
            onEditStart()
            checkStoragePermission(true)
            return true
        }
        if (mode == Mode.MODE_CROP && isSaveOnExit() && isDirty()) {
            onEditStart()
            checkStoragePermission(true)
            return true
        }
        if (photoData != null && !photoData2.isNewLandscape()) {
            if (previewView.isModified() && isSaveOnExit()) {
                skyRequested = true
                checkStoragePermission(true)
                return true
            }
        }
        return false
    }

    /**
     * Must be called before the view is created for the layout choices to follow it.
     */
    fun setMode(mode: Mode) {
        this.mode = mode
    }

    /**
     * Only stores the bitmap; initViews shows it in preview mode.
     */
    fun setPhotoBitmap(photoBitmap: Bitmap?) {
        this.photoBitmap = photoBitmap
    }

    /**
     * Intermediate drag values update the manifest without applying it; the final value applies
     * it.
     */
    override fun onHorizonLevelChanged(level: Float, finalValue: Boolean) {
        saveHorizonLevel(finalValue)
        updateSkyHorizon()
        updateGuideLayout()
    }

    /**
     * Crop mode reports a cancel unless the photo was saved or editing was finished; in test mode
     * that cancel path fails a check. Other modes report a cancel only after a back-press save.
     */
    protected override fun hideProgressAfterUpdate() {
        if (mode == Mode.MODE_CROP) {
            if (!isPhotoSaved() && !finishedEditing) {
                check(!DebugFlags.isTestMode)
                viewModel.onEditCancelled()
            } else {
                viewModel.onEditFinished()
            }
        } else {
            if (skyRequested) {
                viewModel.onEditCancelled()
            } else {
                viewModel.onEditFinished()
            }
        }
        super.hideProgressAfterUpdate()
    }

    /**
     * Places the guide a margin above the bottom buttons, or above the photo area's bottom when
     * the side button is hidden. It then moves the guide above the thumb if they would overlap.
     * For example, with buttons at 1500, margin 16 and guide 100, the guide goes to 1384; a thumb
     * at 1400 of size 40 reaches 1420, so the guide moves to 1400 - 20 - 16 - 100 = 1264.
     */
    private fun updateGuideLayout() {
        val root = requireView()
        val itemView = root.findViewById<View>(R.id.bottom_container)
        if (itemView == null) {
            // no buttons
            return
        }
        itemView.getLocationInWindow(locationBuffer)
        val sideButton = itemView.findViewById<View>(IdRes.sideButton)
        lowerSection.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val guideHeight = lowerSection.measuredHeight
        val offset = resources.getDimensionPixelSize(DimenRes.margin)

        lowerSection.translationY = itemView.top.toFloat() - offset.toFloat() - guideHeight.toFloat()
        if (!ViewUtils.isVisible(sideButton!!)) {
            // buttons are under picture
            val lower = root.findViewById<View>(ViewIds.photoArea)
            lowerSection.translationY = lower.height - offset.toFloat() - guideHeight.toFloat()
        }

        // check when guide section lands directly on the thumb
        val thumbVerticalPosition: Float = previewView.getThumbVerticalPosition()
        if (thumbVerticalPosition + previewView.getThumbSize() / 2 >= lowerSection.translationY) {
            lowerSection.translationY =
                thumbVerticalPosition - previewView.getThumbSize() / 2 - offset.toFloat() - guideHeight.toFloat()
        }
    }

    /**
     * The thumb may not rise above the photo's top edge plus one margin.
     */
    private fun updateHorizonThreshold() {
        val offset = resources.getDimensionPixelSize(DimenRes.margin)
        val photoRect: RectF = previewView.getPhotoRect()
        previewView.setMaxHorizonThreshold(photoRect.top.toInt() + offset)
    }

    /**
     * Before setupRenderer there is no landscapeNest; setupRenderer calls updateHorizon itself.
     */
    private fun updateSkyHorizon() {
        if (landscapeLoaded) {
            updateHorizon()
        } else {
            // do nothing, comes later
            AppLog.logMp(logTag, "updateSkyHorizon: stage NOT loaded yet")
        }
    }

    /**
     * A zero-width stage is not yet sized, so the viewport waits for the resize listener.
     */
    private fun updateViewport() {
        val stage = glView.renderer.stage()
        if (stage.width() == 0) return
        // use full size of the stage
        landscapeNest.setViewport(
            0f,
            0f, stage.width().toFloat(), stage.height().toFloat()
        )
    }

    /**
     * Send new horizon level to [Landscape]
     */
    private fun updateHorizon() {
        // Subtracts the GL view's vertical offset to get GL coordinates. Negative results,
        // including the -1 for modes without a horizon, are not sent. The landscape is changed
        // only on its own thread.
        val horizonPosition = horizonPositionValue
        val previewOffsetY = glView.translationY.toInt()
        val horizonLevel = horizonPosition - previewOffsetY
        if (horizonLevel < 0) {
            return
        }
        val landscape = landscapeNest.landscape
        if (!landscapeNest.threadController.isCurrentThread) {
            landscapeNest.threadController.post { applyHorizonTask(landscape, horizonLevel) }
        } else {
            saveHorizonToLandscape(landscape, horizonLevel)
        }
    }

    /**
     * Keeps the posted work as a named method.
     */
    private fun applyHorizonTask(landscape: Landscape, horizonLevel: Int) {
        saveHorizonToLandscape(landscape, horizonLevel)
    }

    /**
     * The manifest is copied, changed, assigned and applied, and the landscape is invalidated even
     * when it has no info.
     */
    private fun saveHorizonToLandscape(landscape: Landscape, horizonLevel: Int) {
        val info = landscape.info()
        if (info != null) {
            val manifest = info.manifest.copy()
            manifest.defaultView.horizonLevel = horizonLevel
            info.manifest = manifest
            info.apply()
        }
        landscape.invalidate()
    }

    /**
     * Asynchronously load the horizon level of the photo
     */
    private fun loadHorizonLevel() {
        // Precondition: no load is running. Progress stays shown until onHorizonLevelLoaded, and
        // the finish is handled only once.
        AppLog.logDebug(logTag, "loadHorizonLevel:")
        check(loadTask == null)
        showProgress()
        val photoData = editorModel.photoData
        val e: Task2 = HorizonLoadTask(photoData)
        e.onFinishSignal.once { event: TaskEvent ->
            this.onHorizonLevelLoaded(
                event
            )
        }
        loadTask = e
        e.start()
    }

    /**
     * Converts the loaded manifest level into view units. Progress is hidden only when the
     * renderer is ready; otherwise handlePreloadFinish handles it once horizonPending is false.
     */
    private fun onHorizonLevelLoaded(event: TaskEvent) {
        AppLog.logDebug(logTag, "onHorizonLevelLoaded:")
        loadTask = null
        val view = landscapeInfo2.manifest.defaultView
        previewView.setHorizonLevel(view.horizonLevel.toFloat() / photoData2.scale)
        updateSkyHorizon()
        horizonPending = false
        if (ready) {
            hideProgress()
            hideSplash()
        }
    }

    /**
     * Must be called after the location is loaded
     */
    private fun createMomentModel() {
        // In horizon mode the moment is set to the start of the local day plus the current
        // season's time offset.
        momentModel = MomentModel(location, "Preview moment model")
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val offset = momentModel.seasonModel.current().timeOffset()
            // keep time of the day
            val dayStart = TimeUtils.startOfDay(momentModel.moment.localTime())
            val millis = TimeUtils.toMillis(dayStart) + offset
            momentModel.moment.setTime(millis)
            momentModel.moment.invalidate()
        }

        // load Landscape asynchronously
        val e = YoStage.instance().repository().createPreloadTask()
        // The preload task joins before firstTask is completed, so the group still waits for it.
        taskGroup?.add(e)

        val t = Platform.instance().uiThread()
        t.post { this.finishLoadTask() }
    }

    private fun finishLoadTask() {
        firstTask?.done()
    }

    /**
     * Both buttons are hidden first, and then exactly one is shown. The side preview button is
     * used only on large landscape-orientation screens where canShowSideButton finds room.
     */
    private fun updateHorizonButton() {
        if (mode != Mode.MODE_HORIZON_LEVEL) return
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val root = requireView()
        val previewButton = root.findViewById<View>(R.id.preview_container)
            .findViewById<Button>(R.id.button)
        ViewUtils.setVisible(previewButton!!, false)
        val bottomButton = root.findViewById<View>(R.id.bottom_container)
            .findViewById<Button>(R.id.button)
        ViewUtils.setVisible(bottomButton!!, false)
        val button =
            if (isLandscape && DeviceInfo.isLargeScreen() && canShowSideButton()) previewButton else bottomButton
        ViewUtils.setVisible(button, true)
        button.setOnClickListener {
            if (photoData2 != null) onNextClicked()
        }
        val info = checkNotNull(photoData2.landscapeInfo)
        val view = info.manifest.defaultView
        if (photoData2.isNewLandscape() && view.wantSky) {
            button.text = LocaleManager.get("Next")
            menuRes = R.menu.sky_eraser_forward
        } else {
            button.text = LocaleManager.doneText()
            menuRes = MenuResources.confirm
        }
    }

    /**
     * finishedEditing is set before the permission check so the later completion is reported as a
     * finish.
     */
    private fun finishEditing() {
        if (isDirty()) onEditStart()
        finishedEditing = true
        checkStoragePermission(false)
    }

    /**
     * Go the next mode
     */
    private fun goToMode() {
        // Dirty state triggers onEditStart before the view model opens the step for the current
        // mode; preview mode opens nothing.
        if (isDirty()) onEditStart()
        when (mode) {
            Mode.MODE_HORIZON_LEVEL -> viewModel.openStep(ValdeRoType.HORIZON_LEVEL)
            Mode.MODE_CROP -> viewModel.openStep(ValdeRoType.CROP)
            Mode.MODE_BLUR -> viewModel.openStep(ValdeRoType.OUTLINE)
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Only horizon mode has a guide to reposition on layout changes.
     */
    private fun onLayoutChanged(v: View) {
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            updateGuideLayout()
        }
    }

    /**
     * Mask blur settings
     * @param blurRadius blur radius in pixels
     * @param blurScale mask blur scale from the landscape manifest
     */
    class BlurParams(val blurRadius: Float, val blurScale: Float)

    companion object
}
