/*
 * Shows the landscapes of one category as a grid and passes user actions to a
 * LandscapeCategoryViewModel, redrawing whenever the model's signals fire. createView builds the
 * toolbar, progress bar and RecyclerView, gets the view model and subscribes to its signals.
 * onViewCreated then initializes the model with the fragment arguments, which only works once
 * createView has set viewModel. Requests from the model start card, share or editor activities,
 * and their results return through onActivityResult to viewModel.onResult. The inner ItemAdapter
 * holds the current list and routes clicks and thumbnail loads to the model and a
 * ThumbnailLoaderImpl, whose ready events rebind single rows.
 */
package landscape.category

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.MapBundles
import util.toMap
import controller.ControllerArguments
import device.DeviceInfo
import app.activity.BaseFragment
import app.image.LandscapeThumbnailLoader
import app.image.ThumbnailLoaderImpl
import app.ui.category.ItemListener
import app.ui.category.ItemViewHolder
import app.locale.LocaleManager
import mapping.ActivityResultMapper
import mi.LandscapeEditorIntents
import app.organizer.ActionModeState
import app.organizer.LandscapeSelectionItem
import app.organizer.LandscapeViewItem
import app.platform.AppServices
import app.device.info.DeviceUtils
import repository.ItemRepository
import app.res.LayoutIds
import app.res.ViewIds
import activity.ActivityResultData
import navigation.ActivityResultEvent
import app.ui.DeniedEvent
import rs.core.d
import rs.core.event.ListenerFactory
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.Point2
import app.media.input.ShareIntents
import app.actions.LayoutSizer
import app.ui2.ActionModeController
import app.ui2.BackPressClickListener
import app.ui2.ItemActionCallback
import landscape3.LandscapeCategoryViewModel
import ui.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Shows one category's landscapes in a grid, in a view built by createView.
 */
class LandscapeCategoryItemsFragment : BaseFragment() {
    init {
        logTag = "LandscapeOrganizer::LandscapeCategoryItemsFragment"
    }

    /**
     * Computed once, on first use, and shared by the adapter and the thumbnail loader. It needs an
     * attached context, because requireContext throws otherwise.
     */
    private val thumbnailSize: Int by lazy { LayoutSizer.thumbnailSize(requireContext()) }
    private var toolbar: Toolbar? = null
    private lateinit var progress: ProgressBar
    private lateinit var list: RecyclerView
    private lateinit var viewModel: LandscapeCategoryViewModel
    private lateinit var thumbnailLoader: ThumbnailLoaderImpl
    /**
     * Created in onCreate so that it exists before createView sets its listener and
     * onReleaseResources clears it.
     */
    private lateinit var myActionModelStatUiController: ActionModeController

    private fun handleActionModelEvent(state: ActionModeState) {
        myActionModelStatUiController.onActionModeStateChanged(state)
    }

    /**
     * Only the row at the loader's reported position is rebound, not the whole list.
     */
    private fun handleThumbnailReady(value: LandscapeThumbnailLoader.ThumbnailReadyEvent) {
        list.adapter?.notifyItemChanged(value.position)
    }

    /**
     * The request code picks the activity to open. The same code is passed to
     * startActivityForResult, so onActivityResult can report it back to the model.
     */
    private fun startLandscapeActivity(event: ActivityResultEvent) {
        when (event.requestCode) {
            // open the landscape card
            1 -> {
                // On tablets the card opens in its dialog-styled activity; other devices get the
                // full-screen one.
                val intent = if (DeviceInfo.isTablet()) {
                    Intent(this.activity, LandscapeCardDialogActivity::class.java)
                } else Intent(this.activity, LandscapeCardActivity::class.java)
                // An event without arguments throws IllegalStateException here, before any
                // activity starts.
                val arguments = checkNotNull(event.arguments)
                intent.putExtras(arguments.asMap().toBundle())
                startActivityForResult(intent, event.requestCode)
            }

            2 -> {
                val arguments = checkNotNull(event.arguments)
                val landscapeId = arguments.getString("landscapeId", "")
                // The share needs a landscape info registered under the id; when the collection
                // has none, checkNotNull throws.
                val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
                val intent = ShareIntents.createShareIntent(ShareIntents.createLandscapeBundle(requireContext(), info, AppServices.fileProviderAuthority))
                startActivityForResult(intent, event.requestCode)
            }

            // Request codes 3 (a photo) and 4 (a landscape) open the landscape editor on the
            // event's uri (EditLandscapeController2.openValdeRo/openEraserForLandscape).
            3, 4 -> {
                val arguments = checkNotNull(event.arguments)
                startActivityForResult(LandscapeEditorIntents.create(requireContext(), android.net.Uri.parse(event.uri), arguments.asMap().toBundle()), event.requestCode)
            }

            else -> {
                // An unmatched request code is only logged, and no activity is started.
                DeviceUtils.logException(Exception("Unknown request code"))
            }
        }
    }

    /**
     * Nothing is shown for a null event or for an event whose denied flag is false. Otherwise
     * "Yes" calls viewModel.onStart, while "No" and cancelling do nothing.
     */
    private fun showConfirmDialog(event: DeniedEvent?) {
        if (event == null || !event.denied) return
        val dialogBuilder = AlertDialog.Builder(this.activity)
        dialogBuilder.setMessage(event.message)
        dialogBuilder.setPositiveButton(LocaleManager.getString("Yes"), ::onConfirmClicked)
        dialogBuilder.setNegativeButton(LocaleManager.getString("No"), ::onDeclineClicked)
        val dialog = dialogBuilder.create()
        dialog.setOnCancelListener { di -> onDialogCancel(di) }
        dialog.show()
    }

    private fun onDialogCancel(di: DialogInterface) {

    }

    private fun onConfirmClicked(di: DialogInterface, i: Int) {
        viewModel.onStart()
    }

    private fun onDeclineClicked(di: DialogInterface, i: Int) {

    }

    /**
     * If an item is flagged both updated and removed, the updated branch wins, so the item is only
     * rebound. A removed item is taken out of ItemRepository before the adapter is told about the
     * removed position.
     */
    private fun onItemStateChanged(item: LandscapeSelectionItem?) {
        checkNotNull(item)
        d("LandscapeOrganizer::LandscapeCategoryItemsFragment", "onItemStateChange: ${item.position}, updated=${item.updated}, removed=${item.removed}")
        if (item.updated) {
            list.adapter?.notifyItemChanged(item.position)
        } else if (item.removed) {
            ItemRepository.remove(item.item as LandscapeViewItem)
            list.adapter?.notifyItemRemoved(item.position)
        }
    }

    /**
     * Replaces the adapter's whole list, redraws every row and replays the layout animation. The
     * toolbar title is refreshed from the model's category name on every update.
     */
    private fun updateItems(list: List<LandscapeViewItem>) {
        setActivityTitle(viewModel.categoryName)
        val adapter = this.list.adapter as ItemAdapter
        adapter.setItems(list)
        adapter.notifyDataSetChanged()
        this.list.scheduleLayoutAnimation()
    }

    /**
     * Packs the result into ActivityResultData. Missing extras become empty ControllerArguments,
     * and the data string stays null when there is no intent, so the model always receives
     * arguments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val event = ActivityResultData(requestCode, ActivityResultMapper.map(resultCode))
        val extras = data?.extras
        val arguments = if (extras != null) {
            ControllerArguments(extras.toMap())
        } else ControllerArguments()
        event.arguments = arguments
        event.data = data?.dataString
        viewModel.onResult(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is not an AppCompatActivity.
        myActionModelStatUiController = ActionModeController(requireActivity() as AppCompatActivity)
    }

    override fun onDestroyView() {
        // The model's listeners are released before the view goes away, so model events no longer
        // reach views of a destroyed layout.
        viewModel.releaseListeners()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = requireArguments().toMap()
        viewModel.initialize(ControllerArguments(arguments))
    }

    override fun consumesBackPress(): Boolean {
        // While selection mode is on, this fragment takes the back press instead of the host.
        return viewModel.isSelectionEnabled
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_category_items_fragment, parent, false)
        // The navigation listener needs an AppCompatActivity, and checkNotNull throws when the
        // fragment is detached.
        val activity = checkNotNull(this.activity as AppCompatActivity?)
        // The layout may have no toolbar. In that case the field stays null and the setup block is
        // skipped.
        toolbar = view.findViewById<Toolbar>(R.id.toolbar)?.apply {
            setNavigationOnClickListener(BackPressClickListener(activity))
            setNavigationIcon(R.drawable.ic_arrow_back_v)
            menu?.clear()
            setTitle(LocaleManager.getString("Landscapes"))
        }
        progress = view.findViewById(R.id.progress)
        list = view.findViewById<RecyclerView>(R.id.list).apply {
            itemAnimator?.w(0L)
            visibility = View.VISIBLE
            // Starts empty; rows arrive through updateItems when itemsProperty fires.
            adapter = ItemAdapter(emptyList())
            layoutManager = GridLayoutManager(this@LandscapeCategoryItemsFragment.getActivity(), LayoutSizer.cellWidth(activity), RecyclerView.VERTICAL, false)
        }
        // ViewModelProviders.of(this) scopes the model to this fragment, so the model outlives
        // view recreation while the subscriptions below are made anew for each view.
        viewModel = ViewModelProviders.of(this).get(LandscapeCategoryViewModel::class.java)
        viewModel.loadingFlag.subscribe(object : ObjectEventListener<Boolean> {
            override fun onEvent(value: Boolean) {
                ViewUtils.setVisible(progress, value)
            }
        })
        viewModel.itemsProperty.subscribe(object : ObjectEventListener<List<LandscapeViewItem>?> {
            override fun onEvent(value: List<LandscapeViewItem>?) {
                // A null item list throws IllegalStateException instead of clearing the grid.
                updateItems(checkNotNull(value))
            }
        })
        // These lambdas cast their payload, so a payload of another type throws
        // ClassCastException.
        viewModel.itemStateEvent.subscribe(ListenerFactory.fromLambda { onItemStateChanged(it as LandscapeSelectionItem) })
        viewModel.stateEvent.subscribe(ListenerFactory.fromLambda { handleActionModelEvent(it as ActionModeState) })
        viewModel.requestEvent.subscribe(ListenerFactory.fromLambda { startLandscapeActivity(it as ActivityResultEvent) })
        viewModel.momentEvent.observe { event: DeniedEvent? -> showConfirmDialog(event) }
        // An action on a selected position goes to notifyItemAt, and dismissing action mode stops
        // selection through onStop.
        myActionModelStatUiController.setListener(object : ItemActionCallback {
            override fun onItemAction(position: Int) {
                viewModel.notifyItemAt(position)
            }

            override fun onActionDismissed() {
                viewModel.onStop()
            }
        })
        // The loader is given a square size built from thumbnailSize, for example 96 gives
        // Point2(96f, 96f). Its ready events come back to handleThumbnailReady.
        thumbnailLoader = ThumbnailLoaderImpl(requireActivity()).apply {
            setThumbnailSize(Point2(this@LandscapeCategoryItemsFragment.thumbnailSize.toFloat(), this@LandscapeCategoryItemsFragment.thumbnailSize.toFloat()))
            onChange.subscribe(ListenerFactory.fromLambda(::handleThumbnailReady))
        }
        return view
    }

    override fun onReleaseResources() {
        // The controller's listener is cleared before the loader is disposed, so no callback
        // reaches the model during teardown.
        myActionModelStatUiController.clearListener()
        thumbnailLoader.dispose(false)
        super.onReleaseResources()
    }

    /**
     * Holds the list shown by the grid and passes all row interaction to the view model and
     * thumbnail loader.
     */
    inner class ItemAdapter(items: List<LandscapeViewItem>) : RecyclerView.Adapter<ItemViewHolder>() {
        private var items = items
        /**
         * A single listener, built on first use, is shared by every view holder this adapter
         * creates.
         */
        private val listener: ItemListener by lazy {
            object : ItemListener {
                override fun onItemClick(position: Int, item: LandscapeViewItem) {
                    viewModel.onItemClick(position, item)
                }

                override fun onItemLongClick(position: Int, item: LandscapeViewItem): Boolean {
                    return viewModel.onItemLongClick(position, item)
                }

                override fun onItemDismissed(item: LandscapeViewItem) {
                    // A dismissed item is reported to the model as a selection.
                    viewModel.onItemSelected(item)
                }

                override fun loadThumbnail(position: Int, item: LandscapeViewItem, thumbnail: ImageView) {
                    thumbnailLoader.loadThumbnail(position, item, thumbnail)
                }
            }
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Each inflated row has its thumbnail view forced to thumbnailSize in both width and
            // height, so it matches the size the loader produces.
            val itemView = inflater.inflate(LayoutIds.landscapeItem, parent, false)
            val view = itemView.findViewById<View>(ViewIds.thumbnail)
            val params = view.layoutParams
            params.width = thumbnailSize
            params.height = thumbnailSize

            return ItemViewHolder(itemView, listener)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Every row is bound with the model's current category item as well as its own entry.
            holder.bind(position, viewModel.categoryViewItem, items[position])
        }

        /**
         * Only swaps the list; callers must notify the adapter themselves, as updateItems does.
         */
        fun setItems(items: List<LandscapeViewItem>) {
            this.items = items
        }
    }
}

/** The map's plain values as a Bundle (intent extras). */
private fun Map<String, Any?>.toBundle(): android.os.Bundle = MapBundles.toBundle(this)

/** The organizer's thumbnails are square, one grid cell wide. */
private fun LayoutSizer.thumbnailSize(context: Context): Int = columnCount(context)

/** The string argument [key], or [default] when the arguments hold none. */
private fun ControllerArguments.getString(key: String, default: String): String = getString(key) ?: default

/**
 * Exceptions are reported through the analytics Logger.
 */
private fun DeviceUtils.logException(e: Throwable) {
    app.analytics.Logger.logException(e)
}

/** The dialog is asked for (the event's visible flag). */
private val DeniedEvent.denied: Boolean
    get() = isVisible

/**
 * Adds the listener to the signal; the fragment detaches these only through
 * viewModel.releaseListeners.
 */
private fun rs.core.event.FunctionSignal.subscribe(listener: ObjectEventListener<*>) {
    addListener(listener)
}

/**
 * Connects a plain function to the signal; used for the denied-dialog event.
 */
private fun <T> rs.core.event.FunctionSignal.observe(f: (T) -> Unit) {
    connectFunction(f)
}

/**
 * Passing null removes the callback.
 */
private fun ActionModeController.setListener(callback: ItemActionCallback?) {
    listener = callback
}

/**
 * The size set here is read by the loader when it produces thumbnails.
 */
private fun ThumbnailLoaderImpl.setThumbnailSize(size: Point2) {
    thumbnailSize = size
}

/**
 * The position is kept with the request so that the ready event can name the row to rebind.
 */
private fun ThumbnailLoaderImpl.loadThumbnail(position: Int, item: LandscapeViewItem, thumbnail: ImageView) {
    loadInto(position, item, thumbnail)
}

/**
 * Binds the holder to the category item and the landscape item at the given position.
 */
private fun ItemViewHolder.bind(position: Int, categoryViewItem: app.organizer.CategoryViewItem, item: LandscapeViewItem) {
    bindModel(position, categoryViewItem, item)
}

/** Item changes are shown at once (no change animation), so a rebound row doesn't flicker. */
private fun RecyclerView.ItemAnimator.w(duration: Long) {
    changeDuration = duration
}

