/*
 * Shows a seek bar preference that sets the volume of a sound player and plays a rain sample while
 * the user drags it. Each bind copies the progress of the previously bound bar into savedProgress
 * before hooking up the new bar, so the value survives rebinding. Dragging starts the preview, and
 * each progress change maps the 0–100 bar value onto the player volume. Releasing the thumb
 * reports the progress to the change listener, and detaching calls stopPreview, which resets the
 * player once a preview has started.
 */
package yo.host.ui.options

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import sound.android.AndroidSoundManager
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import app.task.SoundPool2
import app.util.ContextUtils
import ui.ViewUtils
import yo.app.R

class SoundPreference : Preference {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    /**
     * Holds the progress while no bar is bound; getProgress falls back to it and the next bind
     * restores it.
     */
    private var savedProgress = 0
    private var seekBar: SeekBar? = null
    /**
     * Set by startPreview; stopPreview resets the player only while this is true.
     */
    private var previewing = false
    private var nameView: TextView? = null

    /**
     * Created on first use, so a preference that is never dragged or set builds no sound manager.
     */
    private val soundPlayer by lazy {
        AndroidSoundManager(context, "sound")
    }

    /**
     * Built from soundPlayer, so touching sound also creates the player.
     */
    private val sound by lazy {
        SoundPool2.createSound(soundPlayer, "core/rain_universal.ogg")
    }

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        // fromUser is ignored, so programmatic moves of the bar change the volume as well.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            applyVolume()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            sound.onStopped()
            startPreview()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // The listener gets the value once per drag, at its end, not on every step.
            sound.onReleased()
            onPreferenceChangeListener?.onPreferenceChange(this@SoundPreference, getProgress())
        }
    }

    private val volumeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            sound.onReleased()
        }
    }

    /**
     * Returning false leaves every key to the seek bar's own handling.
     */
    private fun onKeyPressed(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    private fun applyVolume() {
        // Needs a bound bar; progress 50 gives volume 0.5, progress 100 gives 1.0.
        val progress = checkNotNull(seekBar).progress.toFloat() / 100
        soundPlayer.volume = progress
    }

    private fun startPreview() {
        previewing = true
        applyVolume()
        // The sample's own volume stays at 0.6 whatever the bar says; the bar sets only the player
        // volume.
        sound.volume = 0.6f
        sound.onStopped()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView

        // On a rebind the old bar's progress is kept and its listener removed, so a recycled bar
        // no longer drives this preference.
        val oldSeekBar = seekBar
        if (oldSeekBar != null) {
            savedProgress = oldSeekBar.progress
            oldSeekBar.setOnSeekBarChangeListener(null)
        }

        val seekBar = view.findViewById<SeekBar>(R.id.seekBar)
        seekBar.progress = savedProgress
        seekBar.setOnSeekBarChangeListener(seekListener)
        seekBar.setOnKeyListener { v, keyCode, event -> onKeyPressed(v, keyCode, event) }
        this.seekBar = seekBar

        val nameView = view.findViewById<TextView>(R.id.soundName)
        nameView.text = title
        // From API 31 the name takes the accent color of the device default day/night theme.
        if (Build.VERSION.SDK_INT >= 31) {
            val typedAttrs = ContextUtils.obtainThemeAttributes(context, android.R.style.Theme_DeviceDefault_DayNight, intArrayOf(android.R.attr.colorAccent))
            nameView.setTextColor(typedAttrs.accentColor)
        }
        ViewUtils.setVisible(nameView, false)
        this.nameView = nameView
    }

    fun stopPreview() {
        if (previewing) {
            soundPlayer.reset()
        }
    }

    fun getProgress(): Int {
        return seekBar?.progress ?: savedProgress
    }

    fun setProgress(progress: Int) {
        // The saved value is updated even with no bar bound, so the next bind shows it.
        setSavedProgress(progress)
        val seekBar = seekBar ?: return
        // An unchanged value returns without starting a preview; a real change moves the bar and
        // starts one.
        if (seekBar.progress == progress) return
        seekBar.progress = progress
        startPreview()
    }

    fun setSavedProgress(progress: Int) {
        if (savedProgress == progress) return
        savedProgress = progress
    }

    override fun onDetached() {
        super.onDetached()
        stopPreview()
    }
}
