/*
 * Shows the landscape organizer from the state held in LandscapeOrganizerViewModel. The fragment
 * observes the view model's categories, add-menu state and card requests from onViewCreated until
 * onDestroyView. Categories fill an outer vertical list, and each row holds a horizontal list of
 * landscape items whose taps go back to the view model. A card request emits menuEvent and starts
 * LandscapeCardActivity under REQUEST_CARD, and onActivityResult turns the card's answer back into
 * view model calls. Every finished thumbnail refreshes the whole outer list.
 */
package yo.host.ui.landscape

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseFragment
import app.dialog.ItemChoiceDialog
import app.image.ThumbnailLoaderImpl
import app.locale.LocaleManager
import app.organizer.CategoryPosition
import app.organizer.CategoryViewItem
import app.organizer.DialogStateHolder
import app.organizer.LandscapeOrganizerViewModel
import app.organizer.LandscapeViewItem
import app.util.BundleUtils
import app.util.MapBundles
import controller.ControllerArguments
import mapping.ActivityResultMapper
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.Point2
import util.ItemFinder
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape organizer's screen: a row per category with its landscapes, a tap on one picks it
 * (or opens its card when it is locked), and the add button offers a new photo landscape.
 */
class LandscapeOrganizerFragment : BaseFragment() {
    /** Fired before the organizer opens a screen of its own. */
    val menuEvent = FunctionSignal()

    /** Fired when a screen the organizer opened has returned. */
    val activityResultEvent = FunctionSignal()

    /**
     * Made in onCreate and scoped to this fragment, so it outlives view recreation while the
     * observers below come and go with the view.
     */
    private lateinit var viewModel: LandscapeOrganizerViewModel
    private lateinit var list: RecyclerView
    /**
     * A new loader is built in every createView and disposed in onDestroyView, so it is only valid
     * while a view exists.
     */
    private lateinit var thumbnailLoader: ThumbnailLoaderImpl
    /**
     * One adapter for the fragment's lifetime; it keeps the last categories it was given across
     * view recreation.
     */
    private val adapter = CategoryAdapter()

    /**
     * These are held in fields so that onDestroyView removes the same instances it added; a fresh
     * lambda there would not match the registered one.
     */
    private val categoriesObserver: (MutableList<CategoryViewItem>?) -> Unit = { onCategoriesChanged(it) }
    private val addMenuObserver: (DialogStateHolder?) -> Unit = { onAddMenuChanged(it) }
    private val cardListener: (ControllerArguments) -> Unit = { openCard(it) }

    init {
        logTag = "LandscapeOrganizer::LandscapeOrganizerFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_organizer_fragment, container, false)
        thumbnailLoader = ThumbnailLoaderImpl(requireContext())
        val density = resources.displayMetrics.density
        // Sizes are given in pixels; for example, density 2.0 gives 240 by 180.
        thumbnailLoader.thumbnailSize = Point2(THUMBNAIL_WIDTH_DP * density, THUMBNAIL_HEIGHT_DP * density)
        // Any thumbnail change rebinds every category row, and each row's bind resets its item
        // adapter too.
        thumbnailLoader.onChange.connectFunction<Any?> { adapter.notifyDataSetChanged() }
        list = view.findViewById(R.id.categories_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        // The click only informs the view model; a dialog appears once addMenuState turns visible.
        view.findViewById<View>(R.id.add_button).setOnClickListener { viewModel.onAddClick() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and removed in onDestroyView, so no update reaches a view that is gone.
        viewModel.categories.addObserver(categoriesObserver)
        viewModel.addMenuState.addObserver(addMenuObserver)
        viewModel.cardRequest.connectFunction(cardListener)
        // With no arguments an empty map is passed, never null.
        val args = ControllerArguments(BundleUtils.toMap(arguments ?: Bundle()))
        viewModel.onParamsReceived(LandscapeOrganizerViewModel.paramsFrom(args))
    }

    override fun onDestroyView() {
        viewModel.categories.removeObserver(categoriesObserver)
        viewModel.addMenuState.removeObserver(addMenuObserver)
        viewModel.cardRequest.disconnectFunction(cardListener)
        thumbnailLoader.dispose(false)
        super.onDestroyView()
    }

    override fun consumesBackPress(): Boolean {
        // Back is always consumed here; what leaving means is up to the view model's cancel.
        viewModel.cancel()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Emitted for every request code, before the result is filtered.
        activityResultEvent.emit(requestCode)
        // The card answers with the organizer's result codes (10 chosen or unlocked, 14 surprise).
        val code = ActivityResultMapper.map(resultCode)
        // Only the card's result with the OK or surprise code goes on; any other request code or
        // mapped code ends here.
        if (requestCode != REQUEST_CARD || (code != LandscapeOrganizerResult.RESULT_CODE_OK && code != LandscapeOrganizerResult.RESULT_CODE_SURPRISE)) return
        // A result with no extras or no "item" string is dropped.
        val extras = data?.extras ?: return
        val itemJson = extras.getString("item") ?: return
        val item = LandscapeViewItem.fromJsonString(itemJson)
        val surpriseId = extras.getString("surprise_id")
        // A surprise id takes precedence over the unlock flag; with neither, the item counts as
        // chosen on the card.
        when {
            surpriseId != null -> viewModel.onSurpriseSelected(surpriseId)
            extras.getBoolean("landscape_unlocked", false) -> viewModel.onLandscapeUnlocked(item)
            else -> viewModel.onLandscapeSelectedFromCard(item)
        }
    }

    private fun onCategoriesChanged(categories: MutableList<CategoryViewItem>?) {
        // Stub categories are never shown, and a null list empties the adapter.
        adapter.categories = categories?.filter { !it.isStub } ?: emptyList()
        adapter.notifyDataSetChanged()
        // Scrolling happens only when the arguments carry selectedLandscapeId, as openForResult
        // sets it.
        val selectedId = arguments?.getString("selectedLandscapeId") ?: return
        val category = adapter.categories.firstOrNull { it.findItem(selectedId) != null } ?: return
        // Only the category holding the selected landscape is looked up; a negative index leaves
        // the list where it is.
        val index = ItemFinder.indexOf(adapter.categories, LandscapeItemIdMatcher(this, CategoryPosition(category.categoryId, 0)))
        if (index >= 0) {
            list.scrollToPosition(index)
        }
    }

    private fun onAddMenuChanged(state: DialogStateHolder?) {
        // A null or hidden state is ignored; each visible update shows a new dialog.
        if (state == null || !state.dialogState.isVisible) return
        ItemChoiceDialog().show(childFragmentManager, "ItemChoiceDialog")
    }

    private fun openCard(args: ControllerArguments) {
        menuEvent.emit(args)
        val intent = Intent(requireActivity(), LandscapeCardActivity::class.java)
        intent.putExtras(MapBundles.toBundle(args.asMap()))
        // The card's answer comes back to onActivityResult under REQUEST_CARD.
        startActivityForResult(intent, REQUEST_CARD)
    }

    private inner class CategoryAdapter : RecyclerView.Adapter<CategoryHolder>() {
        var categories: List<CategoryViewItem> = emptyList()

        override fun getItemCount(): Int = categories.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.landscape_organizer_category, parent, false)
            return CategoryHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
            holder.bind(categories[position])
        }
    }

    /**
     * Each row owns a horizontal list and its own item adapter, which are kept when the holder is
     * rebound to another category.
     */
    private inner class CategoryHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.category_title)
        private val more: Button = view.findViewById(R.id.category_more)
        private val items: RecyclerView = view.findViewById(R.id.category_items)
        private val itemAdapter = ItemAdapter()

        init {
            items.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            items.adapter = itemAdapter
        }

        fun bind(category: CategoryViewItem) {
            title.text = category.title
            more.text = LocaleManager.getString("More")
            more.visibility = if (category.showMore) View.VISIBLE else View.GONE
            // The listener is replaced on each bind, so it always targets the category shown now.
            more.setOnClickListener { viewModel.onMoreClick(category) }
            itemAdapter.items = category.items
            itemAdapter.notifyDataSetChanged()
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemHolder>() {
        var items: List<LandscapeViewItem> = emptyList()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.landscape_organizer_item, parent, false)
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bind(position, items[position])
        }
    }

    private inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        private val title: TextView = view.findViewById(R.id.title)

        fun bind(position: Int, item: LandscapeViewItem) {
            title.text = item.title
            title.visibility = if (item.showTitle) View.VISIBLE else View.GONE
            // The view model is told of every bind, including a rebind after a thumbnail change.
            viewModel.onItemBind(item)
            thumbnailLoader.loadInto(position, item, thumbnail)
            itemView.isSelected = item.isSelected
            // The listener is replaced on each bind, so a recycled view clicks its current item.
            itemView.setOnClickListener { viewModel.onItemClick(item) }
        }
    }

    companion object {
        /**
         * This is the only request code that onActivityResult acts on.
         */
        private const val REQUEST_CARD = 1

        /**
         * Opens the organizer activity on the landscape of the given uri (selectedLandscapeId, the
         * key the organizer's arguments carry), for a result under [requestCode].
         */
        @JvmStatic
        fun openForResult(fragment: Fragment, landscapeUri: Uri, requestCode: Int, args: Bundle) {
            val intent = Intent(fragment.requireActivity(), LandscapeOrganizerActivity::class.java)
            intent.putExtras(args)
            // This is put after args, so it replaces any selectedLandscapeId that args already
            // held.
            intent.putExtra("selectedLandscapeId", landscapeUri.toString())
            @Suppress("DEPRECATION")
            fragment.startActivityForResult(intent, requestCode)
        }
        /** The thumbnail's size in landscape_organizer_item. */
        private const val THUMBNAIL_WIDTH_DP = 120f
        private const val THUMBNAIL_HEIGHT_DP = 90f
    }
}
