/*
 * Offers a reusable single-choice alert dialog whose rows show an action icon and text.
 * showItemDialog wraps the given items in an anonymous adapter and maps each item's action code to
 * a drawable through getActionIconRes. A tap dismisses the dialog and hands the tapped item's
 * action code, not its position, to the callback. The dialog is created but not shown, so the
 * caller must show it.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import platform.AppContext
import pelbevik.IconResources
import res.IdRes
import app.res.LayoutIds
import app.res.DrawableIds
import app.util.DrawableUtils
import yo.lib.mp.model.mp.R
import yo.viewmodel.DialogListItem

object ListDialogs {
    @JvmStatic
    fun showItemDialog(
        activity: Activity,
        items: Array<DialogListItem>,
        callback: (Int) -> Unit
    ): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        // The -1 passed after the adapter starts the list with no row checked.
        builder.setSingleChoiceItems(object : BaseAdapter() {
            override fun getCount(): Int {
                return items.size
            }

            override fun getItem(pos: Int): Any {
                return items[pos]
            }

            override fun getItemId(pos: Int): Long {
                return pos.toLong()
            }

            // Inflates a row only when no recycled view is passed in.
            override fun getView(pos: Int, view: View?, parent: ViewGroup): View {
                var view = view
                if (view == null) {
                    view = activity.getLayoutInflater().inflate(LayoutIds.listItem, parent, false)
                }
                checkNotNull(view)
                val item = this.getItem(pos) as DialogListItem
                val imageView: ImageView = view.findViewById<View>(IdRes.icon) as ImageView
                imageView.setImageDrawable(
                    DrawableUtils.getTintedDrawable(
                        parent.context,
                        getActionIconRes(item.action), AppContext.iconTint
                    )
                )
                val tv: TextView = view.findViewById<View>(IdRes.text) as TextView
                tv.text = item.text
                return view
            }
        }, -1) { di: DialogInterface, which: Int ->
            ListDialogs.onItemClick(
                callback,
                items,
                di,
                which
            )
        }
        val dialog = builder.create()
        return dialog
    }

    private fun onItemClick(
        callback: (Int) -> Unit,
        items: Array<DialogListItem>,
        di: DialogInterface,
        which: Int
    ) {
        di.dismiss()
        // The callback receives the action code, such as 256 for the duplicate icon, not the row
        // index.
        callback.invoke(items[which].action)
    }

    fun getActionIconRes(action: Int): Int {
        // Action codes are single bits, each a power of two from 1 up to 268435456. Any other
        // value, including combined bits, throws IllegalArgumentException, and that happens while
        // a row is drawn.
        return when (action) {
            1 -> DrawableIds.icUseAsBase
            2 -> IconResources.icRandom
            16 -> R.drawable.ic_share_grey600_24dp
            256 -> DrawableIds.icDuplicate
            4096 -> IconResources.icAdd
            65536 -> DrawableIds.icDelete
            1048576 -> DrawableIds.icGet
            16777216 -> DrawableIds.icSettings
            268435456 -> DrawableIds.icManage
            else -> throw IllegalArgumentException("Unknown action id")
        }
    }
}
