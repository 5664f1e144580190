/*
 * Shows landscapes grouped by category as a vertical list of titled rows, each row holding its own
 * horizontal list of square thumbnails. When the view is created, the fragment asks a view model
 * to load the categories and listens for the resulting list, which replaces the outer adapter's
 * data. Every row shares one pool of recycled thumbnail holders and one thumbnail loader. Tapping
 * a thumbnail hands the landscape to the view model and clears a flag that is later passed to the
 * loader when the view is destroyed.
 */
package yo.activity.guide

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.DrawableIds
import app.analytics.Logger
import math.MathUtils
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.lib.mp.pixi.Point2
import app.actions.LayoutSizer
import app.image.ThumbnailLoaderImpl
import app.startup.NewLandscapesViewModel
import yo.app.R

class NewLandscapeFragment : Fragment() {
    private lateinit var categories: RecyclerView
    private lateinit var adapter: CategoriesAdapter
    private lateinit var progressBar: View
    /**
     * Used in pixels as both the width and the height of each thumbnail cell and of the loader's
     * target size.
     */
    private var thumbnailSize: Int = 0
    private lateinit var landscapeThumbnailLoader: ThumbnailLoaderImpl

    private lateinit var viewModel: NewLandscapesViewModel
    /**
     * Shared by every horizontal row, so thumbnail holders scrolled out of one row can be reused
     * by another.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()
    /**
     * Becomes false once a thumbnail is tapped, and is then handed to the loader's dispose call.
     */
    private var thumbnailsEnabled = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = requireActivity()
        val root = inflater.inflate(R.layout.new_landscapes_fragment, container, false)
        thumbnailSize = LayoutSizer.columnCount(activity)
        landscapeThumbnailLoader = ThumbnailLoaderImpl(activity)
        landscapeThumbnailLoader.thumbnailSize = Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat())
        progressBar = root.findViewById(R.id.progress_bar)
        categories = root.findViewById(R.id.categories)
        categories.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        viewModel = ViewModelProviders.of(this).get(NewLandscapesViewModel::class.java)
        // The listener and the adapter are both in place before loading starts, so any item event
        // finds an adapter to fill.
        viewModel.items.addListener(categoryListObserver)
        adapter = CategoriesAdapter(listOf())
        categories.adapter = adapter
        viewModel.loadItems()
        return root
    }

    override fun onDestroyView() {
        p("NewLandscapeFragment", "onDestroyView")
        // The loader is disposed and the listener removed here, so item events arriving after this
        // point no longer reach views of the destroyed layout.
        landscapeThumbnailLoader.dispose(thumbnailsEnabled)
        viewModel.items.removeListener(categoryListObserver)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        Logger.log("NewLandscapeFragment", "onStart")
    }

    private val categoryListObserver: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            // The event payload is treated as the full category list and replaces what is shown.
            handleCategories(e as List<CategoryViewItem>)
        }

        private fun handleCategories(e: List<CategoryViewItem>) {
            this@NewLandscapeFragment.showCategories(e)
        }
    }

    private fun showCategories(items: List<CategoryViewItem>) {
        showProgress(false)
        // The categories adapter's setItems does not notify by itself, so the full refresh on the
        // next line is required.
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    private fun showProgress(value: Boolean) {
        progressBar?.let {
            it.visibility = if (value) View.VISIBLE else View.GONE
        }
        categories?.let {
            it.visibility = if (!value) View.VISIBLE else View.GONE
        }
    }

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleView: TextView
        private val landscapeList: RecyclerView

        init {
            titleView = view.findViewById(R.id.title)
            landscapeList = view.findViewById(R.id.list)
            landscapeList.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            landscapeList.setRecycledViewPool(recycledViewPool)
            landscapeList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
                    super.onScrollStateChanged(recyclerView, state)
                    // the category list stays still while a landscape row is scrolling
                    categories.setLayoutFrozen(state != RecyclerView.SCROLL_STATE_IDLE)
                }
            })
        }

        fun bind(position: Int, item: CategoryViewItem) {
            titleView.text = item.title
                // A holder creates its row adapter on the first bind only; later binds of a
                // recycled holder swap in the new category's landscapes.
                var adapter = landscapeList.adapter
                if (adapter == null) {
                    adapter = LandscapesAdapter(item.items)
                    landscapeList.adapter = adapter
                } else {
                    (adapter as LandscapesAdapter).setItems(item.items)
                }
        }
    }


    private inner class CategoriesAdapter(private var items: List<CategoryViewItem>) : RecyclerView.Adapter<CategoryViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val view = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE).let {
                (it as LayoutInflater).inflate(R.layout.new_landscapes_category_view_item, parent, false)
            }
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            holder.bind(position, items[position])
        }

        fun setItems(items: List<CategoryViewItem>) {
            this.items = items
        }
    }

    private inner class LandscapesAdapter(private var items: List<LandscapeViewItem> = listOf()) : RecyclerView.Adapter<ThumbnailViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
            val view = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE).let {
                (it as LayoutInflater).inflate(R.layout.new_landscapes_landscape_view_item, parent, false)
            }
            view.layoutParams.also {
                // The integer size is floored after float conversion, so the value passes through
                // unchanged, e.g. 240 stays 240.
                it.width = MathUtils.floorFloatToInt(thumbnailSize.toFloat())
                it.height = MathUtils.floorFloatToInt(thumbnailSize.toFloat())
            }
            return ThumbnailViewHolder(view)
        }

        override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
            holder.bind(position, items[position])
        }

        fun setItems(items: List<LandscapeViewItem>) {
            this.items = items
            // Unlike the categories adapter, this one refreshes itself as soon as its items are
            // replaced.
            notifyDataSetChanged()
        }
    }

    private inner class ThumbnailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnail: ImageView

        init {
            thumbnail = view.findViewById(R.id.thumbnail)
        }

        fun bind(position: Int, item: LandscapeViewItem) {
            val thumbnailUrl = item.thumbnailUrl
            // The placeholder is set first so that a recycled view does not keep the previous
            // landscape's image; with a null or empty URL the placeholder stays.
            thumbnail.setImageResource(DrawableIds.thumbnailPlaceholder)
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                landscapeThumbnailLoader.loadInto(position, item, thumbnail)
            }

            // The listener is set again on every bind so that it captures the item now bound to
            // this reused view.
            itemView.setOnClickListener {
                onThumbnailClick(item)
            }
        }

        private fun onThumbnailClick(item: LandscapeViewItem) {
            thumbnailsEnabled = false
            viewModel.selectLandscape(item)
        }
    }

    companion object
}
