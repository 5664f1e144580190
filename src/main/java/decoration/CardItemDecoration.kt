package decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the rows of a card's list: a gap above every row but the first, so the header, the
 * comments and the footer stand apart. The gap (8 dp) has no source; it follows the name.
 */
class CardItemDecoration(context: Context?) : RecyclerView.ItemDecoration() {
    private val gap: Int = ((context?.resources?.displayMetrics?.density ?: 1f) * GAP_DP).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.set(0, if (position > 0) gap else 0, 0, 0)
    }

    private companion object {
        const val GAP_DP = 8f
    }
}
