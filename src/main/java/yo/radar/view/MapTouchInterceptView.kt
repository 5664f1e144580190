/*
 * Watches touches passing to its child map without taking them. It emits onTileClick when a press
 * accepted by the hitTest callback is released before moving past the touch slop. A down records
 * the hit and its point, a move compares against that point, and an up emits the raw event.
 * Listeners are dropped on detach.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import app.analytics.Logger
import graphics.math.Vec2
import rs.core.event.FunctionSignal

class MapTouchInterceptView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
	/**
	 * Tells whether a touch hits a tile
	 */
	@JvmField
	var hitTest: ((MotionEvent) -> Boolean)? = null
	private var tileHit = false
	/**
	 * Filled from ViewConfiguration in init; it is the distance a finger may drift before the
	 * press stops counting as a tap.
	 */
	private var touchSlop = 0

	/**
	 * Touch point of the current tile hit
	 */
	private var tileTouch: Vec2? = null
	@JvmField
	val onTileClick = FunctionSignal()

	private fun initTouchSlop() {
		touchSlop = ViewConfiguration.get(context).scaledTouchSlop
	}

	private fun resetInterception() {
		Logger.debug(TAG, "resetInterceptionStatus")
		tileHit = false;
		tileTouch = null;
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		// Listeners are cleared here, so they must be added again if the view is reattached.
		onTileClick.removeAll()
	}

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		when (ev.action) {
			MotionEvent.ACTION_DOWN -> {
				val hitTest = hitTest
				if (hitTest != null) {
					tileHit = hitTest.invoke(ev)
					if (tileHit) {
						tileTouch = Vec2(ev.x, ev.y)
						Logger.debug(TAG, "onInterceptTouchEvent: tile hit")
					}
				}
			}
			MotionEvent.ACTION_MOVE -> {
				if (!tileHit) return false
				val tt = checkNotNull(tileTouch)
				val dx = Math.abs(ev.x - tt.values[0])
				val dy = Math.abs(ev.y - tt.values[1])
				val sl = touchSlop
				// Either axis reaching the slop cancels the tap; with a slop of 24 px, a 30 px
				// move to the right clears the hit, so the later up emits nothing.
				if (dx >= sl || dy >= sl) {
					Logger.debug(TAG, "onTouch: tile touch cancel")
					resetInterception()
				} else {
					tt.values[0] += dx
					tt.values[1] += dy
				}
			}
			MotionEvent.ACTION_UP -> {
				if (!tileHit) return false
				Logger.debug(TAG, "onTouch: tile click performed")
				onTileClick.emit(ev)
			}
		}
		// Returning false keeps every event flowing to the children, so they still receive the
		// whole gesture.
		return false
	}

	companion object {
		private const val TAG = "YoRadar::MapTouchInterceptView"
	}

	init {
		initTouchSlop()
	}
}
