/*
 * A RelativeLayout that runs a location search screen: a text editor with back, voice and clear
 * buttons, status sections for progress, error, no results and hints, a suggestion list and a
 * current-location button. attach() has to be called first, because it wires the listeners, binds
 * the geolocation model, gives the list a layout manager, sets STATE_DEFAULT and creates the
 * BannerController2 that showItems needs. User actions leave through the signals (queryText,
 * backEvent, voiceEvent, clearEvent, retryEvent, keyboardShown, searchViewItemCallback). The owner
 * pushes results back through showItems, showError, showNoResults and the notify and update
 * methods. dispose() detaches the model listener, disposes the signals and the banner client, then
 * calls reset().
 */
package yo.location.ui.mp.search.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import debug.DebugFlags
import app.device.info.requireFalse
import rs.core.event.ObservableValue
import app.locale.LocaleManager
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import app.resources.ViewIds
import ads.BannerController2
import app.analytics.Analytics2
import app.analytics.Logger
import app.search.list.BaseViewHolder
import app.search.list.ItemAdapter
import app.search.list.ItemEvents
import app.search.list.ItemViewHolder
import app.search.list.ItemsProvider
import app.res.BoolRes
import res.DimenRes
import yo.location.ui.mp.search.CurrentLocationController
import yo.location.ui.mp.search.LocationSearchViewModel
import yo.location.ui.mp.search.LocationSearchViewModel.State
import yo.ui.view.EditTextWithBackListener

class LocationSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {
    /**
     * Setting this also copies the hint into the editor; attach() fills it from the view model.
     */
    public var editorHint: String? = null
        set(hint) {
            field = hint
            editor.hint = hint
        }
    /**
     * Only attach() sets this, and nothing shown clears it, so isAttached stays true after
     * dispose().
     */
    private var attached = false
    private var requestingFocus = false
    private var voiceEnabled = false
    /**
     * This is read only when attach() builds the BannerController2, so it has to be set before
     * attach() to have any effect.
     */
    private var personalizedAdsEnabled = false
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * This stays null until attach(); showItems passes it through checkNotNull, so calling
     * showItems earlier throws IllegalStateException.
     */
    private var searchClient: BannerController2? = null
    /**
     * The setter runs Analytics2.checkThread() and rejects STATE_NOT_SET. Each handled branch sets
     * the visibility of all six status views, so the sections never stack; for example STATE_ERROR
     * shows only the error section and the separator.
     */
    public var state: State = State.STATE_NOT_SET
        set(state) {
            Analytics2.checkThread()
            requireFalse(state == State.STATE_NOT_SET, "Invalid state")
            // Re-setting the current state returns here, which also skips the geolocation button
            // refresh below.
            if (field == state) {
                return
            }
            when (state) {
                State.STATE_DEFAULT -> {
                    errorSection.visibility = View.GONE
                    progressSection.visibility = View.GONE
                    noResultsSection.visibility = View.GONE
                    suggestionsSection.visibility = View.GONE
                    hintSection.visibility = View.GONE
                    separator.visibility = View.GONE
                }
                State.STATE_PROGRESS -> {
                    errorSection.visibility = View.GONE
                    progressSection.visibility = View.VISIBLE
                    noResultsSection.visibility = View.GONE
                    suggestionsSection.visibility = View.GONE
                    hintSection.visibility = View.GONE
                    separator.visibility = View.VISIBLE
                }
                State.STATE_ERROR -> {
                    errorSection.visibility = View.VISIBLE
                    progressSection.visibility = View.GONE
                    noResultsSection.visibility = View.GONE
                    suggestionsSection.visibility = View.GONE
                    hintSection.visibility = View.GONE
                    separator.visibility = View.VISIBLE
                }
                State.STATE_NO_RESULTS -> {
                    errorSection.visibility = View.GONE
                    progressSection.visibility = View.GONE
                    noResultsSection.visibility = View.VISIBLE
                    suggestionsSection.visibility = View.GONE
                    hintSection.visibility = View.GONE
                    separator.visibility = View.VISIBLE
                }
                // This state is recorded, but every section keeps its current visibility.
                State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION -> {
                }
                else -> throw IllegalArgumentException("Unknown state $state")
            }
            field = state
            // This reads the lateinit model, so assigning any new state before attach() throws
            // UninitializedPropertyAccessException.
            updateGeoLocationButton(geoLocationButtonModel)
        }
    /**
     * Assigned in attach(). The state setter and dispose() read it, so both need attach() to have
     * run.
     */
    public lateinit var geoLocationButtonModel: CurrentLocationController
    @JvmField
    public var backEvent: ActionSignal = ActionSignal()
    @JvmField
    public var queryText: FunctionSignal = FunctionSignal()
    @JvmField
    public var voiceEvent: ActionSignal = ActionSignal()
    @JvmField
    public var clearEvent: ActionSignal = ActionSignal()
    @JvmField
    public var retryEvent: ActionSignal = ActionSignal()
    /**
     * The view's own record of whether the soft keyboard is up. It turns true in showSoftKeyboard
     * and on an editor click, and false on IME back and in hideKeyboard.
     */
    public val keyboardShown: ObservableValue<Boolean> = ObservableValue(false)
    public val searchViewItemCallback: ItemEvents = ItemEvents()
    private val textWatcher: TextWatcher = object : TextWatcher {
        // Every change, including setText("") from reset() and clearText(), hides the hint and
        // emits the full text on queryText, so clearing the field sends an empty query.
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            if (charSequence.length > 0) {
                this@LocationSearchView.showClearButton()
            } else {
                this@LocationSearchView.showVoiceButton()
            }
            this@LocationSearchView.hintSection.visibility = View.GONE
            this@LocationSearchView.queryText.emit(charSequence.toString())
        }

        override fun afterTextChanged(editable: Editable) {
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }
    }
    private val backListener: EditTextWithBackListener.OnImeBackListener = object : EditTextWithBackListener.OnImeBackListener {
        override fun onImeBack(editText: EditTextWithBackListener?, text: String?): Boolean {
            // Marks the keyboard as hidden when the user dismisses the IME with back.
            keyboardShown.setValue(false)
            return false
        }
    }
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Only the start of a user drag counts; settling and idle scroll states are ignored,
            // so a fling that keeps running does not hide the keyboard again.
            val stateChangeOk = newState == RecyclerView.SCROLL_STATE_DRAGGING
            if (!stateChangeOk) {
                return
            }
            if (!keyboardShown.getValue()) {
                return
            }
            hideKeyboard(true)
        }
    }
    /**
     * Kept as a field so that dispose() can remove this same Runnable from the editor's queue.
     */
    private val showKeyboardTask: Runnable = Runnable { showSoftKeyboard() }
    /**
     * The event payload is cast to CurrentLocationController (a ClassCastException if it is
     * anything else), but the refresh reads the geoLocationButtonModel field rather than the
     * payload.
     */
    private val modelListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        fun onModelChanged(value: CurrentLocationController) {
            this@LocationSearchView.updateGeoLocationButton(geoLocationButtonModel)
        }

        override fun onEvent(o: Any?) {
            onModelChanged(o as CurrentLocationController)
        }
    }

    private val editor: EditTextWithBackListener
        get() = findViewById(ViewIds.editor)

    private val suggestionList: RecyclerView
        get() = findViewById(ViewIds.suggestionList)

    /**
     * Looked up inside suggestionsSection, so the button is hidden whenever that section is GONE,
     * whatever the model says.
     */
    public val geoLocationButton: Button
        get() = suggestionsSection.findViewById(ViewIds.geoLocationButton)

    private val backButton: ImageButton
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.backButton)

    private val voiceButton: View
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.voiceButton)

    private val clearButton: View
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.clearButton)

    private val errorSection: View
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.errorSection)

    private val errorMessage: TextView
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.errorMessage)

    private val suggestionsSection: View
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.suggestionsSection)

    private val noResultsSection: View
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.noResultsSection)

    /**
     * Searched within noResultsSection instead of the whole layout.
     */
    private val noResultsMessage: TextView
        get() {
            val v: View = noResultsSection
            return v.findViewById(ViewIds.noResultsMessage)
        }

    private val progressSection: View
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.progressSection)

    private val separator: View
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.separator)

    private val hintSection: View
        @SuppressLint("WrongViewCast") get() = findViewById(ViewIds.hintSection)

    public val isAttached: Boolean
        get() = attached

    /**
     * A negative index falls back to a full refresh; for example, notifyItemAdded(-1) calls
     * notifyDataSetChanged(). Before the first showItems there is no adapter, and the call does
     * nothing.
     */
    public fun notifyItemAdded(index: Int) {
        if (index >= 0) {
            suggestionList.adapter?.notifyItemInserted(index)
        } else {
            suggestionList.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * This only notifies the adapter of the move; reordering the items is left to the owner of the
     * list.
     */
    public fun swapItems(fromIndex: Int, toIndex: Int) {
        Logger.logFormat("LocationSearchView", "swapItems: %d -> %d", fromIndex, toIndex)
        suggestionList.adapter?.notifyItemMoved(fromIndex, toIndex)
    }

    private fun clearText() {
        editor.setText("")
        restoreVoiceButton()
    }

    public fun removeItem(index: Int) {
        suggestionList.adapter?.notifyItemRemoved(index)
    }

    /**
     * Clearing the text goes through the text watcher, so reset() also emits an empty queryText.
     */
    public fun reset() {
        Analytics2.checkThread()
        hideKeyboard(true)
        editor.setText("")
        state = State.STATE_DEFAULT
        // The state setter returns early when the state is already STATE_DEFAULT, so these lines
        // hide the suggestions and the separator even in that case.
        suggestionsSection.visibility = View.GONE
        separator.visibility = View.GONE
        restoreVoiceButton()
    }

    private fun showClearButton() {
        voiceButton.visibility = View.GONE
        clearButton.visibility = View.VISIBLE
    }

    public fun showError(message: String?) {
        Analytics2.checkThread()
        errorMessage.text = message
        state = State.STATE_ERROR
    }

    /**
     * The hint is separate from state; the next text change in the editor hides it again.
     */
    public fun showHint(hint: String?) {
        hintSection.visibility = View.VISIBLE
        hintSection.findViewById<TextView>(ViewIds.hintText).text = hint
    }

    /**
     * Each call builds a new ItemAdapter and replaces the old one, so indexes given to the notify
     * methods refer to the most recent list.
     */
    public fun showItems(aItems: List<*>) {
        Logger.logFormat("LocationSearchView", "showItems: count=%d", aItems.size)
        Analytics2.checkThread()
        val provider = ItemsSource(aItems)
        val suggestionList = suggestionList
        val adapter = ItemAdapter(searchViewItemCallback, checkNotNull(searchClient), provider)
        // The adapter calls this hook with a view holder. It starts a drag through the
        // ItemTouchHelper if one is attached, then pins the holder 100 ms later on the view's
        // handler.
        adapter.holderSetup = { viewHolder: ItemViewHolder ->
            itemTouchHelper?.startDrag(viewHolder)
            handler.postDelayed({
                viewHolder.setPinned(true)
            }, 100L)
        }
        suggestionList.adapter = adapter
        suggestionsSection.visibility = View.VISIBLE
        separator.visibility = View.VISIBLE
    }

    public fun showKeyboard() {
        Analytics2.checkThread()
        print("LocationSearchView", "showKeyboard:")
        // Posted 100 ms late on the editor; dispose() cancels it if it is still pending.
        editor.postDelayed(showKeyboardTask, 100L)
    }

    private fun showSoftKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
        keyboardShown.setValue(true)
    }

    public fun showNoResults(message: String?) {
        Analytics2.checkThread()
        noResultsMessage.text = message
        state = State.STATE_NO_RESULTS
    }

    /**
     * Unlike showVoiceButton, this respects voiceEnabled, so with voice off, clearing leaves
     * neither button visible.
     */
    private fun restoreVoiceButton() {
        voiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
        clearButton.visibility = View.GONE
    }

    public fun updateGeoLocationButton(model: CurrentLocationController) {
        geoLocationButton.text = model.text
        geoLocationButton.visibility = if (model.isVisible) View.VISIBLE else View.GONE
    }

    public fun updateItem(index: Int) {
        Analytics2.checkThread()
        suggestionList.adapter?.notifyItemChanged(index)
    }

    public fun getItemCount(): Int {
        // Returns -1 while no adapter is set, so it can be told apart from a shown empty list,
        // which returns 0.
        return suggestionList.adapter?.itemCount ?: -1
    }

    /**
     * The flag is true only for the duration of editor.requestFocus() and is reset right after.
     */
    public fun requestEditorFocus(requestingFocus: Boolean) {
        this.requestingFocus = requestingFocus
        Analytics2.checkThread()
        editor.requestFocus()
        this.requestingFocus = false
    }

    /**
     * The helper is kept so that showItems' holder hook can start drags with it.
     */
    public fun attachItemTouchHelper(helper: ItemTouchHelper) {
        helper.attachToRecyclerView(suggestionList)
        itemTouchHelper = helper
    }

    /**
     * In order: status sections to default, the editor cleared (which emits an empty queryText),
     * then clearEvent.
     */
    public fun clearSearch() {
        state = State.STATE_DEFAULT
        clearText()
        clearEvent.emit()
    }

    /**
     * The adapter is stopped only if it is an ItemAdapter. reset() runs last, after the signals
     * and the banner client have been disposed.
     */
    public fun dispose() {
        editor.removeCallbacks(showKeyboardTask)
        geoLocationButtonModel.onChange.removeListener(modelListener)
        if (suggestionList.adapter is ItemAdapter) {
            val adapter = suggestionList.adapter as ItemAdapter?
            adapter?.stopAll()
        }
        backEvent.dispose()
        clearEvent.dispose()
        queryText.dispose()
        voiceEvent.dispose()
        retryEvent.dispose()
        searchViewItemCallback.clearEvents()
        keyboardShown.dispose()
        searchClient?.dispose()
        reset()
    }

    private fun showVoiceButton() {
        voiceButton.visibility = View.VISIBLE
        clearButton.visibility = View.GONE
    }

    /**
     * Nothing happens unless force is true and keyboardShown is true; hideKeyboard(false) only
     * logs.
     */
    public fun hideKeyboard(force: Boolean) {
        print("LocationSearchView", "hideKeyboard: force=$force")
        if (force && keyboardShown.getValue()) {
            editor.clearFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editor.windowToken, 0)
            keyboardShown.setValue(false)
        }
    }

    public fun setText(text: String) {
        Analytics2.checkThread()
        editor.setText(text)
        // For non-empty text the cursor moves to the end; the text watcher still fires either way.
        if (text.length > 0) {
            editor.setSelection(editor.text?.length ?: 0)
        }
    }

    public fun setVoiceEnabled(voiceEnabled: Boolean) {
        Analytics2.checkThread()
        this.voiceEnabled = voiceEnabled
        // Only sets the voice button directly; the clear button keeps its current visibility.
        voiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
    }

    public fun setPersonalizedAdsEnabled(personalizedAdsEnabled: Boolean) {
        // This is only stored here; attach() reads it when it creates the banner client.
        this.personalizedAdsEnabled = personalizedAdsEnabled
    }

    public fun attach(controller: LocationSearchViewModel) {
        // attach() sets the flag to true.
        attached = true
        // Consumes touches so they do not reach the views underneath
        setOnTouchListener { _, _ -> true }
        val editor = editor
        editor.setOnEditTextImeBackListener(backListener)
        editor.setOnClickListener { keyboardShown.setValue(true) }
        editor.addTextChangedListener(textWatcher)
        editor.onFocusChangeListener = editor.onFocusChangeListener
        backButton.setOnClickListener { backEvent.emit() }
        // Mirrors the back arrow for right-to-left layouts
        if (context.resources.getBoolean(BoolRes.isRtl)) {
            backButton.rotationY = 180.0f
        }
        voiceButton.setOnClickListener { voiceEvent.emit() }
        clearButton.setOnClickListener { clearSearch() }
        // The cast throws if the hint value is null or is not a String.
        editorHint = controller.editorHint.value as String
        // This has to be assigned before state is set below, because the state setter reads it.
        geoLocationButtonModel = controller.geoLocationButtonModel
        updateGeoLocationButton(geoLocationButtonModel)
        geoLocationButtonModel.onChange.addListener(modelListener)
        geoLocationButton.setOnClickListener { controller.requestCurrentLocation() }
        (geoLocationButton as MaterialButton).iconPadding = context.resources.getDimensionPixelSize(DimenRes.iconPadding)
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        suggestionList.layoutManager = manager
        suggestionList.addOnScrollListener(scrollListener)
        val button = findViewById<Button>(ViewIds.retryButton)
        button.text = LocaleManager.translate("Retry")
        button.setOnClickListener { retryEvent.emit() }
        errorMessage.text = LocaleManager.translate("Error")
        // The field starts as STATE_NOT_SET, so the first attach() always applies the default
        // branch instead of returning early.
        state = State.STATE_DEFAULT
        // The banner client takes personalizedAdsEnabled as it stands at this moment.
        val client = BannerController2(personalizedAdsEnabled)
        client.setCategory("locations")
        client.setDebug(DebugFlags.debug)
        searchClient = client
    }

    /**
     * Hands back the list it was given, not a copy, so later changes to that list by the owner are
     * what the provider returns.
     */
    private class ItemsSource(private val items: List<*>) : ItemsProvider {
        override fun getItemProvider(): List<*> {
            return items
        }
    }

    companion object
}
