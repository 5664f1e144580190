/*
 * Inflates a horizontal bar holding a play button and a timeline seek bar, and routes touches that
 * land on or around the seek bar's ruler to the timeline. When enabled, onInterceptTouchEvent
 * captures a down over that area and sets touchCaptured. The bar's own touch listener then feeds
 * handleTouch, which starts, updates and ends the timeline touch while the flag holds. An up
 * clears the flag, and handleTouch also ends the timeline touch when an up arrives off the seek
 * bar.
 */
package yo.radar.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.analytics.Logger
import yo.app.R

class RadarTimeControlBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
	private var touchCaptured = false
	/**
	 * While false, onInterceptTouchEvent lets every event pass to the children.
	 */
	private var interceptEnabled = false

	/**
	 * Check if touch point belongs to seekBar
	 */
	private fun isTouchOnSeekBar(ev: MotionEvent): Boolean =
			if (timeLineSeekBar.consumesTouch(ev)) false else {
				// When the timeline consumes the touch itself, the area check is skipped and false
				// is returned, leaving the event to the child.
				val sb = timeLineSeekBar.seekBarWithLabel.seekBar
				val l = IntArray(2)

				getLocationOnScreen(l)
				val tl = IntArray(2)

				sb.getLocationOnScreen(tl)
				// Padding is added so the coordinates mark where the ruler's drawing starts, not
				// the view's edge.
				tl[0] += sb.paddingLeft
				tl[1] += sb.paddingTop
				// Screen coordinates where the ruler starts inside the seek bar
				val seekBarLeft = tl[0].toFloat()
				val seekBarTop = tl[1].toFloat()
				// Check the gaps above and below the ruler and beside it within the seek bar section
				val topGap = ev.getRawY() < seekBarTop && ev.getRawY() > l[1]
				val rulerHit = ev.getX() > seekBarLeft && ev.getX() < seekBarLeft + timeLineSeekBar.seekBarWithLabel.axisWidth
				val bottomGap = ev.getRawY() > seekBarTop + sb.height && ev.getRawY() < seekBarTop + height
				val ss = seekBarSection
				ss.getLocationOnScreen(tl)
				val leftGap = ev.getRawX() <= seekBarLeft && ev.getRawX() >= tl[0]
				val rightGap = ev.getRawX() >= seekBarLeft + timeLineSeekBar.seekBarWithLabel.axisWidth && ev.getRawX() <= tl[0] + ss.width
				// The side gaps count only within the vertical span of the seek bar section.
				val vGap = ev.getRawY() >= tl[1] && ev.getRawY() <= tl[1] + ss.height

				// A hit needs either a gap above or below the ruler within the ruler's width, or a
				// gap beside the ruler within the section's height.
				topGap && rulerHit || bottomGap && rulerHit || leftGap && vGap || rightGap && vGap
			}

	private val seekBarSection: View
		/**
		 * Looked up on every access rather than cached.
		 */
		@SuppressLint("WrongViewCast") private get() = findViewById(R.id.seek_bar_section)

	fun handleTouch(ev: MotionEvent): Boolean {
		if (touchCaptured) {
			if (isTouchOnSeekBar(ev)) {
				Logger.debug(TAG, "onTouch: action=%d", ev.action)
				when (ev.action) {
					MotionEvent.ACTION_DOWN -> {
						timeLineSeekBar.startTouch()
						timeLineSeekBar.processTouch(ev)
						return true
					}
					MotionEvent.ACTION_MOVE -> {
						timeLineSeekBar.processTouch(ev)
						return true
					}
					MotionEvent.ACTION_UP -> {
						touchCaptured = false
						timeLineSeekBar.endTouch()
						return true
					}
				}
			}
			// Off the seek bar, an up still ends the capture so the timeline is not left
			// mid-touch.
			if (ev.action == MotionEvent.ACTION_UP) {
				touchCaptured = false
				timeLineSeekBar.endTouch()
			}
		}
		// Every other case returns false so the event falls through.
		return false
	}

	/**
	 * @return play button
	 */
	val playButton: RadarPlayButton
		get() = findViewById(R.id.btn_action)

	/**
	 * @return Time line
	 */
	val timeLineSeekBar: TimeLineSeekBar
		get() = findViewById(R.id.sb_current_time)

	/**
	 * Capture event only if it is over seekBar
	 */
	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		if (!interceptEnabled) {
			return false
		}
		// Once this returns true for a down, Android sends the rest of the gesture to this view's
		// touch handling without calling here again, so the reset below does not cut off a
		// captured gesture.
		when (ev.action) {
			MotionEvent.ACTION_DOWN -> {
				if (isTouchOnSeekBar(ev)) {
					Logger.debug(TAG, "onInterceptTouchEvent: intercepting action=%d", ev.action)
					touchCaptured = true

					return (true)
				}
			}
			MotionEvent.ACTION_UP -> {
				touchCaptured = false
				return false
			}
		}
		// Any other action, or a down off the seek bar, clears the capture and passes the event
		// on.
		touchCaptured = false
		return false
	}

	/**
	 * Create interface
	 */
	init {
		orientation = LinearLayout.HORIZONTAL
		gravity = Gravity.CENTER
		// With attachToRoot set to true, the inflated children are added to this bar, and the
		// findViewById getters rely on that.
		LayoutInflater.from(context).inflate(R.layout.view_radar_time_control_bar, this, true)
		// Every touch on the bar reaches handleTouch, which acts only while touchCaptured is set.
		setOnTouchListener { _: View?, motionEvent: MotionEvent ->
			handleTouch(
					motionEvent
			)
		}
	}

	/**
	 *
	 * @param visible True - make play button visible
	 */
	fun setPlayVisible(visible: Boolean) {
		// Unlike INVISIBLE, GONE also frees the button's space in the layout.
		playButton.setVisibility(if (visible) View.VISIBLE else View.GONE)
	}

	companion object {
		private const val TAG = "YoRadar::RadarTimeControlBar"
	}
}
