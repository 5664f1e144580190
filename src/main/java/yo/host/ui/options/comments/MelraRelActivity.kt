/*
 * Shows a list of blocked commenters from MelraRelViewModel and switches between a progress view,
 * a retry panel and the list according to each ViewState the view model emits. A full list arrives
 * as a success state and replaces the adapter's data. Single-item updates come through the view
 * model's listener as change or removal notifications for one position. Tapping an item's Unblock
 * button passes its adapter position to toggleCommenter. Views are not cached: every view property
 * runs findViewById on each access.
 */
package yo.host.ui.options.comments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.FragmentHostActivity
import app.host.Host
import app.locale.LocaleManager
import melrarel.MelraRelViewModel
import melrarel.CommenterItem
import ui.ViewUtils
import app.ui.ListChangeEvent
import ui.ViewState
import yo.app.R
import yo.ui.view.ProgressView

class MelraRelActivity : FragmentHostActivity(Host.activityHost) {
    private lateinit var viewModel: MelraRelViewModel
    /**
     * A null state throws here rather than being ignored.
     */
    private val stateObserver: (ViewState?) -> Unit = { renderState(checkNotNull(it)) }
    /**
     * The activity title follows every message, including null.
     */
    private val messageObserver: (CharSequence?) -> Unit = { title = it }

    override fun onInitHost(bundle: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { _ -> onBackPressed() }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = CommenterAdapter(emptyList())
        // Holders copy the click listener only when created, so it must be set before the list
        // first lays out; holders made earlier would keep a null listener.
        commenterAdapter.setItemClickListener { unblockCommenter(it) }

        viewModel = ViewModelProvider(this).get(MelraRelViewModel::class.java)
        // The observers are held in fields so the same instances can be removed in onBeforeDestroy.
        viewModel.stateEvent.addObserver(stateObserver)
        viewModel.listener = { handleItemChange(it) }
        viewModel.messageEvent.addObserver(messageObserver)
        // The observers and the listener are attached before initialize, so anything it emits
        // synchronously still reaches them.
        viewModel.initialize(intent.extras)
    }

    override fun onBeforeDestroy() {
        viewModel.stateEvent.removeObserver(stateObserver)
        viewModel.messageEvent.removeObserver(messageObserver)
        super.onBeforeDestroy()
    }

    private fun unblockCommenter(position: Int) {
        viewModel.toggleCommenter(position)
    }

    private fun handleItemChange(state: ListChangeEvent) {
        // If an event has both flags set, only the change is notified. An event with neither flag
        // set does nothing.
        when {
            state.changed -> {
                commenterAdapter.notifyItemChanged(state.position)
            }

            state.removed -> {
                commenterAdapter.notifyItemRemoved(state.position)
            }
        }
    }

    private val recyclerView: RecyclerView
        get() = findViewById(R.id.list)

    private val commenterAdapter: CommenterAdapter
        get() = checkNotNull(recyclerView.adapter) as CommenterAdapter

    private val progressView: ProgressView
        get() = findViewById(R.id.progress)

    private val retryView: View
        get() = findViewById(R.id.retry)

    private val retryButton: Button
        get() = retryView.findViewById(R.id.button)

    private val messageView: TextView
        get() = retryView.findViewById(R.id.message)

    /**
     * Each view is shown or hidden by its own predicate. In the error case, a null message falls
     * back to the localized "Error", and each render replaces the retry click listener.
     */
    private fun renderState(state: ViewState) {
        ViewUtils.setDisplayed(progressView, state.isLoading())
        ViewUtils.setDisplayed(retryView, state.isError())
        ViewUtils.setDisplayed(recyclerView, state.isSuccess())
        if (state.isLoading()) {
            progressView.text = LocaleManager.getString("Please wait...")
        } else if (state.isError()) {
            messageView.text = state.getMessage() ?: LocaleManager.getString("Error")
            retryButton.text = LocaleManager.getString("Retry")
            retryButton.setOnClickListener { retryLoad() }
        } else if (state.isSuccess()) {
            // A success state with null data throws.
            showCommenters(checkNotNull(state.getData()))
        }
    }

    private fun retryLoad() {
        viewModel.reload()
    }

    private fun showCommenters(list: List<CommenterItem>) {
        // Only the reference is swapped, so notifyDataSetChanged is needed to rebind every row
        // against the new list.
        commenterAdapter.setCommenters(list)
        commenterAdapter.notifyDataSetChanged()
    }

    /**
     * Keeps the list it is given and indexes into it directly, so positions from the view model
     * must match this list.
     */
    private class CommenterAdapter(private var commenters: List<CommenterItem>) : RecyclerView.Adapter<CommenterViewHolder>() {
        private var itemClickListener: ((Int) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val inflater = ViewUtils.getLayoutInflater(parent)
            val view = inflater.inflate(R.layout.commenter_list_item, parent, false)
            val viewHolder = CommenterViewHolder(view)
            viewHolder.setClickListener(itemClickListener)
            return viewHolder
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            val item = commenters[position]
            holder.bind(item)
        }

        override fun getItemCount(): Int = commenters.size

        fun setCommenters(commenters: List<CommenterItem>) {
            this.commenters = commenters
        }

        fun setItemClickListener(listener: (Int) -> Unit) {
            itemClickListener = listener
        }
    }

    private class CommenterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var clickListener: ((Int) -> Unit)? = null

        /**
         * While an item is loading, its unblock button is hidden by setVisible and the progress
         * view is shown, which blocks repeated taps.
         */
        fun bind(item: CommenterItem) {
            nameView.text = item.name
            ViewUtils.setVisible(unblockButton, !item.loading)
            unblockButton.text = LocaleManager.getString("Unblock")
            unblockButton.setOnClickListener { onItemClick() }
            ViewUtils.setDisplayed(loadingView, item.loading)
        }

        private fun onItemClick() {
            // A holder that is no longer bound, for example after its item was removed, reports
            // NO_POSITION, and the click is dropped rather than sending a stale index.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                clickListener?.invoke(bindingAdapterPosition)
            }
        }

        fun setClickListener(listener: ((Int) -> Unit)?) {
            clickListener = listener
        }

        /**
         * Each lookup searches the item view again instead of caching the child.
         */
        private val nameView: TextView
            get() = itemView.findViewById(R.id.text)

        private val unblockButton: Button
            get() = itemView.findViewById(R.id.button)

        private val loadingView: View
            get() = itemView.findViewById(R.id.progress)
    }
}
