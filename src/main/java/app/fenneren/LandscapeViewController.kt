/*
 * Decides which landscape view is on screen: a default view, and optionally a night view that is
 * cross-faded in over it or out of it. preloadViews must run first. It builds the default view
 * and, when findNightViewInfo returns a night entry, the night view too, adds their preload tasks
 * to the caller's task and shows a first view. After preloading, on attach and on landscape or
 * season updates, updateNightView decides whether the night view belongs on screen and either
 * starts its preload or calls fadeToView. A fade puts a texture snapshot of the night view on top,
 * onFadeFrame steps its alpha on each ticker frame, and when the alpha passes 0 or 1 the real
 * views are swapped and the snapshot is removed.
 */
package app.fenneren

import app.sky.landscape.SkyHorizon
import landscape4.UpdateDelta
import graphics.math.Vec2
import util.Interpolation
import landscape2.LandscapePart
import landscape2.LandscapeView
import app.analytics.Logger
import rs.core.print
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.landscape.LandscapeViewInfo

class LandscapeViewController : LandscapePart() {
    var defaultView: LandscapeView? = null
        private set
    /**
     * Created either by preloadViews or later by updateNightView; while it is null, every fade or
     * show request falls back to the default view.
     */
    private var nightView: FenneRenView? = null
    /**
     * Non-null only while a night preload is running; updateNightView returns early while it is
     * set, so at most one night preload is started at a time.
     */
    private var nightViewLoadTask: Task2? = null

    /**
     * Alpha change per millisecond of ticker time; at 0.01 a full fade takes 100 ms once the delay
     * has run out.
     */
    private var fadeSpeed = 0.0f
    /**
     * A non-null fadingView marks a fade in progress; fadeAlpha is kept between fades, so a fade
     * that is reversed midway continues from the alpha already reached.
     */
    private var fadingView: LandscapeView? = null
    private var fadeDisplay: TextureSprite? = null
    private var targetVisible = false
    private var fadeAlpha = 0f
    private var fadeTimeRemaining: Long = 0

    private val nightPreloadListener = ObjectEventListener<Any?> {
        onNightViewPreloadFinish(it as TaskEvent)
    }


    /**
     * Ends any fade first so the snapshot sprite is not left on stage; throws when there is no
     * night view.
     */
    private fun removeNightView() {
        removeFadeDisplay()
        landscape.viewsPart.removeChild2(nightView ?: throw NullPointerException("nightView is null"))
    }

    /**
     * The ticker passes a Number, but onFadeFrame reads its step from the ticker's deltaMs rather
     * than from this value.
     */
    private val fadeFrameListener = ObjectEventListener<Any?> { o ->
        val timeMs = (o as Number).toLong()
        onFadeFrame(timeMs)
    }

    /**
     * The night entry is looked up only while the ratio is below 1.5; the ratio getter at the end
     * of the file returns 1, so the lookup happens on every call, and it throws if landscape.info
     * is null.
     */
    private fun findNightViewInfo(): LandscapeViewInfo? {
        val ratio = context2.model.settings.ratio
        if (ratio < 1.5) {
            val manifest = checkNotNull(landscape.info)
            return manifest.findViewById(LandscapeViewInfo.ID_NIGHT)
        }
        return null
    }


    private fun onNightViewPreloadFinish(e: TaskEvent) {
        val task = e.task
        // Cleared before anything else so that the next updateNightView can build a new task; a
        // failed or cancelled preload leaves the views unchanged, and a detached controller waits
        // for onAttachShallow.
        nightViewLoadTask = null
        print("onNightViewPreloadFinish(), isCancelled=${task.isCancelled}, error=${task.error}")
        if (!task.isSuccess) return
        if (!this.attached) {
            return
        }
        updateNightView()
    }

    /**
     * Can be called with no fade active: it detaches the snapshot and its texture object unless
     * already disposed, clears the fade state and stops the per-frame listener.
     */
    private fun removeFadeDisplay() {
        fadeDisplay?.let {
            val parent = it.parent
            if (!it.isDisposed) {
                it.removeContent()
                if (parent != null) parent.removeChild(it)
                if (parent != null) parent.removeChild(it.textureSprite)
            }
        }
        fadeDisplay = null
        fadingView = null
        context2.stage.ticker.frameEvent.removeListener(fadeFrameListener)
    }

    private fun fadeToView(landscapeView: LandscapeView, duration: Long, visible: Boolean) {
        // Two early exits: a request in the same direction as a running fade is ignored, and with
        // no fade running it returns when whether the night view has a parent already equals
        // visible.
        val hasTransition = fadingView != null
        val hasVisibilityChange = (nightView?.parent != null) == visible
        if (hasTransition && targetVisible == visible) {
            return
        }
        if (!hasTransition && hasVisibilityChange) {
            return
        }

        // Only logs this inconsistent state; execution continues.
        if (landscapeView.parent == null && landscapeView.attached) {
            Logger.setBoolKey("fadingView.isDisposed", landscapeView.disposed)
            Logger.logException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val landscape = landscape
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        if (defaultView == landscapeView) throw IllegalStateException("Default view fade is not supported")

        val renderer = landscape.requireStage().renderer
        // When the renderer reports shouldDispatchDraw, no fade is run: the target view is shown
        // at once and the renderer is reinitialized.
        if (renderer.shouldDispatchDraw()) {
            if (visible) {
                showView(landscapeView)
            } else {
                showView(defaultView)
            }
            renderer.onInitialize()
            return
        }

        // A request that reverses a running fade only gets this far: it resets the delay and the
        // direction, and the frame listener keeps running.
        fadeTimeRemaining = duration
        targetVisible = visible
        // Starting a fade puts the default view in the views part (removing the fading view first
        // if the default was absent), then adds the fading view, then stacks a snapshot of the
        // fading view's display object on top at the current alpha.
        if (fadingView == null) {
            fadingView = landscapeView
            val viewsPart = landscape.viewsPart
            if (defaultView.parent == null) {
                if (landscapeView.parent != null) {
                    print("before removing fadingView")
                    viewsPart.removeChild2(landscapeView)
                }
                viewsPart.addChild2(defaultView)
            }
            if (landscapeView.parent == null) {
                if (landscapeView.attached) {
                    Logger.setBoolKey("fadingView.isDisposed", landscapeView.disposed)
                    Logger.logException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                    return
                }
                viewsPart.addChild2(landscapeView)
            }
            // Still detached after being added: throws, having logged its parent, name and preload
            // state for diagnosis.
            if (!landscapeView.attached) {
                Logger.setBoolKey("fadingView.hasParent", landscapeView.parent != null)
                Logger.setString("fadingView.name", landscapeView.name)
                Logger.setBoolKey("fadingView.isPreloaded", landscapeView.hasNoPreloadTask())
                throw IllegalStateException("fadingView is detached")
            }
            val textureSprite = TextureSprite()
            textureSprite.name = "fadeDisplay, fadingView.name=" + landscapeView.name
            textureSprite.setRenderEnabled(true)
            viewsPart.container.addChild(textureSprite)
            check(landscapeView.attached) { "fadingView is detached" }
            val dob = landscapeView.dob ?: throw IllegalStateException("fadingView.getDob() is null")
            textureSprite.setContent(dob)
            // Converting the origin gives the display object's global position; if that origin
            // lands at global y 120, the snapshot's texture sits at y -120.
            val p = Vec2()
            dob.localToGlobal(p, p)
            // shift the snapshot up by the view's global vertical offset
            textureSprite.textureSprite.y = -p.values[1]
            viewsPart.container.addChild(textureSprite.textureSprite)
            textureSprite.textureSprite.alpha = fadeAlpha
            fadeDisplay = textureSprite
            context2.stage.ticker.frameEvent.addListener(fadeFrameListener)
            return
        }
        // A second request during a fade must name the same view.
        check(fadingView == landscapeView) { "fadingView is not null" }
    }

    /**
     * While a delay remains, frames only count it down, and the frame that reaches zero also
     * returns; with a 1000 ms delay and 16 ms frames, the alpha starts moving on the 64th frame.
     */
    private fun onFadeFrame(time: Long) {
        val landscape = landscape
        val viewsPart = landscape.viewsPart
        val fadeDisplay = checkNotNull(fadeDisplay?.textureSprite)
        val defaultView = checkNotNull(defaultView)
        val fadingView = checkNotNull(fadingView)
        var isFaded = false
        val delta = (context2.stage.ticker.deltaMs).toLong()
        if (fadeTimeRemaining != 0L) {
            fadeTimeRemaining -= delta
            if (fadeTimeRemaining < 0) fadeTimeRemaining = 0
            return
        }
        if (targetVisible) {
            // we need fade-in alpha
            fadeAlpha += fadeSpeed * delta
            if (fadeAlpha > 1.0f) {
                fadeAlpha = 1.0f
                // Once fully faded in, the real night display object joins the container and the
                // default view is removed, so the snapshot can go.
                viewsPart.container.addChild(checkNotNull(fadingView.dob))
                viewsPart.removeChild2(defaultView)
                isFaded = true
                showView(fadingView)
            }
        } else {
            // fade-out alpha
            fadeAlpha -= fadeSpeed * delta
            if (fadeAlpha < 0.0f) {
                fadeAlpha = 0.0f
                // Once fully faded out, only the default view remains in the views part.
                viewsPart.removeChild2(fadingView)
                isFaded = true
                showView(defaultView)
            }
        }
        fadeDisplay.alpha = fadeAlpha
        if (isFaded) {
            removeFadeDisplay()
        }
    }


    private fun updateNightView() {
        if (!attached) return
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        val landscape = landscape

        val ratio = context2.model.settings.ratio
        // The ratio maps onto a fade speed between 0.001 and 0.01, and ratios above 10 override it
        // with 0.1.
        fadeSpeed = Interpolation.interpolate(ratio.toFloat(), 1.5f, 10.0f, 0.001f, 0.01f)
        if (ratio > 10) {
            fadeSpeed = 0.1f
        }


        val nightViewInfo = findNightViewInfo()

        // With a night entry, the night view is created if needed and its preload is started, with
        // the default view shown meanwhile; if no preload is needed, it fades in after a 1000 ms
        // delay when entranceMode is 0, otherwise at once.
        if (nightViewInfo != null && nightViewInfo.id == LandscapeViewInfo.ID_NIGHT) {
            var nightView = nightView
            if (nightView == null) {
                nightView = FenneRenView(landscape, nightViewInfo)
                nightView.init2()
                nightView.name = "view.night"
                this.nightView = nightView
            }

            // A pending preload's finish listener calls back here, so there is nothing more to do
            // now.
            if (nightViewLoadTask != null) {
                return
            }
            nightViewLoadTask = nightView.buildPreloadTask()

            print("nightViewLoadTask=$nightViewLoadTask")
            val task = nightViewLoadTask
            if (task != null) {
                task.onFinishSignal.add(nightPreloadListener)
                if (!task.isStarted) task.start()

                showView(defaultView)
            } else {
                // A view whose preload is still outstanding is not faded in.
                if (!nightView.hasNoPreloadTask()) return
                val duration = if (nightViewInfo.manifest.entranceMode == 0) 1000L else 0L
                fadeToView(nightView, duration, true)

            }

            return
        }

        // Without a night entry, an existing night view fades out with no delay; with none, the
        // default view is shown.
        val nightView = nightView
        if (nightView != null) {
            fadeToView(nightView, 0, false)
        } else {
            showView(defaultView)
        }

    }

    private fun showView(view: LandscapeView) {
        landscape.setView(view)
    }

    /**
     * Ends any fade, disposes views not already disposed and cancels a pending preload, then nulls
     * each field so later calls find nothing to act on.
     */
    override fun onDispose() {
        if (fadingView != null) {
            removeNightView()
        }

        nightView.let {
            if (it != null) {
                if (!it.disposed) {
                    it.dispose2()
                }
                nightView = null
            }
        }

        nightViewLoadTask.let {
            if (it != null) {
                it.cancel()
                nightViewLoadTask = null
            }
        }


        defaultView.let {
            if (it != null) {
                if (!it.disposed) {
                    it.dispose2()
                }
                defaultView = null
            }
        }

    }


    override fun onInit() {
        val landscape = landscape
        // A sky-only view stands in until preloadViews has built the real views.
        val sky = SkyHorizon(landscape)
        showView(sky)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Nothing to update until preloadViews has set the default view.
        if (defaultView == null) return
        if (delta.landscapeChanged || delta.seasonChanged) {
            updateNightView()
        }
    }

    /**
     * Throws if the landscape has no info, the info has no manifest, or the default view has no
     * manifest (logging the view count first). The night view is shown first when one exists,
     * otherwise the default view, and the combined preload task is appended to the caller's task.
     */
    fun preloadViews(landscapePreloadTask: CompositeTask) {
        val landscape = landscape
        val viewsSuite = CompositeTask()
        viewsSuite.name = "viewsPreloadTask"
        viewsSuite.onFinishSignal.add(ViewsPreloadListener(viewsSuite, this))
        val landscapeInfo = checkNotNull(landscape.info)
        check(landscapeInfo.hasManifest)
        val defaultViewInfo = landscapeInfo.defaultView
        if (defaultViewInfo.hasManifest) {
        } else {
            Logger.setInt("viewCount", landscapeInfo.views.size)
            error("Manifest missing")
        }
        val defaultView = FenneRenView(landscape, defaultViewInfo)
        defaultView.name = "view.default"
        // The manifest is told whether the context mode is 4.
        defaultView.setModeFlag(context2.mode == 4)
        defaultView.init2()
        val defaultViewPreloadTask = defaultView.buildPreloadTask()
        if (defaultViewPreloadTask != null) {
            viewsSuite.add(defaultViewPreloadTask)
        }

        this.defaultView = defaultView

        val nightViewInfo = findNightViewInfo()
        if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
            val nightView = FenneRenView(landscape, nightViewInfo)
            this.nightView = nightView
            nightView.name = "view." + nightViewInfo.id
            nightView.init2()
            val nightViewPreloadTask = nightView.buildPreloadTask()
            if (nightViewPreloadTask != null) {
                // preload night views(s)
                viewsSuite.add(nightViewPreloadTask)
            }
            showView(nightView)
        } else {
            showView(defaultView)
        }

        landscapePreloadTask.add(viewsSuite)
    }

    /**
     * Re-evaluates the night view on attach, which picks up a preload that finished while the
     * controller was detached.
     */
    override fun onAttachShallow() {
        super.onAttachShallow()
        if (defaultView == null) return
        updateNightView()
    }


    /**
     * Runs when the combined view preload finishes and re-evaluates the night view, unless the
     * preload failed or the controller has been disposed.
     */
    private class ViewsPreloadListener(
        val viewsTask: CompositeTask,
        val controller: LandscapeViewController
    ) : ObjectEventListener<Any?> {

        override fun onEvent(e: Any?) {
            e as TaskEvent
            if (!viewsTask.isSuccess) {
                return
            }
            if (controller.disposed) {
                return
            }
            controller.updateNightView()
        }


    }

    companion object {

    }
}

private fun LandscapePart.removeChild2(child: LandscapePart) {
    removeChild(child)
}

/** Initializes the part and its children (LandscapePart.init). */
private fun LandscapePart.init2() {
    init()
}

/** The view's manifest learns the context's mode (4: the view covers the whole stage). */
private fun LandscapeView.setModeFlag(value: Boolean) {
    viewInfo.manifest.setModeFlag(value)
}

private val TextureSprite.textureSprite: rs.lib.mp.pixi.TextureDisplayObject
    get() = getTextureSprite()

private fun Logger.ErrorLogger.setInt(key: String, value: Int) {
    setIntKey(key, value)
}


/**
 * How fast the moment's time runs against real time. PLACEHOLDER: nothing in the tree speeds the
 * moment up (no time-lapse), so it runs at real speed, 1: the night view is used and fades slowly.
 */
private val app.moment.LandscapeSettings.ratio: Float
    get() = 1f

/** A new landscape comes with a full update (the location's landscape change marks all). */
private val UpdateDelta.landscapeChanged: Boolean
    get() = allChanged

/** The season follows the date, so it can change only when the day does. */
private val UpdateDelta.seasonChanged: Boolean
    get() = dayChanged
