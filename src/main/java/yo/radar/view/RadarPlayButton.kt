/*
 * A single image button that switches between play and pause. Each click emits the signal for the
 * current state, then flips to the other state and icon. The button starts in the play state, and
 * both signals lose their listeners on detach.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import pelbevik.IconResources
import rs.core.event.ActionSignal

/**
 * Combined Play and Pause buttons
 */
class RadarPlayButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatImageButton(context, attrs, defStyle) {
	enum class ActionState {
		ACTION_PLAY, ACTION_PAUSE
	}
	@JvmField
	val playEvent = ActionSignal()
	@JvmField
	val pauseEvent = ActionSignal()

	/**
	 * Changes the state and icon without emitting any signal.
	 */
	fun setActionState(action: ActionState) {
		actionState = action
		val id = when (action) {
			ActionState.ACTION_PAUSE -> IconResources.pause
			ActionState.ACTION_PLAY -> IconResources.play
		}

		setImageResource(id)
	}

	/**
	 * Decides which action the next click performs; it stays in step with the icon only through
	 * setActionState.
	 */
	private var actionState: ActionState = ActionState.ACTION_PLAY

	init {
		setOnClickListener {
			toggleAction(actionState)
		}
		setActionState(ActionState.ACTION_PLAY)
	}

	private fun toggleAction(action: ActionState) {
		when (action) {
			ActionState.ACTION_PAUSE -> {
				pauseEvent.emit()
				setActionState(ActionState.ACTION_PLAY)
			}
			ActionState.ACTION_PLAY -> {
				playEvent.emit()
				setActionState(ActionState.ACTION_PAUSE)
			}
		}
	}

	/**
	 * Half transparency gives the disabled look; a disabled view delivers no clicks, so neither
	 * signal fires.
	 */
	fun disable() {
		setAlpha(0.5f)
		isEnabled = false
	}

	fun enable() {
		setAlpha(1f)
		isEnabled = true
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		playEvent.removeAll()
		pauseEvent.removeAll()
	}
}
