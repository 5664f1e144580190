package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.locale.LocaleManager
import app.time.TimeUtils
import rs.core.event.ActionSignal
import support.ClockLayoutBuilder

/**
 * The radar time line: the frames' seek bar with the chosen time's label, the weather cells row
 * under it and a status line for loading and errors. A tap on an error status asks to load again
 * (retryEvent for the tiles, weatherRetryEvent for the weather).
 */
class TimeLineSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    enum class State {
        LOADING, LOADING_WEATHER, LOADED, ERROR, ERROR_LOADING_WEATHER
    }

    interface ProgressChangeListener : SeekBar.OnSeekBarChangeListener

    val seekBarWithLabel = SeekBarWithLabel(context)
    val weatherCellsBar = WeatherCellsBar(context)
    private val statusView = TextView(context)

    @JvmField
    val retryEvent = ActionSignal()
    @JvmField
    val weatherRetryEvent = ActionSignal()

    /**
     * Time zone of the location, hours from GMT.
     */
    var timeZone = 0f

    private var currentState = State.LOADING

    private var listener: ProgressChangeListener? = null
    private var dragging = false

    init {
        orientation = VERTICAL
        addView(seekBarWithLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(weatherCellsBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        statusView.gravity = Gravity.CENTER
        addView(statusView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        statusView.setOnClickListener {
            when (currentState) {
                State.ERROR -> retryEvent.emit()
                State.ERROR_LOADING_WEATHER -> weatherRetryEvent.emit()
                else -> {}
            }
        }
        setState(State.LOADING)
    }

    fun setState(state: State) {
        currentState = state
        val seekable = state == State.LOADED || state == State.LOADING_WEATHER || state == State.ERROR_LOADING_WEATHER
        seekBarWithLabel.seekBar.isEnabled = seekable
        // hidden but laid out, so the bar has its width when the cells come (RadarFragment checks it)
        weatherCellsBar.visibility = if (state == State.LOADED) View.VISIBLE else View.INVISIBLE
        when (state) {
            State.LOADED -> statusView.visibility = View.GONE
            State.LOADING, State.LOADING_WEATHER -> {
                statusView.text = LocaleManager.getString("Loading")
                statusView.visibility = View.VISIBLE
            }
            State.ERROR, State.ERROR_LOADING_WEATHER -> {
                statusView.text = LocaleManager.getString("Network error")
                statusView.visibility = View.VISIBLE
            }
        }
    }

    fun setMax(max: Int) {
        seekBarWithLabel.setMax(max)
    }

    fun setProgress(progress: Int) {
        seekBarWithLabel.setProgress(progress)
    }

    fun setValues(values: List<ClockLayoutBuilder>) {
        seekBarWithLabel.setValues(values)
    }

    fun setProgressChangeListener(listener: ProgressChangeListener?) {
        this.listener = listener
        seekBarWithLabel.setOnSeekBarChangeListener(listener)
    }

    /**
     * True where the time line itself takes the touch: on the status line while it offers a retry.
     */
    fun consumesTouch(ev: MotionEvent): Boolean {
        if (statusView.visibility != View.VISIBLE || !statusView.hasOnClickListeners()) {
            return false
        }
        if (currentState != State.ERROR && currentState != State.ERROR_LOADING_WEATHER) {
            return false
        }
        val l = IntArray(2)
        statusView.getLocationOnScreen(l)
        return ev.rawX >= l[0] && ev.rawX <= l[0] + statusView.width && ev.rawY >= l[1] && ev.rawY <= l[1] + statusView.height
    }

    fun isTouchOnLabel(ev: MotionEvent): Boolean = seekBarWithLabel.isTouchOnLabel(ev)

    fun canDrag(): Boolean = seekBarWithLabel.seekBar.isEnabled && seekBarWithLabel.seekBar.max > 0

    fun beginDrag() {
        startTouch()
    }

    fun dragTo(ev: MotionEvent) {
        processTouch(ev)
    }

    fun startTouch() {
        dragging = true
        listener?.onStartTrackingTouch(seekBarWithLabel.seekBar)
    }

    fun processTouch(ev: MotionEvent) {
        seekBarWithLabel.setUserProgress(seekBarWithLabel.progressAt(ev.rawX))
    }

    fun endTouch() {
        if (!dragging) {
            return
        }
        dragging = false
        listener?.onStopTrackingTouch(seekBarWithLabel.seekBar)
    }

    companion object {
        /**
         * The label of a time line point: hours and minutes of a time already shifted to the
         * location's zone.
         */
        @JvmStatic
        fun formatTime(time: Long): String = TimeUtils.formatTimeHm(time) ?: ""
    }
}
