/*
 * Builds a single-choice AlertDialog from a ListChoiceDialogViewModel and writes each pick
 * straight into viewModel.selectedId. In the default mode, a custom layout adds an OK button that
 * only dismisses the dialog. With autoDismiss, a tap on an item both selects it and closes the
 * dialog. The private adapter draws each row from its ChoiceItem's isSelected flag, which the
 * builder seeds and selectItem updates.
 */
package app.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.locale.LocaleManager
import res.DimenRes
import res.IdRes
import res.LayoutIds
import rs.lib.mp.ui.ChoiceItem
import yo.lib.mp.model.ui.ListChoiceDialogViewModel

class ListChoiceDialogBuilder(private val viewModel: ListChoiceDialogViewModel, private val activity: Activity) {
    @JvmField
    var autoDismiss: Boolean = false

    fun createDialog(): Dialog {
        // Starts as a no-op and is reassigned once the dialog exists; the listeners capture the
        // variable, so they call the dismiss assigned later.
        var callback: () -> Unit = { }
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setTitle(viewModel.title)
        if (!autoDismiss) {
            val v = activity.layoutInflater.inflate(LayoutIds.dialog_list_choice, null)
            builder.setView(v)
            val okButtonView = v.findViewById<Button>(IdRes.ok_button)
            okButtonView.setText(LocaleManager.getString("OK"))
            okButtonView.setOnClickListener { callback.invoke() }
        }
        val items = viewModel.items
        for (item in items) {
            // Seeds isSelected from the current selection; if no id matches, no row shows as
            // checked.
            item.isSelected = item.id == viewModel.selectedId.value
        }
        val adapter = ChoiceAdapter(activity, LayoutIds.body_list_choice_item, items)
        // The checked index 0 passed here is not what the rows display, since radio state comes
        // from isSelected. Example: tapping position 2 marks only item 2, stores its id and, with
        // autoDismiss, dismisses the dialog.
        builder.setSingleChoiceItems(adapter, 0) { dialogInterface: DialogInterface?, which: Int ->
            adapter.selectItem(which)
            val selectedId = items.get(which).id
            viewModel.selectedId.value = selectedId
            if (autoDismiss) {
                callback.invoke()
            }
        }
        val dialog = builder.create()
        callback = { dialog.dismiss() }
        return dialog
    }

    private class ChoiceAdapter(context: Context, resource: Int, objects: List<ChoiceItem>) : ArrayAdapter<ChoiceItem>(context, resource, objects) {
        private val objects: List<ChoiceItem>

        init {
            this.objects = objects
        }

        /**
         * Clears every flag except the one at position, then redraws; with three items and
         * position 1, the flags become false, true, false.
         */
        fun selectItem(position: Int) {
            val count = objects.size
            for (i in 0 until count) {
                objects.get(i).isSelected = i == position
            }
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // Reuses a recycled row when one is given; padding and contents are reset on every
            // call.
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(LayoutIds.body_list_choice_item, parent, false)
            }
            val rs = context.resources
            val paddingLeft = rs.getDimensionPixelSize(DimenRes.list_item_padding_left)
            val paddingRight = rs.getDimensionPixelSize(DimenRes.list_item_padding_right)
            val paddingVertical = rs.getDimensionPixelSize(DimenRes.list_item_padding_vertical)
            view.setPadding(paddingLeft, paddingVertical, paddingRight, paddingVertical)
            val data = checkNotNull(getItem(position))

            val titleView = view.findViewById<TextView>(IdRes.title)
            titleView.setText(data.title)

            // A null subtitle becomes an empty string and its view is hidden; a non-empty subtitle
            // is rendered as HTML.
            val subtitle = if (data.subtitle != null) data.subtitle.toString() else ""
            val subtitleView = view.findViewById<TextView>(IdRes.subtitle)
            subtitleView.setText(Html.fromHtml(subtitle))
            subtitleView.setVisibility(if (TextUtils.isEmpty(data.subtitle)) View.GONE else View.VISIBLE)

            val radioButton = view.findViewById<RadioButton>(IdRes.radio_button)
            radioButton.setChecked(data.isSelected)
            // Not clickable or focusable, so taps reach the list row and its choice listener.
            radioButton.setClickable(false)
            radioButton.setFocusable(false)

            // The row's tag holds its ChoiceItem.
            view.tag = data
            return view
        }
    }
}
