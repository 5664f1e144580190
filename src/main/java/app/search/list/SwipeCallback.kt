/*
 * Drives ItemTouchHelper for the search list. getMovementFlags allows vertical drags only for rows
 * whose isPinned() is true, and horizontal swipes only for rows with the swipeable flag. onMove
 * reports a swap only when the target row can be dragged too, and onSwiped reports the swiped
 * row's position. onChildDraw raises the row through setPinned while the finger is down, and
 * clearView lowers it.
 */
package app.search.list

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * The directions given to SimpleCallback are not used for the flags, because getMovementFlags is
 * overridden.
 */
class SwipeCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    private var onMoveListener: ((Int, Int) -> Unit)? = null
    private var onClearListener: (() -> Unit)? = null
    private var onSwipeListener: ((Int) -> Unit)? = null

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipeListener?.invoke(viewHolder.layoutPosition)
    }

    fun setOnMoveListener(listener: ((Int, Int) -> Unit)?) {
        onMoveListener = listener
    }

    fun setOnSwipeListener(listener: ((Int) -> Unit)?) {
        onSwipeListener = listener
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is BaseViewHolder) {
            viewHolder.setPinned(false)
        }
        super.clearView(recyclerView, viewHolder)
        onClearListener?.invoke()
    }

    /**
     * A row with both flags gets drag and swipe; a row with neither gets 0 and cannot move.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        var flags = 0
        if (viewHolder is BaseViewHolder) {
            if (viewHolder.isPinned()) {
                flags = ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP or ItemTouchHelper.DOWN)
            }
            if (viewHolder.swipeable) {
                flags = flags or ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
            }
        }
        return flags
    }

    /**
     * With long-press drag off, a drag starts only when code calls ItemTouchHelper.startDrag.
     */
    override fun isLongPressDragEnabled(): Boolean = false

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        (viewHolder as BaseViewHolder).setPinned(isCurrentlyActive)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (target is BaseViewHolder && !target.isPinned()) {
            // prevent swapping with non-pinned elements
            return false
        }
        // For example, dragging row 2 over row 3 reports (2, 3), and returning true tells
        // ItemTouchHelper the swap took place.
        val fromPosition = viewHolder.layoutPosition
        val toPosition = target.layoutPosition
        if (onMoveListener != null) {
            onMoveListener!!(fromPosition, toPosition)
        }
        return true
    }
}
