/*
 * Shows one landscape's card as a single RecyclerView. A ConcatAdapter stacks four adapters in a
 * fixed order: a header, the comments list, a loading or error footer, and placeholder rows. The
 * header holds the toolbar, the cover, the action buttons, the property switches, the geo binding
 * and the sign-in buttons. LandscapeCardViewModel drives most of the behaviour: onCreate and
 * onViewCreated assign its lambdas and observers, and every header bind runs onHeaderViewBound to
 * wire the cover, comments and buttons. Sharing a remote landscape may first wait for the cover
 * and then the manifest; sharePending carries that wait across onCoverLoadingFinished and
 * onManifestLoaded. Child fragments are looked up by tag, so the adds in createView and
 * onViewCreated must come before the header binds.
 */
package app.landscape.binding

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ListDialogs
import ads.RewardedVideo
import app.util.BundleUtils
import app.util.DrawableUtils
import app.util.MapBundles
import app.util.MessageResources
import controller.ControllerArguments
import app.landscape.server.CoverViewModel
import app.landscape.server.LandscapeCardViewModel
import app.res.DimensionIds
import app.res.LayoutIds
import app.res.StringIds
import app.res.ViewIds
import navigation.ActivityResultEvent
import app.ui.items.ParameterItem
import app.ui.DeniedEvent
import loading.LoadState
import ui.MessageEvent
import options.SwitchState
import app.serverinfo.CoverFragment
import app.serverinfo.ErrorViewHolder
import app.serverinfo.FooterViewAdapter
import cardview.HeaderView
import cardview.HeaderViewAdapter
import app.serverinfo.LandscapeShareController
import app.serverinfo.PlaceholderAdapter
import app.serverinfo.ServerInfoFragment
import com.google.android.material.button.MaterialButton
import comments.ui.CommentItem
import app.comments.Message
import app.comments.CommentsViewModel
import app.comments.SignInViewModel
import app.comment.CommentsFragment2
import app.comment.CommentsAdapter
import app.comment.CommentsFragment
import app.comment.CommentFragment
import app.model.StoreConfig
import app.actions.LandscapeCoverImageLoader
import debug.DebugFlags
import decoration.CardItemDecoration
import device.DeviceInfo
import app.analytics.ErrorReporter
import fragmentutil.FragmentUtils
import app.debug.ShareController
import app.actions.ActionMenuItemFactory
import app.actions.LayoutSizer
import app.locale.LocaleManager
import app.ui2.BackPressClickListener
import app.organizer.ActionModeState
import app.organizer.LandscapeViewItem
import res.ColorRes
import res.DimenRes
import pelbevik.IconResources
import rs.core.d
import rs.core.event.ListenerFactory
import rs.core.p
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Point2
import app.debug.OverflowMenuAdapter
import app.debug.ShareIntentTask
import app.debug.SurpriseMenu
import app.store.StoreLauncher
import app.system.SystemContext
import app.activity.BaseFragment
import app.activity.ListChoiceDialogBuilder
import app.activity.ListItem
import app.activity.TextInputDialog
import ui.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import yo.ui.view.ProgressView
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch

class LandscapeCardFragment : BaseFragment() {
    companion object {
        /**
         * Argument key whose string value goes to CommentsFragment.newInstance through commentHex.
         */
        private const val TAG_COMMENT_HEX = "commentHex"
        private const val LOG_TAG = "LandscapeOrganizer::LandscapeCardFragment"
    }

    /**
     * The geo binding choice dialog while it is open, otherwise null; onDialogShowChanged compares
     * its presence with the requested state.
     */
    private var dialog: Dialog? = null
    private lateinit var bindingProperty: PropertyView
    private lateinit var toolbar: Toolbar
    /**
     * Status bar colour captured by setupToolbar in portrait before it paints the bar black;
     * onHiddenChanged puts it back when the fragment is hidden. It stays 0 until captured.
     */
    private var originalStatusBarColor = 0
    /**
     * View of the bound header item. It is null before the HeaderViewAdapter binds it, after an
     * orientation change outside the dialog activity, and after onDestroyView. The checkNotNull
     * getters below throw while it is null.
     */
    private var headerView: View? = null
    private lateinit var rootView: ViewGroup
    internal var rewardedVideoHelper: RewardedVideo? = null
    private var alertDialog: AlertDialog? = null
    /**
     * True while a share click waits for the cover to load or the manifest to arrive; startShare
     * and the finishing callbacks clear it.
     */
    private var sharePending = false
    private lateinit var myLandscapeCoverShareController: LandscapeShareController
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var coverViewModel: CoverViewModel
    internal lateinit var commentsViewModel: CommentsViewModel
    internal lateinit var viewModel: LandscapeCardViewModel
    private var coverImageLoader: LandscapeCoverImageLoader? = null
    /**
     * Last configuration orientation seen, compared in onConfigurationChanged; -1 until onCreate
     * runs.
     */
    private var orientation = -1

    /**
     * Opaque black as an ARGB int, painted on the status bar in portrait.
     */
    private val statusBarColor = 0xff000000.toInt()
    /**
     * Computed once on first use as the column count times 1.5, truncated; for example 3 columns
     * give 4.5, stored as 4.
     */
    private val cardWidth by lazy { (LayoutSizer.columnCount(requireContext()) * 1.5f).toInt() }

    init {
        logTag = LOG_TAG
    }

    /**
     * Observers are kept as fields so the same instances can be checked with hasObserver and later
     * removed.
     */
    private val loginStateObserver: (Boolean?) -> Unit = { onLoginStateChanged(it) }
    private val commentsObserver: (List<*>?) -> Unit = { onCommentsLoaded() }
    private val progressObserver: (Boolean?) -> Unit = { onCommentsProgressChanged(it) }
    private val landscapeItemObserver: (LandscapeViewItem?) -> Unit = { onCoverDataChanged(it) }
    /**
     * Registered on the geo binding view model in onViewCreated and removed in onDestroyView.
     */
    private val dialogShowObserver = DialogShowChangeRefAlt(this)
    private val bindingObserver = BindingChangeRefAlt(this)

    /**
     * Cover state listeners. setupCover removes them before addCoverFragment adds them back, and
     * onReleaseResources drops all listeners on those states.
     */
    private val coverLoadingObserver = ListenerFactory.fromLambda { loading: Boolean -> onCoverLoading(loading) }

    private val coverLoadedObserver = ListenerFactory.fromLambda { loaded: Boolean -> onCoverLoadingFinished(loaded) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stored so onConfigurationChanged can tell a real orientation change from other
        // configuration changes.
        orientation = resources.configuration.orientation
        // Scoped to this fragment. Its event lambdas are set here, before onViewCreated passes it
        // the arguments.
        viewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel::class.java)
        viewModel.deleteConfirmEvent.observe { showConfirmDialog(it) }
        viewModel.onProgressViewVisibilityChanged = { onProgressChanged(it) }
        viewModel.onFinish = { onFinishRequest(it) }
        viewModel.onShowToast = { onMessageEvent(it) }
        viewModel.messageEvent.observe { showChoiceDialog(it) }
        viewModel.rewardedVideoStarter = { onUnlockClick() }

        val activity = requireActivity()

        commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProviders.of(this).get(CoverViewModel::class.java)
        coverViewModel.photoAuthor.addObserver { onCoverTitleChanged(it?.toString()) }
        coverViewModel.isCoverInfoVisible.addObserver { onCoverFlagChanged(it) }
        coverViewModel.isFooterVisible.addObserver { setFooterVisible(it) }

        // Scoped to the activity rather than the fragment, so the instance is shared with anything
        // else in that activity that asks for it.
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)

        setMenuFlag(true)

        // Edit requests from the view model become activity launches with their own request codes.
        viewModel.onEditLandscape = { startActivityRequest(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // On TV no options menu is built.
        if (DeviceInfo.isTv()) {
            return
        }
        // Cleared first, so each invalidateMenu rebuilds the list instead of appending duplicates.
        menu.clear()
        val state = viewModel.optionsEvent.value

        val context = requireActivity()
        // Checked actions are pinned to the toolbar as always-shown icons tinted with -0x1, which
        // is opaque white as a colour int.
        for (action in state.actions.getActions().filter { it.checked }) {
            val menuItem = menu.add(0, action.id, 1, action.title)
            menuItem.icon = DrawableUtils.getTintedDrawable(context, ListDialogs.getActionIconRes(action.id), -0x1)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        // Unchecked actions go to the overflow with the menu tint. Every item is added with order
        // 1, so within each group the list order is kept.
        for (action in state.actions.getActions().filter { !it.checked }) {
            val menuItem = menu.add(0, action.id, 1, action.title)
            menuItem.icon = DrawableUtils.getTintedDrawable(context, ListDialogs.getActionIconRes(action.id), ContextCompat.getColor(requireContext(), ColorRes.menu_icon_tint))
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        ActionMenuItemFactory.showOptionalIcons(menu)
        // Reads the lateinit toolbar, so it needs setupToolbar to have run already;
        // onHeaderViewBound calls setupToolbar before invalidateMenu.
        tintToolbarChildren()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutID = LayoutIds.landscape_card
        p(LOG_TAG, "doCreateView: isPortrait=" + isPortrait)
        val currentOrientation = resources.configuration.orientation
        // Any value other than portrait or landscape, such as an undefined orientation, is
        // reported in debug builds only; the view is built either way.
        val unexpectedOrientation = currentOrientation != Configuration.ORIENTATION_PORTRAIT && currentOrientation != Configuration.ORIENTATION_LANDSCAPE
        if (DebugFlags.isDebug && unexpectedOrientation) {
            ErrorReporter.report(IllegalStateException("Unexpected orientation value $currentOrientation"))
        }

        rootView = inflater.inflate(layoutID, container, false) as ViewGroup
        val context = requireActivity() as AppCompatActivity

        // After recreation the existing reply fragment is found by tag and reused; a new one is
        // made only when none exists.
        val replyFragment = childFragmentManager.findFragmentByTag("ReplyFragment") as? CommentFragment ?: CommentFragment()
        val holder = rootView.findViewById<ViewGroup>(ViewIds.reply_container)
        if (!replyFragment.isAdded) {
            // commitNow attaches it at once, so the manual onViewCreated call on the next line
            // runs on an added fragment.
            childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commitNow()
        }
        replyFragment.onViewCreated(holder)

        myLandscapeCoverShareController = LandscapeShareController(context)

        // recyclerView is looked up in rootView, so it works only after rootView is assigned
        // above.
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(CardItemDecoration(context))
        // Lets a tap on the list close an open reply box before the list handles the tap.
        recyclerView.setOnTouchListener { v, event -> handleRecyclerTouch(v, event) }

        // SHARED_STABLE_IDS makes every child adapter provide stable ids. Isolated view types keep
        // each child's type numbers from clashing.
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()
        // Adapter order matters: the getters below cast by index, with 0 the header, 1 comments, 2
        // footer and 3 placeholders.
        val mergeAdapter = ConcatAdapter(config)
        mergeAdapter.addAdapter(createHeaderAdapter())
        mergeAdapter.addAdapter(CommentsAdapter())

        val footerAdapter = FooterViewAdapter()
        footerAdapter.setHasStableIds(true)
        // The footer's retry button asks the comments view model to load again.
        footerAdapter.setRetryListener(object : ErrorViewHolder.RetryListener {
            override fun onRetry() {
                commentsViewModel.retryLoad()
            }
        })

        mergeAdapter.addAdapter(footerAdapter)

        val placeholderAdapter = PlaceholderAdapter()
        placeholderAdapter.setHasStableIds(true)
        mergeAdapter.addAdapter(placeholderAdapter)

        recyclerView.adapter = mergeAdapter

        // Placeholder rows fill about one screen, so the list has room to scroll to the comments
        // before they load. For example, a 1920 px screen with 200 px rows gives 1920 / 200 + 1 =
        // 10 rows. onCommentsLoaded sets the count back to 0.
        if (shouldScrollToComments) {
            val placeholderHeight = resources.getDimensionPixelSize(DimensionIds.comment_placeholder_height)
            placeholderAdapter.setItemCount(resources.displayMetrics.heightPixels / placeholderHeight + 1)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model's UI callbacks are assigned before its onViewCreated, so state it pushes
        // during setup reaches this fragment.
        viewModel.landscapeItem.addObserver(landscapeItemObserver)
        viewModel.onVideoSectionUpdated = { updateEmptyState(it) }
        viewModel.onOpenButtonUpdated = { updateActionButton(it) }
        viewModel.onUnlockButtonUpdated = { updateSecondaryButton(it) }
        viewModel.onManifestLoaded = { onManifestLoaded(it) }
        val bundle = requireArguments()
        viewModel.onViewCreated(ControllerArguments(BundleUtils.toMap(bundle)))
        viewModel.geoBindingViewModel.show.addObserver(dialogShowObserver)
        viewModel.geoBindingViewModel.selectedId.addObserver(bindingObserver)
        // With no landscape item the method stops here and no child fragments are added. The later
        // non-null tag lookups (comments, server info, edit) rely on them existing.
        val options = viewModel.landscapeItem.value ?: return
        // Child fragments are added only on first creation; after a restore the fragment manager
        // brings them back under the same tags.
        if (savedInstanceState == null) {
            val serverInfo = ServerInfoFragment.newInstance(options)
            childFragmentManager.beginTransaction().add(serverInfo, "ServerInfoFragment").commitNow()
            val comments = CommentsFragment.newInstance(options.shortId, commentHex)
            childFragmentManager.beginTransaction().add(comments, "CommentsFragment").commitNow()
            val edit = CommentsFragment2()
            childFragmentManager.beginTransaction().add(edit, "CommentEditFragment").commitNow()
        }
        // Loading status and error text from the comments fragment are routed to the footer
        // adapter.
        val comments = childFragmentManager.findFragmentByTag("CommentsFragment") as? CommentsFragment ?: return
        comments.setResultListener { onCommentLoadingStatus(it) }
        comments.setTextListener { onCommentErrorChanged(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are dropped here, and super is not called for them.
        if (resultCode != Activity.RESULT_OK) return
        // Only request 4 reads the result intent; a missing intent is skipped.
        if (requestCode == 4 && data != null) {
            val result = ShareController.parseResult(data)
            viewModel.onValdeRoResult(result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only a real orientation change counts; other configuration changes keep the header.
        val orientationChanged = orientation != newConfig.orientation
        p(LOG_TAG, "onConfigurationChanged: isPortrait=" + isPortrait + ", orientationChanged=" + orientationChanged)
        val isDialogActivity = (requireActivity() is LandscapeCardDialogActivity)
        // In the dialog activity the header is kept; elsewhere headerView is cleared so the header
        // is rebuilt for the new orientation. For example, portrait to landscape clears it, and
        // the next bind picks bindLandscapeCover over the cover fragment.
        if (orientationChanged && !isDialogActivity) {
            headerView = null
        }

        orientation = newConfig.orientation
        // The header adapter is refreshed for every configuration change, orientation or not.
        headerAdapter.refresh()
    }

    private val isPortrait: Boolean
        get() = DeviceInfo.isTablet() || DeviceInfo.isTv() || SystemContext.get().getContext().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    override fun onDestroyView() {
        // The dialog is dismissed before the view goes away so it does not outlive its window.
        alertDialog?.let {
            it.dismiss()
            alertDialog = null
        }

        // Pending share work and the inline cover loader are stopped and released with the view.
        myLandscapeCoverShareController.cancel()
        coverImageLoader?.let {
            it.dispose()
            coverImageLoader = null
        }
        if (DebugFlags.isSignInEnabled) {
            signInViewModel.cancelTokenRequest()
        }

        // The comment observers are added in onHeaderViewBound, so they are removed only when a
        // header was bound.
        if (headerView != null) {
            commentsViewModel.isSubmitting.removeObserver(progressObserver)
            commentsViewModel.comments.removeObserver(commentsObserver)
        }
        rewardedVideoHelper?.dispose()
        rewardedVideoHelper = null
        viewModel.geoBindingViewModel.show.removeObserver(dialogShowObserver)
        viewModel.geoBindingViewModel.selectedId.removeObserver(bindingObserver)
        viewModel.landscapeItem.removeObserver(landscapeItemObserver)
        // The view model is disposed together with the view, although it is scoped to the
        // fragment.
        viewModel.dispose()
        headerView = null
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = isPortrait
        // Hiding restores the saved status bar colour and lifts any orientation lock. Showing
        // paints the bar black again only in portrait.
        if (hidden) {
            activity.window.statusBarColor = originalStatusBarColor
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            if (isPortrait) {
                activity.window.statusBarColor = statusBarColor
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Ids 2 and 16 are handled here; the ids in the empty branch fall through to the view
            // model. For example, item 4096 reaches onActionSelected(4096) and the method returns
            // true. Any other id goes to super.
            2 -> {
                showSurpriseMenu()
                return true
            }

            16 -> {
                onShareClick()
                return true
            }

            1, 4096, 65536, 1048576, 16777216, 268435456 -> {
            }

            else -> return super.onOptionsItemSelected(item)
        }
        viewModel.onActionSelected(item.itemId)
        return true
    }

    override fun onPause() {
        super.onPause()
        // The rewarded video, if one is running, is paused and resumed with the fragment.
        val rewarded = rewardedVideoHelper?.viewModel
        rewarded?.pause()
    }

    override fun onResume() {
        super.onResume()
        val rewarded = rewardedVideoHelper?.viewModel
        rewarded?.resume()
    }

    override fun onStart() {
        super.onStart()
        // The view model re-checks the licence each time the fragment starts.
        viewModel.onLicenseUpdated()
    }

    override fun consumesBackPress(): Boolean {
        // The view model may take the back press, for example to confirm discarding unsaved
        // changes.
        if (viewModel.confirmDiscardChanges()) return true
        return super.consumesBackPress()
    }

    override fun onReleaseResources() {
        // Clears every listener on the two cover states, not only the ones added by this fragment.
        coverViewModel.loadingState.removeAllListeners()
        coverViewModel.readyState.removeAllListeners()
        // commentsViewModel is lateinit, set in onCreate; the guard avoids an access error if
        // release runs without it.
        if (this::commentsViewModel.isInitialized) {
            commentsViewModel.isSignedIn.removeObserver(loginStateObserver)
        }
        super.onReleaseResources()
    }

    /**
     * Null when the fragment has no arguments or the key is missing.
     */
    private val commentHex: String? get() = arguments?.getString(TAG_COMMENT_HEX)

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    private val headerAdapter get() = concatAdapter.adapters[0] as HeaderViewAdapter

    /**
     * Throws if the list has no adapter yet; createView sets one before any of these getters are
     * used.
     */
    private val concatAdapter get() = checkNotNull(recyclerView.adapter) as ConcatAdapter

    private fun createHeaderAdapter(): HeaderViewAdapter {
        // Each time the header item is bound, the adapter calls back into onHeaderViewBound with
        // its view.
        val result = HeaderViewAdapter(object : HeaderView.Listener {
            override fun onBind(view: View) {
                onHeaderViewBound(view)
            }
        })
        result.setHasStableIds(true)
        return result
    }

    private fun handleRecyclerTouch(view: View, event: MotionEvent): Boolean {
        return handleRecyclerTouchEvent(event)
    }

    private fun handleRecyclerTouchEvent(event: MotionEvent): Boolean {
        // Only a finger-up while the reply box shows is consumed and closes the box; everything
        // else returns false and goes on to the RecyclerView.
        if (event.action == MotionEvent.ACTION_UP && replyFragment.isShowing) {
            replyFragment.hideComment()
            return true
        }
        return false
    }

    /**
     * These casts are non-null, so each throws if its fragment was not added under that tag.
     */
    private val replyFragment get() = childFragmentManager.findFragmentByTag("ReplyFragment") as CommentFragment

    private val commentsFragment get() = childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment

    private val serverInfoFragment get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment

    internal fun onHeaderViewBound(view: View) {
        p(LOG_TAG, "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        // Stored first, because the getters and helpers below find their views through headerView.
        headerView = view
        val options = viewModel.landscapeItem.value ?: return
        // The comment editor shows only when the item shows comments and the store config enables
        // them; the same pair gates the editor and initComments below.
        ViewUtils.setVisibleOrInvisible(commentEditContainer, options.showComments && StoreConfig.isCommentsEnabled())
        // setupToolbar runs before invalidateMenu because building the menu tints the toolbar's
        // children.
        setupToolbar()
        setupCover(view)
        setActivityTitle(viewModel.title)
        bindSurpriseSwitches(viewModel.landscapeItem.value)
        invalidateMenu()

        logoutButton.text = LocaleManager.get("Logout")
        logoutButton.setOnClickListener { onLogoutClick() }
        loginButton.text = LocaleManager.get("Login")
        loginButton.setOnClickListener { onLoginClick() }
        ViewUtils.setVisibleOrInvisible(loginButton, false)
        ViewUtils.setVisible(logoutButton, false)
        // The scroll waits for the next layout, so commentEditContainer.top has its final value.
        if (shouldScrollToComments) {
            ViewUtils.onNextLayout(commentEditContainer) { scrollToTop() }
        }

        commentsViewModel.onUserNameReady = { showNameDialog(it) }

        // The header can be bound more than once; the hasObserver checks stop the same observer
        // from being added twice.
        if (!commentsViewModel.isSignedIn.hasObserver(loginStateObserver)) {
            commentsViewModel.isSignedIn.addObserver(loginStateObserver)
        }
        commentsViewModel.onCommentLocated = { position, item -> onReplyRequested(position, item) }
        if (!commentsViewModel.isSubmitting.hasObserver(progressObserver)) {
            commentsViewModel.isSubmitting.addObserver(progressObserver)
        }
        if (!commentsViewModel.comments.hasObserver(commentsObserver)) {
            commentsViewModel.comments.addObserver(commentsObserver)
        }

        // Logout is disabled while the sign-in request is loading.
        signInViewModel.loadingListener = { setLogoutEnabled(!it) }

        // Reassigned on every bind, because a rebuilt header brings a new property view.
        bindingProperty = view.findViewById(ViewIds.binding_property)
        if (viewModel.isGeoLocation()) {
            bindPropertyView()
        }
        setupServerInfo(view)
        if (options.showComments && StoreConfig.isCommentsEnabled()) {
            commentEditFragment.onViewCreated(commentEditContainer)
        }
        initComments()
        // Runs last, when the header views exist, so the button callbacks set in onViewCreated
        // find their buttons instead of returning early.
        viewModel.refreshButtons()
    }

    private val commentEditContainer: View
        get() = checkNotNull(headerView?.findViewById<View>(ViewIds.comment_edit_container))

    private val logoutButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(ViewIds.logout_button))

    private val loginButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(ViewIds.login_button))

    private val commentEditFragment get() = childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentsFragment2

    private fun setupServerInfo(view: View) {
        // Only remote or native landscapes get the server info section.
        if (!viewModel.isRemoteOrNative()) return
        val inflater = LayoutInflater.from(view.context)
        // The fragment's root view is passed only to create layout params; the inflated view is
        // added to the header's server info container.
        val serverInfoView = inflater.inflate(LayoutIds.server_info, this.view as ViewGroup, false) as ViewGroup
        view.findViewById<ViewGroup>(ViewIds.server_info_container).addView(serverInfoView)
        serverInfoFragment.onViewCreated(serverInfoView)
    }

    private fun initComments() {
        val options = viewModel.landscapeItem.value ?: return
        if (options.showComments && StoreConfig.isCommentsEnabled()) {
            attachComments()
        }
    }

    private fun attachComments() {
        // The comment editor is shown or hidden as the reply box reports its visibility.
        replyFragment.setVisibilityListener { ViewUtils.setVisibleOrInvisible(commentEditContainer, it) }
        commentsFragment.attachAdapter(recyclerView, commentsAdapter)
    }

    private val footerAdapter get() = concatAdapter.adapters[2] as FooterViewAdapter

    private fun onReplyRequested(position: Int, item: Message) {
        // The author's name fills the {0} slot, giving for example "Reply to" followed by that
        // name.
        val text = LocaleManager.format("Reply to {0}", item.author.name)
        scrollToItem(position) { startReply(item, text, position) }
    }

    private fun startReply(item: Message, text: String, position: Int) {
        // The layout listener is set before the reply box opens, because opening it changes the
        // layout that onReplyLayout scrolls against.
        ViewUtils.onNextLayout(recyclerView) { onReplyLayout(position) }
        replyFragment.showComment(item, text)
    }

    private fun onReplyLayout(position: Int) {
        val view = recyclerView
        val height = recyclerView.height
        p(LOG_TAG, "onGlobalLayout: $view $height")
        scrollItemToTheBottom(position)
    }

    // Waits for the item to be laid out when its view holder is not bound yet
    private fun scrollToItem(position: Int, callback: () -> Unit) {
        // A comment without a bound view holder cannot be measured yet. The first layout scrolls
        // it into view and the second measures it and runs the callback. Position + 1 skips the
        // header at concat position 0; comment 5, for example, is list position 6.
        val item = commentsAdapter.getItem(position) as CommentItem
        if (item.viewHolder == null) {
            ViewUtils.onNextLayout(recyclerView) {
                val lm = recyclerView.layoutManager as LinearLayoutManager
                lm.scrollToPositionWithOffset(position + 1, 0)
                ViewUtils.onNextLayout(recyclerView) {
                    scrollItemToTheBottom(position)
                    callback()
                }
            }
            return
        }
        scrollItemToTheBottom(position)
        callback()
    }

    private fun scrollItemToTheBottom(position: Int) {
        val item = commentsAdapter.getItem(position) as CommentItem
        p(LOG_TAG, "scrollItemToTheBottom: scroll to item " + item.id)
        val viewHolder = item.viewHolder
        // The offset leaves the item's bottom edge bottom_offset above the list's bottom. For
        // example, a 1600 px list, a 300 px item and a 100 px offset give 1200.
        val offset = if (viewHolder != null) {
            recyclerView.height - viewHolder.itemView.height - resources.getDimensionPixelSize(DimenRes.bottom_offset)
        } else {
            0
        }
        // A zero or negative offset, when the item is too tall or has no view holder, leaves the
        // scroll as it is.
        if (offset > 0) {
            val lm = recyclerView.layoutManager as LinearLayoutManager
            lm.scrollToPositionWithOffset(position + 1, offset)
        }
    }

    private val commentsAdapter get() = concatAdapter.adapters[1] as CommentsAdapter

    private fun scrollToTop() {
        val lm = recyclerView.layoutManager as LinearLayoutManager
        // A negative offset of the container's top scrolls the header up until the comment editor
        // reaches the top; a top of 800 px scrolls it 800 px.
        lm.scrollToPositionWithOffset(0, -commentEditContainer.top)
    }

    private val shouldScrollToComments: Boolean
        get() = checkNotNull(arguments?.getBoolean("scrollToComments"))

    /**
     * The loading and ready listeners are removed before addCoverFragment adds them again. This
     * stops a rebind of the header from registering them twice.
     */
    private fun setupCover(view: View) {
        coverViewModel.loadingState.removeListener(coverLoadingObserver)
        coverViewModel.readyState.removeListener(coverLoadedObserver)
        // Any inline cover loader from an earlier bind is disposed before the cover is set up
        // again.
        val coverImageLoader = this.coverImageLoader
        coverImageLoader?.dispose()
        // Portrait hosts the cover in a child fragment; landscape loads the image straight into
        // the header.
        if (isPortrait) {
            addCoverFragment(view as ViewGroup)
        } else {
            bindLandscapeCover()
        }
    }

    private fun addCoverFragment(container: ViewGroup) {
        // An earlier cover fragment is removed first, so a rebind does not stack two of them.
        FragmentUtils.removeFragment(childFragmentManager, "CoverFragment")
        val options = viewModel.landscapeItem.value ?: return
        val coverFragment = CoverFragment.newInstance(options)
        childFragmentManager.beginTransaction().add(coverFragment, "CoverFragment").commitNow()
        val coverProgressView = ViewUtils.getLayoutInflater(container).inflate(LayoutIds.cover_progress, container, false)
        container.findViewById<ViewGroup>(ViewIds.cover_progress_container).addView(coverProgressView)
        container.setOnClickListener { onCoverClick() }
        // The cover fragment gets the progress view it reports loading in. The state listeners are
        // added after it, so they only see this cover's loading.
        coverFragment._setupViews(coverProgressView)
        coverViewModel.loadingState.addListener(coverLoadingObserver)
        coverViewModel.readyState.addListener(coverLoadedObserver)
    }

    private fun bindLandscapeCover() {
        // Nothing is bound when the header has no cover image view or the item is missing.
        val imageView = coverImageView ?: return
        val options = viewModel.landscapeItem.value ?: return
        val finalCoverImageLoader = coverImageLoader
        finalCoverImageLoader?.dispose()
        // The title's width is capped at the card width minus padding on both sides; a 400 px card
        // with 24 px padding allows 352 px.
        titleView?.maxWidth = cardWidth - resources.getDimensionPixelSize(DimenRes.content_padding) * 2
        val layoutParams = imageView.layoutParams
        // The cover image is made square, cardWidth on each side.
        layoutParams.width = cardWidth
        layoutParams.height = cardWidth
        imageView.layoutParams = layoutParams
        // The bitmap listener ignores null results, so a failed load leaves the image view
        // unchanged.
        val callback = ListenerFactory.fromLambda { bitmap: Bitmap? -> showCoverBitmap(imageView, bitmap) }
        val loader = LandscapeCoverImageLoader()
        loader.coverBitmap.addListener(callback)
        loader.loadPhoto(options)
        // Kept so the next bind, or onDestroyView, can dispose this loader.
        this.coverImageLoader = loader
        coverView.setOnClickListener { onCoverClickInner() }
    }

    private fun showCoverBitmap(iv: ImageView, coverBitmap: Bitmap?) {
        if (coverBitmap == null) return
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setImageBitmap(coverBitmap)
    }

    private fun onCoverClick() {
        viewModel.onCoverClick()
    }

    private fun onCoverClickInner() {
        viewModel.onCoverImageClick()
    }

    /**
     * Nullable lookup, while coverView itself throws when no header is bound.
     */
    private val coverImageView get() = coverView.findViewById<ImageView?>(ViewIds.cover_image)

    private val coverView: View
        get() = checkNotNull(headerView?.findViewById<View>(ViewIds.cover))

    private val titleView
        get() = headerView?.findViewById<TextView>(ViewIds.title)
            ?.apply { setTypeface(Typeface.DEFAULT_BOLD) }

    private fun setupToolbar() {
        val view = headerView ?: return
        val context = this.requireActivity() as AppCompatActivity
        toolbar = view.findViewById(ViewIds.toolbar)
        // The toolbar inside the header becomes the activity's action bar, and its navigation icon
        // acts as back.
        context.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackPressClickListener(context))
        val portrait = isPortrait
        if (portrait) {
            val color = ContextCompat.getColor(context, StringIds.toolbar_background)
            toolbar.setBackgroundColor(color)
            tintToolbarChildren()
        }
        if (portrait) {
            // The current colour is saved before it is replaced, for onHiddenChanged to restore.
            originalStatusBarColor = context.window.statusBarColor
            context.window.statusBarColor = statusBarColor
        }
        context.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun tintToolbarChildren() {
        val activity = requireActivity()
        val count = toolbar.childCount
        for (i in 0 until count) {
            // Each toolbar child gets the item background colour; onCreateOptionsMenu calls this
            // again after the menu items are added.
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, ColorRes.toolbar_item_background))
        }
    }

    private fun bindPropertyView() {
        val topBottomPadding = resources.getDimensionPixelSize(DimenRes.content_padding)
        bindingProperty.setTopBottomPadding(topBottomPadding)
        bindingProperty.setTitle(viewModel.geoBindingViewModel.title)
        // Hidden unless the landscape is geo-located; the summary shows the title of the selected
        // binding item.
        ViewUtils.setVisible(bindingProperty, viewModel.isGeoLocation())
        val selectedItem = viewModel.geoBindingViewModel.findSelectedItem()
        bindingProperty.setSummary(selectedItem.title)
        bindingProperty.setOnClickListener { onPropertyClick() }
    }

    private fun onPropertyClick() {
        // Setting the flag lets the observer open the dialog through onDialogShowChanged.
        viewModel.geoBindingViewModel.show.value = true
    }

    internal fun updateBindingSummary(id: String?) {
        // An unknown or null id finds no item and clears the summary.
        val selectedItem = viewModel.geoBindingViewModel.items.firstOrNull { it.id == id }
        bindingProperty.setSummary(selectedItem?.title)
    }

    private fun showSurpriseMenu() {
        val itemList = ArrayList<ListItem>()
        val options = viewModel.landscapeItem.value ?: return
        // Without a surprise menu in the loaded manifest, nothing opens.
        val children = options.info?.manifest?.surpriseMenuUi?.children ?: return
        for (item in children) {
            val listItem = ListItem(item.id, null, LocaleManager.get(item.label))
            listItem.summary = item.emoji
            itemList.add(listItem)
        }
        val activity = requireActivity()
        val adapter = OverflowMenuAdapter(activity, itemList)
        // The chosen index points back into the same children list, so list order and menu order
        // match.
        val dialog = SurpriseMenu.createDialog(activity, adapter) { index -> onSurpriseItemChosen(children, index) }
        dialog.show()
    }

    private fun onSurpriseItemChosen(children: List<LandscapeSurpriseMenuItem>, which: Int) {
        val id = children[which].id
        viewModel.onSurpriseSelected(id)
    }

    private val landscapeInfo: LandscapeInfo
        get() = checkNotNull(viewModel.landscapeItem.value?.info)

    private fun onShareCompleted(job: ShareIntentTask, e: TaskEvent) {
        ViewUtils.setVisible(progressView, false)
        // Progress is hidden even when the task yields no intent; only an intent starts the share
        // activity, with the same request code as startShare.
        val intent = job.shareIntent ?: return
        startActivityForResult(intent, 11)
    }

    /**
     * A click while a share is already pending returns early, so the check after it always
     * passes.
     */
    private fun onShareClick() {
        p(LOG_TAG, "onShareClick")
        if (sharePending) return
        check(!sharePending)
        val options = checkNotNull(viewModel.landscapeItem.value)
        // Remote landscapes may have to wait for the cover and the manifest. Content-URL and local
        // ones run a share task right away.
        if (!LandscapeInfo.isContentUrl(options.landscapeId) && !LandscapeInfo.isLocal(options.landscapeId)) {
            val isLoading = coverViewModel.loadingState.value
            val isLoaded = coverViewModel.readyState.value
            p(LOG_TAG, "onShareClick: isLoading=" + isLoading + " isLoaded=" + isLoaded)
            // The first unmet need sets sharePending: a cover still loading is waited for; a cover
            // not ready is opened; a missing manifest is loaded. For example, a ready cover with
            // no manifest calls loadManifest, and onManifestLoaded(true) later calls startShare.
            if (coverViewModel.loadingState.value as Boolean) {
                sharePending = true
            } else if (!(coverViewModel.readyState.value as Boolean)) {
                sharePending = true
                coverViewModel.openCoverForItem()
            } else if (!checkNotNull(options.info).hasManifest) {
                sharePending = true
                loadManifest()
            }

            // A pending share shows progress and waits for a callback; with nothing pending the
            // share starts now.
            if (sharePending) {
                ViewUtils.setVisible(progressView, true)
                return
            }
            startShare()
        } else {
            ViewUtils.setVisible(progressView, true)
            val job = ShareController.createShareTask(landscapeInfo)
            job.onFinishSignal.addOnce { onShareCompleted(job, it as TaskEvent) }
            job.start()
        }
    }

    private fun loadManifest() {
        sharePending = true
        viewModel.loadLandscapeInfo()
    }

    private fun startShare() {
        p(LOG_TAG, "startShare")
        // Clears the pending flag and sets the controller's callbacks anew before each share.
        sharePending = false
        myLandscapeCoverShareController.onError = { showError(it) }
        myLandscapeCoverShareController.onBusyChanged = { setProgressVisible(it) }
        myLandscapeCoverShareController.onIntentReady = { startActivityForResult(it, 11) }
        val options = viewModel.landscapeItem.value ?: return
        myLandscapeCoverShareController.share(options)
    }

    private val progressView: ProgressView
        get() = rootView.findViewById(ViewIds.progress_view)

    private fun showPleaseWait() {
        val text = LocaleManager.get("Please wait...")
        progressView.setText(text)
        // The wait indicator cannot be cancelled by the user.
        progressView.setCancelable(false)
        ViewUtils.setVisible(progressView, true)
    }

    private fun hideProgress() {
        ViewUtils.setVisible(progressView, false)
    }

    private fun onCoverLoading(loading: Boolean) {
        p(LOG_TAG, "onCoverLoading: loading=" + loading + " isSharePending=" + sharePending)
        // While a share waits, the progress view follows the cover's loading state.
        if (sharePending) {
            ViewUtils.setVisible(progressView, loading)
            return
        }
        sharePending = false
    }

    private fun onCoverLoadingFinished(success: Boolean) {
        p(LOG_TAG, "onCoverLoadingFinished: loaded=" + success + " isSharePending=" + sharePending)
        val options = viewModel.landscapeItem.value ?: return
        // A pending share resumes on a successful load: it asks for the manifest if that is still
        // missing, returning with the flag still set, otherwise it shares. A failed load shows the
        // generic error. Every other path ends with the flag cleared.
        if (sharePending) {
            if (success) {
                if (!checkNotNull(options.info).hasManifest) {
                    loadManifest()
                    return
                }
                startShare()
            } else {
                showError()
            }
        }
        sharePending = false
    }

    private fun showError(error: String? = null) {
        // With no message given, the localized "Error" text is shown.
        val text = error ?: LocaleManager.get("Error")
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    private fun onManifestLoaded(success: Boolean) {
        // A pending share is resumed or ends in an error. Otherwise the menu is rebuilt and the
        // cover view model gets the new info.
        if (sharePending) {
            p(LOG_TAG, "onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (success) {
                startShare()
            } else {
                showError()
            }
            return
        }
        val options = viewModel.landscapeItem.value ?: return
        invalidateMenu()
        coverViewModel.updateLandscapeInfo(options.info ?: return)
    }

    private fun onCoverDataChanged(options: LandscapeViewItem?) {
        // A null item throws. Before the header is bound only the switches are touched, and they
        // return early without a header.
        checkNotNull(options)

        if (headerView != null) {
            if (isPortrait) {
                coverViewModel.onItemUpdated(options)
            } else {
                bindLandscapeCover()
            }
        }
        bindSurpriseSwitches(options)
    }

    internal fun bindSurpriseSwitches(info: LandscapeViewItem?) {
        checkNotNull(info)
        // The switches come from viewModel.propertyItems; the info argument is only null-checked.
        val headerView = this.headerView ?: return
        val switchesHolder = headerView.findViewById<ViewGroup?>(ViewIds.switches_container) ?: return
        val list = viewModel.propertyItems
        // An empty list hides the container and leaves the old views in it.
        if (list.isEmpty()) {
            ViewUtils.setVisible(switchesHolder, false)
            return
        }

        ViewUtils.setVisible(switchesHolder, true)
        switchesHolder.removeAllViews()
        // Old switches are cleared and new ones appended on every bind. The view model receives
        // the item's index, its position in the landscape's properties UI.
        for ((i, item) in list.withIndex()) {
            // Items that are not SwitchState add no view.
            if (item is SwitchState) {
                val switch = YoSwitch(requireContext())
                switch.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                switch.setSummary(null)
                switch.setText(item.text)
                switch.setChecked(item.isChecked)
                switch.setOnCheckedChangeListener { button, isChecked -> onSwitchChanged(item.index, button, isChecked) }
                switchesHolder.addView(switch)
            }
        }
    }

    private fun onSwitchChanged(index: Int, button: CompoundButton, isChecked: Boolean) {
        // The button and its checked state are not used beyond passing isChecked on with the
        // index.
        viewModel.onPropertyChanged(index, isChecked)
    }

    private fun updateActionButton(state: ParameterItem) {
        // The button is hidden when the state says so, and no text or listener is set; when shown,
        // its icon is cleared.
        val button = headerView?.findViewById<MaterialButton?>(ViewIds.action_button) ?: return
        ViewUtils.setVisible(button, state.visible)
        if (!state.visible) return
        button.icon = null
        button.text = state.text
        button.setOnClickListener { onActionButtonClick() }
    }

    private fun onActionButtonClick() {
        viewModel.onOpenClicked()
    }

    private fun updateSecondaryButton(state: ParameterItem) {
        // Same as the action button, but it gets the secondary icon and goes to the unlock
        // handler.
        val button = headerView?.findViewById<MaterialButton?>(ViewIds.secondary_button) ?: return
        ViewUtils.setVisible(button, state.visible)
        if (!state.visible) return
        button.text = state.text
        button.icon = ContextCompat.getDrawable(requireContext(), IconResources.secondary_button_icon)
        button.setOnClickListener { onSecondaryButtonClick() }
    }

    private fun onSecondaryButtonClick() {
        viewModel.onUnlockClicked()
    }

    private fun updateEmptyState(visible: Boolean) {
        val view = headerView ?: return
        // The divider and the unlock panel share one visibility. The text, icon and click handler
        // are set only when the panel is shown.
        ViewUtils.setVisible(view.findViewById<View>(ViewIds.unlock_divider), visible)
        val emptyStatePanel = view.findViewById<ViewGroup>(ViewIds.unlock_panel)
        emptyStatePanel.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return
        val emptyText = view.findViewById<TextView>(ViewIds.unlock_text)
        emptyText.text = LocaleManager.unlockText(3)
        val toggleButton = view.findViewById<MaterialButton>(ViewIds.unlock_button)
        toggleButton.text = LocaleManager.watchAdText()
        toggleButton.icon = ContextCompat.getDrawable(requireContext(), IconResources.unlock_icon)
        toggleButton.setOnClickListener { onUnlockButtonClick() }
        // In landscape the button is widened to fit the space beside the cover.
        adjustButtonWidth(toggleButton)
    }

    private fun onUnlockButtonClick() {
        onUnlockClick()
    }

    private fun onUnlockClick() {
        val activity = requireActivity()
        // With the debug skip flag or no ad permission, the view model is told the video finished
        // with RewardedVideoResult(1) and no video plays.
        if (DebugFlags.isRewardedVideoSkipped) {
            viewModel.onRewardedVideoFinished(RewardedVideoResult(1))
            return
        }
        if (!YoModel.ad.canRequestAds) {
            viewModel.onRewardedVideoFinished(RewardedVideoResult(1))
            return
        }
        // An earlier video is disposed before a new one starts, so only one finish listener is
        // live.
        rewardedVideoHelper?.dispose()
        val rewardedVideo = RewardedVideo(activity)
        rewardedVideo.viewModel.onFinish.addListener(RewardedVideoFinishListener(rewardedVideo, this))
        rewardedVideo.start()
        rewardedVideoHelper = rewardedVideo
    }

    private fun showUnlockScreen() {
        // When the temporary unlimited licence flag is set, the dialog replaces the store.
        if (YoModel.licenseManager.isTemporaryUnlimitedRu) {
            showPaidDialog()
            return
        }

        p(LOG_TAG, "showUnlockScreen")
        if (DeviceInfo.isTv()) {
            StoreLauncher.openTvStore(requireActivity())
        } else {
            // The store is opened for a result with request code 1.
            StoreLauncher.openStoreForResult(requireActivity(), 1, -1)
        }
    }

    private fun showPaidDialog() {
        val d = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        val ss = SpannableStringBuilder()
        val span1 = StyleSpan(Typeface.BOLD)
        // tb holds the start of each bold segment, so each span covers only the text appended just
        // after it.
        var tb = ss.length
        ss.append("Внимание.")
        ss.setSpan(span1, tb, ss.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        ss.append(" Сейчас невозможно оплатить подписку. ")
        ss.append("Поэтому мы решили ВРЕМЕННО открыть доступ к пейзажам бесплатно.\n")
        val span2 = StyleSpan(Typeface.BOLD)
        tb = ss.length
        ss.append("ВРЕМЕННО.")
        ss.setSpan(span2, tb, ss.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        ss.append(" Пока возможность оплаты не вернется.\n")

        d.setMessage(SpannedString(ss))
        d.setTitle("ВРЕМЕННО")
        d.setNegativeButton(LocaleManager.get("Cancel"), null)
        // The positive button reports RewardedVideoResult(1), the same result as the skipped-video
        // path.
        d.setPositiveButton("Разблокировать пейзаж") { _, _ ->
            viewModel.onRewardedVideoFinished(RewardedVideoResult(1))
        }
        val dialog: Dialog = d.create()
        dialog.show()
    }

    private fun adjustButtonWidth(buttonView: View) {
        // In landscape the button takes 60% of the window width left beside the cover; a 2000 px
        // window and a 600 px card give 840 px.
        if (!isPortrait) {
            val width = requireActivity().window.decorView.width - cardWidth
            val lp = buttonView.layoutParams
            lp.width = (width * 0.6f).toInt()
            buttonView.layoutParams = lp
        }
    }

    private fun setProgressVisible(on: Boolean) {
        ViewUtils.setVisible(progressView, on)
    }

    /** As the cover view model's flag reports it; no value counts as hidden. */
    private fun setFooterVisible(on: Boolean?) = setFooterVisible(on == true)

    private fun setFooterVisible(on: Boolean) {
        // A missing footer view is skipped, but the info section is still recomputed.
        footerView?.visibility = if (on) View.VISIBLE else View.GONE
        updateCoverVisibility()
    }

    private val footerView get() = headerView?.findViewById<View?>(ViewIds.footer_section)

    private val infoContainer get() = headerView?.findViewById<ViewGroup?>(ViewIds.info_section)

    private fun updateCoverVisibility() {
        val container = infoContainer ?: return
        // The info section shows when either the cover info or the footer is visible; for example,
        // a hidden cover and a visible footer keep it shown.
        val anyVisible = coverViewOrNull?.visibility == View.VISIBLE || footerView?.visibility == View.VISIBLE
        container.visibility = if (anyVisible) View.VISIBLE else View.GONE
    }

    private val coverViewOrNull get() = headerView?.findViewById<View?>(ViewIds.cover_info_section)

    private fun onLoginClick() {
        signInViewModel.signIn()
    }

    private fun onLogoutClick() {
        // Logout resets the sign-in state in the comments view model.
        commentsViewModel.resetSignInState()
    }

    private fun setLogoutEnabled(enabled: Boolean) {
        logoutButton.isEnabled = enabled
    }

    private fun onNameDialogCancel() {
        commentsViewModel.cancelSignIn()
    }

    private fun onNameEntered(name: String) {
        commentsViewModel.updateNameAndFinishSignIn(name)
    }

    private fun showNameDialog(name: String) {
        val context = requireActivity()
        val dialog = TextInputDialog(context)
        // Cancelling the name dialog cancels sign-in, and submitting finishes it with the typed
        // name; the suggested name is filled in.
        dialog.onCancel = { onNameDialogCancel() }
        dialog.onSubmit = { onNameEntered(it) }

        dialog.create(
            LocaleManager.get("Enter your name"),
            LocaleManager.get("Name"),
            name,
            16
        ).show()
    }

    private fun onCommentLoadingStatus(status: LoadState) {
        // RecyclerView does not allow adapter changes while it computes a layout, so the update is
        // posted to run afterwards.
        if (recyclerView.isComputingLayout) {
            d(LOG_TAG, "onCommentLoadingStatusChange: isComputingLayout=" + recyclerView.isComputingLayout)
            recyclerView.post {
                footerAdapter.setState(status)
            }
        } else {
            footerAdapter.setState(status)
        }
    }

    private fun onCommentErrorChanged(message: String?) {
        if (recyclerView.isComputingLayout) {
            recyclerView.post {
                footerAdapter.setErrorMessage(message)
            }
        } else {
            footerAdapter.setErrorMessage(message)
        }
    }

    private fun onCommentsLoaded() {
        if (DebugFlags.isSignInEnabled) {
            // The cast throws if the signed-in state has no value yet. The login button shows only
            // when sign-in is enabled and the user is not signed in.
            if (!(commentsViewModel.isSignedIn.value as Boolean)) {
                ViewUtils.setVisibleOrInvisible(loginButton, true)
            }
        }
        // Loaded comments replace the placeholder rows added in createView.
        placeholderAdapter.setItemCount(0)
    }

    private val placeholderAdapter get() = concatAdapter.adapters[3] as PlaceholderAdapter

    private fun onCommentsProgressChanged(busy: Boolean?) {
        // A null value throws; true shows the wait indicator and false hides it.
        checkNotNull(busy)
        if (busy) showPleaseWait() else hideProgress()
    }

    private fun onLoginStateChanged(loggedIn: Boolean?) {
        checkNotNull(loggedIn)
        // Exactly one of logout and login is visible for a known sign-in state.
        ViewUtils.setVisible(logoutButton, loggedIn)
        ViewUtils.setVisible(loginButton, !loggedIn)
    }

    private fun onProgressChanged(loading: Boolean) {
        if (loading) showPleaseWait() else hideProgress()
    }

    private fun onCoverTitleChanged(title: String?) {
        titleView?.let { titleView ->
            val hasTitle = !title.isNullOrEmpty()
            ViewUtils.setVisible(titleView, hasTitle)
        }
        titleView?.text = title
        // Tapping the title asks the cover view model to run its pending photo load.
        titleView?.setOnClickListener {
            onCoverReloadClick()
        }
    }

    private fun onCoverReloadClick() {
        coverViewModel.runPendingPhotoLoad()
    }

    /**
     * The cover info flag, where no value counts as hidden.
     */
    private fun onCoverFlagChanged(flag: Boolean?) = onCoverFlagChanged(flag == true)

    private fun onCoverFlagChanged(flag: Boolean) {
        coverViewOrNull?.visibility = if (flag) View.VISIBLE else View.GONE
        updateCoverVisibility()
    }

    private fun startActivityRequest(request: ActivityResultEvent) {
        // Nothing is launched when the request has no arguments.
        request.arguments?.toMap()?.let { MapBundles.toBundle(it) }?.let { bundle ->
            val uri = Uri.parse(request.uri)
            startActivityForResult(ShareController.createIntent(requireContext(), uri, bundle), request.requestCode)
        }
    }

    private fun onFinishRequest(data: ActivityResultEvent) {
        val code = data.resultCode
        val bundle = MapBundles.toBundle(data.arguments.toMap())
        val uri = data.uri
        // A null URI string leaves the result intent without data.
        finishWithCode(code, bundle, if (uri != null) Uri.parse(uri) else null)
    }

    private fun onMessageEvent(event: MessageEvent) {
        Toast.makeText(requireActivity(), event.message, MessageResources.toToastDuration(event.duration)).show()
    }

    private fun showConfirmDialog(event: DeniedEvent) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(event.message)
        // "Yes" asks the view model to save; "No" only closes the dialog.
        builder.setPositiveButton(LocaleManager.get("Yes")) { _, _ -> viewModel.onSaveClicked() }
        builder.setNegativeButton(LocaleManager.get("No")) { _, _ -> }
        builder.create().show()
    }

    private fun showChoiceDialog(event: DeniedEvent) {
        // A choice event without items throws; the chosen index goes back to the view model.
        val items = checkNotNull(event.items)
        val context = requireActivity()
        ListDialogs.showItemDialog(context, items) { which -> onItemSelected(which) }.show()
    }

    private fun onItemSelected(which: Int) {
        viewModel.onEditActionSelected(which)
    }

    internal fun onDialogShowChanged(show: Boolean?) {
        checkNotNull(show)
        // Returns when the dialog's presence already matches the request. For example, dismissing
        // sets show to false through onDialogDismissed; by then dialog is null, so (false ==
        // false) returns at once.
        if ((dialog != null) == show) return
        if (show) {
            val model = viewModel.geoBindingViewModel
            val activity = requireActivity()
            val builder = ListChoiceDialogBuilder(model, activity)
            builder.autoDismiss = true
            val localDialog = builder.createDialog()
            // The dismiss listener clears the field and resets the flag, so the dialog can be
            // shown again.
            localDialog.setOnDismissListener { onDialogDismissed() }
            localDialog.show()
            dialog = localDialog
        } else {
            dialog?.dismiss()
        }
    }

    private fun onDialogDismissed() {
        dialog = null
        viewModel.geoBindingViewModel.show.value = false
    }

    private fun finishWithCode(code: Int, extras: Bundle, data: Uri?) {
        p(LOG_TAG, "finishWithCode: code=" + code)
        val activity = requireActivity()
        val result = Intent()
        // The fragment's arguments are copied first and the extras second, so an extra with the
        // same key replaces the argument.
        result.putExtras(requireArguments())
        result.putExtras(extras)
        if (data != null) {
            result.data = data
        }
        activity.setResult(code, result)
        activity.finish()
    }
}
