/*
 * Abstract renderable cloud sheet that keeps a cover gradient and a thread-bound job which runs
 * the subclass's doValidate. Subclasses supply sizing, offsets and playback, and stop and
 * applyCoverGradient both clear active, though only stop resumes the job. On dispose the job is
 * cancelled and flushed before the parent disposes.
 */
package app.sky.clouds

import gradient.GradientControlPoint
import rs.core.thread.ThreadBoundJob
import rs.lib.mp.pixi.GlRenderable
import color.AlphaColor
import kotlin.math.min

/**
 * Base class for double-bitmap cloud sheets.
 * Revalidation runs through a thread-bound job.
 */
abstract class DoubleBitmapCloudSheet : GlRenderable() {
  var isPlay = false
  /**
   * Set only by applyCoverGradient, so reading coverGradient before that call throws
   * UninitializedPropertyAccessException.
   */
  protected lateinit var _coverGradient: ArrayList<GradientControlPoint>
  val coverGradient: ArrayList<GradientControlPoint>
    get() = _coverGradient
  private val ticker = ThreadBoundJob(this::doValidate, "DoubleBitmapCloudSheet")
  protected var active: Boolean = true

  override fun doDispose() {
    // Cancel comes before flush, then super, so no queued validation runs against a disposed
    // sheet.
    ticker.cancel()
    ticker.flush()
    super.doDispose()
  }

  /**
   * Builds two control points, white with alpha 0 at position 128 and white with alpha 1 at 255;
   * min(1, 1) leaves the second alpha at 1.
   */
  fun createCoverGradient(): ArrayList<GradientControlPoint> {
    val white0 = AlphaColor(0xffffff, 0f)
    val white255 = AlphaColor(0xffffff, 1F)
    val result = ArrayList<GradientControlPoint>()
    result.add(GradientControlPoint(white0.color, 128f, white0.alpha))
    result.add(GradientControlPoint(white255.color, 255f, min(1F, white255.alpha)))
    return result
  }

  protected fun restartTicker() {
    ticker.resume()
  }

  protected abstract fun doValidate()

  abstract fun setSize(w: Int, h: Int)

  abstract fun setOffset(index: Int, x: Float, y: Float)

  abstract fun playAtWithScale(factor: Int, speed: Float)

  abstract fun stopAtWithScale(animationIndex: Int, frame: Float)

  fun stop() {
    active = false
    restartTicker()
  }

  fun stopAt(value: Int) {
    stopAtWithScale(value, 1f)
  }

  fun playAt(v: Int) {
    playAtWithScale(v, 1f)
  }

  /**
   * Stores the list itself and clears active without resuming the ticker.
   */
  fun applyCoverGradient(gradient: ArrayList<GradientControlPoint>) {
    _coverGradient = gradient
    active = false
  }

}
