/*
 * RecyclerView adapter for a one-row footer whose content follows the current LoadState.
 */
package app.serverinfo

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.layouts.LayoutIds
import loading.LoadState
import ui.ViewUtils
import rs.core.d

class FooterViewAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    private var state = LoadState.DEFAULT
    private var errorMessage: String? = null
    private var retryListener: ErrorViewHolder.RetryListener? = null

    /**
     * The DEFAULT state shows no footer; every other state shows exactly one row.
     */
    override fun getItemCount(): Int {
        if (state == LoadState.DEFAULT) return 0
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The view type is the state's ordinal, and onCreateViewHolder turns it back into a LoadState
     * with fromValue.
     */
    override fun getItemViewType(position: Int): Int {
        return state.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        d("FooterViewAdapter", "onCreateViewHolder: state=$viewType")
        when (LoadState.fromValue(viewType)) {
            LoadState.ERROR -> {
                val v = ViewUtils.inflaterFor(parent).inflate(LayoutIds.errorLayout, parent, false)
                // The message and listener are captured when the holder is built, so
                // setErrorMessage must run before setState(ERROR) for the new text to show.
                val holder = ErrorViewHolder(v, errorMessage, retryListener)
                // Kept out of the recycled pool so each error state builds a holder with the current message.
                holder.setIsRecyclable(false)
                return holder
            }

            LoadState.PROGRESS -> {
                val v = ViewUtils.inflaterFor(parent).inflate(LayoutIds.progressLayout, parent, false)
                return PlaceholderCoverHolder(v)
            }
            else -> {}
        }
        // States other than ERROR and PROGRESS have no layout, so they end here with an exception.
        throw IllegalArgumentException("Not implemented")
    }
    
    override fun onBindViewHolder(viewHolder: FooterViewHolder, position: Int) {
        viewHolder.bind()
    }

    fun setErrorMessage(message: String?) {
        this.errorMessage = message
    }

    fun setRetryListener(listener: ErrorViewHolder.RetryListener?) {
        this.retryListener = listener
    }

    fun setState(value: LoadState) {
        this.state = value
        // Refreshes the whole list, so the row is added, removed or rebuilt for the new state.
        notifyDataSetChanged()
    }
}
