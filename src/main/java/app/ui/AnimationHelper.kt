/*
 * Runs slide-down and fade animations on one view and reports their progress through the onShown
 * and onHidden signals. The view is held through a weak reference, so every public method does
 * nothing once the view has been collected. fadeIn and fadeOut set the animating flag before
 * starting, and their listeners check it before changing visibility or emitting. fadeOutAndHide
 * works on any view with no instance, flag or signals involved.
 */
package app.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import app.analytics.Logger
import yo.app.R
import rs.core.event.FunctionSignal
import java.lang.ref.WeakReference

/**
 * Wrapper for common animations. Currently supports fade in, fade out and slide down from above.
 */
class AnimationHelper(view: View) {
    /**
     * Weak so the helper does not keep the view alive.
     */
    private var viewRef: WeakReference<View> = WeakReference(view)
    /**
     * Length in ms of the slide started by expand; it is read each time expand runs, so a change
     * applies to the next slide.
     */
    var expandDuration = 300L

    // Fade animation duration in milliseconds
    private var fadeDuration = 200L

    /**
     * onShown fires when the expand ends and after fadeIn ends; onHidden when fadeIn starts and
     * when fadeOut ends while animating is set.
     */
    var onShown = FunctionSignal()
    var onHidden = FunctionSignal()

    private val listeners = ArrayList<Any>()
    private var animating = false

    val isAnimating: Boolean
        get() = animating

    private fun expandView(view: View) {
        val height = view.height
        // A view not yet laid out has height zero and the slide would cover no distance, so it is
        // skipped and onShown is not emitted.
        if (height == 0) {
            Logger.log("AnimationHelper::", "expandView. Nothing to expand. Height is zero for $view")
            return
        }
        // Moves from one full view height above its place down to its place; for example, height
        // 120 slides from y -120 to 0.
        val animation = TranslateAnimation(0f, 0f, -height.toFloat(), 0f)
        animation.duration = expandDuration
        // Only the end callback matters here: it signals that the view is fully shown.
        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                onShown.emit(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        view.startAnimation(animation)
    }

    fun expand() {
        viewRef.get()?.let { view ->
            expandView(view)
        }
    }

    // Fading in animation  fade0
    fun fadeIn() {
        val view = viewRef.get() ?: return
        val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade0)
        animation.duration = fadeDuration
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // animating is set before startAnimation, so when fadeIn drives this listener the
                // guard passes and the view is revealed.
                if (!isAnimating) {
                    return
                }
                view.visibility = View.VISIBLE
                onHidden.emit(null)
            }

            override fun onAnimationEnd(animation: Animation) {
                onShown.emit(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // Kept hidden until the start callback sets it visible and emits onHidden.
        view.visibility = View.INVISIBLE
        animating = true
        view.startAnimation(animation)
    }

    // Fading out animation  fade1
    fun fadeOut() {
        val view = viewRef.get() ?: return
        val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade1)
        animation.duration = fadeDuration
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // Hides the view and emits onHidden only while the animating flag is set when the
                // fade ends.
                if (!isAnimating) {
                    return
                }
                view.visibility = View.INVISIBLE
                onHidden.emit(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // Must be set before startAnimation so the end callback's guard sees it.
        animating = true
        view.startAnimation(animation)
    }

    companion object {
        /**
         * Fades out the specified view and hides it when done.
         */
        fun fadeOutAndHide(view: View) {
            val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade1)
            // A fixed 500 ms, independent of fadeDuration.
            animation.duration = 500
            animation.interpolator = LinearInterpolator()
            animation.setAnimationListener(HideOnEndListener(view))
            view.startAnimation(animation)
        }

        /**
         * Holds a strong reference to the view until the animation ends.
         */
        private class HideOnEndListener(private val view: View): Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // GONE, unlike fadeOut's INVISIBLE, also frees the view's layout space.
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        }
    }
}
