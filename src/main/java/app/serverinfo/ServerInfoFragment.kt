/*
 * Shows a landscape's server data (download and like counts) and a like switch, driven by a
 * ServerInfoViewModel that is scoped to the parent fragment. newInstance stores the item as JSON
 * in the arguments. onViewCreated turns the arguments into ControllerArguments for the view model,
 * then registers listeners for the info and like load states. Each state switches the views
 * between progress and content; once loading is done, the counts and the switch are filled from
 * viewModel.landscapeItem.info. Every view getter calls findViewById on each access, so all of
 * them need rootView, which only onViewCreated sets.
 */
package app.serverinfo

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import runtime.Clock
import controller.ControllerArguments
import res.IdRes
import loading.LoadState
import app.organizer.LandscapeViewItem
import app.res.ViewIds
import rs.core.print
import app.landscape.server.ServerInfoViewModel
import ui.ViewUtils

class ServerInfoFragment : Fragment() {
    private lateinit var viewModel: ServerInfoViewModel
    private lateinit var rootView: ViewGroup

    companion object Factory {
        /**
         * The item travels as a JSON string under the key "item"; onViewCreated converts the whole
         * bundle with BundleUtils.toMap.
         */
        fun newInstance(item: LandscapeViewItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            val args = Bundle()
            args.putString("item", item.toJsonString())
            fragment.arguments = args
            return fragment
        }
    }

    private val TAG = "ServerInfoFragment"

    /**
     * The downloads views are looked up inside serverInfoSection, and the like views inside
     * likeClickArea, so both containers must be in the layout.
     */
    private val downloadsView: TextView
        get() = serverInfoSection.findViewById(ViewIds.downloadsCount)

    private val downloadsSection: View
        get() = serverInfoSection.findViewById(ViewIds.downloadsProgress)

    private val serverInfoSection: View
        get() = rootView.findViewById(ViewIds.serverInfo)

    private val likeSwitch: CompoundButton
        get() = rootView.findViewById(ViewIds.likeButton)

    private val likesCountView: TextView
        get() = likeClickArea.findViewById(ViewIds.likesCount)

    private val likesSection: View
        get() = likeClickArea.findViewById(ViewIds.likesProgress)

    private val loadingView: View
        get() = likeClickArea.findViewById(IdRes.idLoadProgress)

    private val likeClickArea: View
        get() = rootView.findViewById(ViewIds.likesArea)

    /**
     * The area and the switch are toggled together, so neither path can send a like while loading.
     */
    private fun setLikeControlsClickable(clickable: Boolean) {
        likeClickArea.isClickable = clickable
        likeSwitch.isClickable = clickable  
    }
    
    /**
     * Any state other than PROGRESS counts as finished, so it also refreshes both sections from
     * the view model's info.
     */
    private fun onServerInfoState(state: LoadState) {
        if (state == LoadState.PROGRESS) {
            showLoadingState()
        } else {
            showLoadedState()
            updateServerInfoSection()
        }
    }
    /**
     * While likes load, the progress view takes the switch's place, and clicks are blocked until a
     * non-PROGRESS state arrives.
     */
    private fun onLikesState(state: LoadState) {
        if (state == LoadState.PROGRESS) {
            ViewUtils.setVisible(loadingView, true)
            ViewUtils.setVisible(likeSwitch, false)
            setLikeControlsClickable(false)
        } else {
            ViewUtils.setVisible(loadingView, false)
            ViewUtils.setVisible(likeSwitch, true)
            setLikeControlsClickable(true)
            updateLikesSection()
        }
    }

    private fun onLikeChanged(liked: Boolean) {
        print(TAG, "onLikeChanged: liked=$liked")
        viewModel.sendLike(liked)
    }

    /**
     * Acts on the downloads views: true shows the downloads progress and hides the count, and
     * false does the reverse.
     */
    private fun setLikesVisible(visible: Boolean) {
        ViewUtils.setVisible(downloadsSection, visible)
        ViewUtils.setVisible(downloadsView, !visible)
    }

    private fun showLoadedState() {
        setSectionsVisible(false)
        setLikesVisible(false)
        setLikeControlsClickable(true)
    }

    private fun showLoadingState() {
        setSectionsVisible(true)
        setLikesVisible(true)
        setLikeControlsClickable(false)
    }

    /**
     * true shows the likes progress and hides the likes count.
     */
    private fun setSectionsVisible(visible: Boolean) {
        ViewUtils.setVisible(likesCountView, !visible)
        ViewUtils.setVisible(likesSection, visible)
    }

    /**
     * requireActivity throws if the fragment is detached, and a null info throws
     * IllegalStateException. The checked listener is removed while isChecked is set, so restoring
     * the stored state does not call onLikeChanged and send a like. A click on the area flips the
     * switch, which fires the reattached listener.
     */
    private fun updateLikesSection() {
        requireActivity()
        val landscapeInfo = viewModel.landscapeItem.info ?: error("Required value was null.")
        likeSwitch.setOnCheckedChangeListener(null)
        likeSwitch.isChecked = landscapeInfo.isLiked()
        likeSwitch.setOnCheckedChangeListener { _, isChecked ->
            onLikeChanged(isChecked)
        }
        likeClickArea.setOnClickListener {
            // click on area toggles the switch
            likeSwitch.isChecked = !likeSwitch.isChecked
        }
        // Stays "?" when there is no server info yet.
        var likesCount = "?"
        landscapeInfo.serverInfo?.let {
            likesCount = Clock.formatCount(it.likesCount)
        }
        likesCountView.text = likesCount
        print(TAG, "updateLikesSection: liked=${landscapeInfo.isLiked()}, count=${likesCount}")
    }

    /**
     * The likes are refreshed first. The section's visibility is then reapplied from isRatable on
     * every update.
     */
    private fun updateServerInfoSection() {
        updateLikesSection()

        val landscapeInfo = viewModel.landscapeItem.info ?: error("Required value was null.")
        val info = landscapeInfo.serverInfo
        val section = serverInfoSection
        ViewUtils.setVisible(section, viewModel.isRatable)
        var downloadsCount = "?"
        info?.let {
            downloadsCount = Clock.formatCount(it.getDownloadsCount())
        }
        downloadsView.text = downloadsCount
        print(
            TAG,
            "updateServerInfoSection: downloads=${downloadsCount}"
        )
    }

    /**
     * Sets rootView, which every view getter depends on, so it has to run before any state
     * callback touches the views.
     */
    fun onViewCreated(view: View) {
        rootView = view as ViewGroup
        val args = requireArguments()
        val data = app.util.BundleUtils.toMap(args)
        viewModel.applyArgs(ControllerArguments(data))
        // Hidden up front for non-ratable items, before any data arrives.
        ViewUtils.setVisible(serverInfoSection, viewModel.isRatable)
        viewModel.setInfoListener { value -> onServerInfoState(value) }
        viewModel.setLikeListener { value -> onLikesState(value) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance comes from the parent fragment's store, so it is shared with the parent.
        // requireParentFragment throws if this fragment is not nested.
        viewModel = ViewModelProvider(requireParentFragment())
            .get(ServerInfoViewModel::class.java)

        viewModel.setInfoListener { value -> onServerInfoState(value) }
        viewModel.setLikeListener { value -> onLikesState(value) }

    }

    /**
     * Listeners are cleared so that no late state reaches views that are being destroyed.
     */
    override fun onDestroyView() {
        viewModel.setInfoListener(null)
        viewModel.setLikeListener(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposes the shared view model when this fragment is destroyed, not when the parent is.
        viewModel.dispose()
        super.onDestroy()
    }
}
