/*
 * Builds a single-choice alert dialog for the landscape organizer's add menu. buildDialog fetches
 * the LandscapeOrganizerViewModel scoped to the parent fragment, reads the item array from its
 * current add-menu state and hands it to an adapter that draws a tinted icon and text for each
 * row. Picking a row dismisses the dialog and passes the chosen item to onAddItemClick. The
 * viewModel field is set only in buildDialog, so selection handling depends on that having run
 * first.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.activity.BaseDialogFragment
import platform.AppContext
import res.IdRes
import app.res.LayoutIds
import app.landscape.ui.LandscapeUiViewModelFactory
import app.organizer.DialogStateHolder
import app.organizer.LandscapeOrganizerViewModel
import app.res.DrawableIds
import app.util.DrawableUtils
import yo.viewmodel.DialogListItem

class ItemChoiceDialog : BaseDialogFragment() {
    private class ItemChoiceAdapter(
        private val items: Array<DialogListItem>,
        private val dialog: ItemChoiceDialog
    ) :
        BaseAdapter() {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(pos: Int): Any {
            return items[pos]
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        /**
         * Reuses the recycled row view when the list supplies one, and inflates the list item
         * layout only otherwise.
         */
        override fun getView(pos: Int, view: View?, parent: ViewGroup): View {
            var view = view
            if (view == null) {
                view = dialog.layoutInflater.inflate(LayoutIds.listItem, parent, false)
            }
            checkNotNull(view)
            val item: DialogListItem = getItem(pos) as DialogListItem
            val imageView: ImageView = view.findViewById<View>(IdRes.icon) as ImageView
            // The icon is chosen by the item's action, so an action outside 0 to 2 throws from
            // getItemIconRes while the row is drawn.
            imageView.setImageDrawable(
                DrawableUtils.getTintedDrawable(
                    parent.context,
                    dialog.getItemIconRes(item.action), AppContext.iconTint
                )
            )
            val textView: TextView = view.findViewById<View>(IdRes.text) as TextView
            textView.text = item.text
            return view
        }
    }

    private lateinit var viewModel: LandscapeOrganizerViewModel
    override fun buildDialog(savedInstanceState: Bundle?): Dialog {
        // Scoping to the parent fragment shares that fragment's view model instance instead of
        // creating one for the dialog.
        viewModel =
            ViewModelProviders.of(requireParentFragment(), LandscapeUiViewModelFactory.Companion.getInstance()).get(
                LandscapeOrganizerViewModel::class.java
            )
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        // Throws ClassCastException if the add-menu state is not a DialogStateHolder, and
        // checkNotNull throws if the state carries no items.
        val dialogState = (viewModel.addMenuState.value as DialogStateHolder).dialogState
        val items = checkNotNull(dialogState.items)
        // Passing -1 as the checked item leaves every row unchecked when the dialog opens.
        builder.setSingleChoiceItems(
            ItemChoiceAdapter(
                items,
                this
            ), -1
        ) { di: DialogInterface, which: Int -> onItemSelected(dialog = this, items, di, which) }
        val dialog = builder.create()
        return dialog
    }

    private fun getItemIconRes(index: Int): Int {
        return when (index) {
            0 -> DrawableIds.icAddMenuFirst
            1 -> DrawableIds.icAddMenuSecond
            2 -> DrawableIds.icAddMenuThird
            else -> throw Error("item $index unknown")
        }
    }

    private fun onItemSelected(
        dialog: ItemChoiceDialog,
        items: Array<DialogListItem>,
        di: DialogInterface,
        which: Int
    ) {
        di.dismiss()
        val viewModel = dialog.viewModel
        // which is the row position, and the adapter was built from the same array, so this
        // selects the tapped item.
        val container = items[which]
        viewModel.onAddItemClick(container)
    }
}
