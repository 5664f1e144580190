/*
 * Holds a render stage, a FocusManager and a property map, and batches validation of controls.
 * scheduleValidation queues a control once and resumes a lazily created ThreadBoundJob, which
 * later runs validateAllControls. That pass takes the whole pending list, climbs from each queued
 * control to its root and validates the root's tree depth-first, striking visited controls from
 * the list so a shared tree is handled once. dispose drops the stage and focus manager, calls
 * flush on the job and empties the queue, after which requireController throws.
 */
package app.button

import display.DisplayDensity
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.p
import rs.core.severe
import rs.core.thread.ThreadBoundJob
import rs.lib.mp.pixi.DpiScale
import rs.lib.mp.pixi.RenderStage
import runtime.Clock

/**
 * Keeps the UI state of a stage and validates the scheduled controls in batches.
 */
open class ControlValidator(stage: RenderStage) {
  /**
   * Null until assigned from outside; requireLayout and fontManager throw IllegalStateException
   * while it is null.
   */
  var layout: ControlRegistry? = null

  private var _stage: RenderStage? = null
  val stage: RenderStage?
    get() = _stage

  val controller: FocusManager?
    get() = _controller

  private var _controller: FocusManager? = null
  /**
   * Created on the first scheduleValidation and reused; dispose resets it, so a later schedule
   * builds a new job.
   */
  private var validationThread: ThreadBoundJob? = null
  private var pendingControls: ArrayList<RsControl>? = null
  val changeEvent = FunctionSignal()
  var properties: HashMap<String, Any?> = HashMap()

  init {
    _stage = stage
    _controller = FocusManager(this)
  }

  fun scheduleValidation(control: RsControl) {
    // The job name embeds the name of the thread that first schedules.
    val validationThread = validationThread ?: ThreadBoundJob(this::validateAllControls, "RsControl.validateAllControls(), thread=" + Clock.threadName()).also { this.validationThread = it }
    val pendingControls = pendingControls ?: ArrayList<RsControl>().also { pendingControls = it }
    // A control already queued is neither added again nor causes another resume.
    val index = pendingControls.indexOf(control)
    if (index != -1) return
    pendingControls.add(control)
    validationThread.resume()
  }

  open fun dispose() {
    _stage = null
    _controller?.clear()
    _controller = null
    validationThread?.flush()
    validationThread = null
    pendingControls?.clear()
    pendingControls = null
  }

  open fun clearListeners() {
    changeEvent(this)
  }

  /**
   * Read on each access, with nothing cached.
   */
  val densityDpi: Int get() = DisplayDensity.instance.dpi()
  val densityScale: Float get() = DpiScale.instance.scale(densityDpi)

  // Read under these names as well: the pixel size of one dp.
  @get:JvmName("dpiScaleValue")
  val dpiScale: Float
    get() = densityScale

  fun getDpiScale(): Float = densityScale

  fun getDensity(): Float = densityScale

  val scale: Float
    get() = densityScale

  // The font styles the controls are made with.
  val fontManager: ControlRegistry
    get() = requireLayout
  val requireController: FocusManager get() = checkNotNull(_controller)
  val requireLayout: ControlRegistry get() = checkNotNull(layout)

  fun getFloatProperty(name: String?): Float {
    if (name == null) return Float.NaN
    // A missing or null-valued key gives 1f, while a present non-Float value gives NaN:
    // properties["w"] = 2 (an Int) yields NaN, an absent "w" yields 1f.
    val value = getProperty(name) ?: return 1f
    return if (value is Float) value as Float else Float.NaN
  }

  open fun getIntProperty(name: String?): Int {
    if (name == null) return -1
    // Unlike getFloatProperty, a missing key gives -1, the same as a non-Int value.
    val value = getProperty(name)
    return if (value is Int) value as Int else -1
  }

  fun getProperty(key: String): Any? {
    return properties[key]
  }

  /**
   * Validates the pending control trees, warning after too many passes and giving up after 200.
   */
  private fun validateAllControls() {
    // Detaching the list first means controls scheduled during this pass go into a fresh queue and
    // resume the job again, instead of changing this list mid-loop.
    val controls = pendingControls ?: return
    pendingControls = null
    if (controls.size == 0) return
    var isWarning = false
    // After 20 passes that leave controls queued, countdown reaches 180 and every further pass
    // records a warning; at 200 passes the loop stops, and anything still queued is dropped
    // because the field was already cleared.
    var countdown: Int = 200
    while (true) {
      val control = controls[0]
      // A control no longer on a stage is dropped unvalidated.
      if (control.stage != null) {
        validateControlTree(controls, findRootControl(control))
      } else {
        controls.removeAt(0)
      }
      if (controls.size == 0) break
      countdown--
      if (countdown <= 180) {
        Logger.recordException(IllegalStateException("WARNING: UiManager.validateAllControls(), too many iterations, count=" + (200 - countdown)))
        isWarning = true
      }
      if (countdown == 0) {
        Logger.recordException(IllegalStateException("Infinite loop, terminated"))
        break
      }
    }
    if (isWarning) p("validateAllControls done")
  }

  /**
   * Returns the top most parent of an enclosed child control
   */
  private fun findRootControl(value: RsControl): RsControl {
    // The climb stops at a null or non-RsControl parent, so the result is the highest RsControl
    // ancestor, or value itself.
    var control: RsControl? = value
    var parentControl: RsControl = value
    while (control != null) {
      control = control.parent as? RsControl?
      if (control != null) {
        parentControl = control
      } else {
        break
      }
    }
    return parentControl
  }

  private fun validateControlTree(controls: ArrayList<RsControl>, control: RsControl?) {
    // Removal happens before the null and disposed checks, so a disposed root still leaves the
    // queue.
    val index = controls.indexOf(control)
    if (index != -1) controls.removeAt(index)
    if (control == null) {
      severe("RsControl.validateControlTree(), control is null")
      return
    }
    if (control.isDisposed) return

    // performance optimization below vs. iterator (checked)
    if (control.parent != null) control.validate()
    val n = control.children.size
    for (i in 0 until n) {
      val child = control.children[i]
      // Non-RsControl children and everything below them are skipped.
      val childControl = child as? RsControl
      if (childControl != null) validateControlTree(controls, childControl)
    }
  }
}
