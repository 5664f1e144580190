/*
 * Builds the alarm screen in code: an optional description line, an add button and a list whose
 * rows are checkboxes. Adding or deleting writes to Preferences.database and then calls reload,
 * which reads the records again and replaces the adapter. Switching a row saves that record on the
 * spot. The description lives in the companion and is read only while the view is built, so
 * setDescription has to run before that to be shown.
 */
package power

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.locale.LocaleManager
import app.settings2.Preferences
import app.settings2.Preferences.AlarmRecord

/**
 * The alarm clock's list: the stored alarms (time, label, on/off), a button that adds an alarm and
 * a long press that deletes one. New alarms ring at 8:00 on weekdays with the app's sound, off
 * until switched on, as the list's default alarm.
 */
class AlarmFragment : Fragment() {
    private lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL

        val descriptionView = TextView(context)
        descriptionView.text = description
        // With no description the line is hidden, and the add button moves to the top.
        descriptionView.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
        root.addView(descriptionView)

        val addButton = Button(context)
        addButton.text = LocaleManager.getString("Add alarm")
        addButton.setOnClickListener { addAlarm() }
        root.addView(addButton)

        listView = ListView(context)
        listView.setOnItemLongClickListener { _, _, position, _ ->
            deleteAlarm(position)
            true
        }
        // A height of 0 with weight 1 gives the list all the height left below the text and the
        // button.
        root.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        reload()
        return root
    }

    /**
     * The order follows the records map's values; deleteAlarm depends on it matching the order
     * that reload put on screen.
     */
    private fun records(): List<AlarmRecord> = Preferences.alarms.getRecords().values.toList()

    private fun reload() {
        val items = records()
        // Resource id 0 is never inflated, because getView is overridden and builds its own
        // CheckBox rows.
        listView.adapter = object : ArrayAdapter<AlarmRecord>(requireContext(), 0, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val record = items[position]
                val row = (convertView as? CheckBox) ?: CheckBox(context)
                // A recycled row still holds the listener of its previous record, so setting
                // isChecked before clearing it would write that other record.
                row.setOnCheckedChangeListener(null)
                row.text = formatAlarm(record)
                row.isChecked = record.isEnabled()
                row.setOnCheckedChangeListener { _, checked ->
                    record.setEnabled(checked)
                    // Saved at once; the list is not rebuilt, because the row already shows the
                    // new state.
                    Preferences.database.updateAlarm(record)
                }
                return row
            }
        }
    }

    private fun addAlarm() {
        val record = AlarmRecord()
        record.setId(Preferences.newAlarmId)
        record.setHour(8)
        record.setMinutes(0)
        record.setDaysOfWeek(0x1f)
        record.setEnabled(false)
        record.setVibrate(false)
        record.setDeleteAfterUse(false)
        record.setLabel("")
        record.setRingtone(YOWINDOW_SOUND_URI.toString())
        Preferences.database.insertAlarm(record)
        reload()
    }

    private fun deleteAlarm(position: Int) {
        // Reads the records again and picks one by position; a position past the end does nothing.
        val record = records().getOrNull(position) ?: return
        Preferences.database.deleteAlarm(record.getId())
        reload()
    }

    companion object {
        /** The ringtone uri of the app's own alarm sound. */
        @JvmField
        val YOWINDOW_SOUND_URI: Uri = Uri.parse("content://yo.app.deskclock.provider/ringtones")

        /**
         * Shared by every instance of the fragment.
         */
        private var description: String? = null

        /** The line shown above the alarms. */
        @JvmStatic
        fun setDescription(value: String?) {
            description = value
        }

        /** "08:00" and the label, if any. */
        @JvmStatic
        fun formatAlarm(record: AlarmRecord): String {
            // Hour 7 and minutes 5 give "07:05"; a label "Work" makes "07:05  Work", with two
            // spaces.
            val time = String.format("%02d:%02d", record.getHour(), record.getMinutes())
            val label = record.getLabel()
            return if (label.isNullOrEmpty()) time else "$time  $label"
        }
    }
}
