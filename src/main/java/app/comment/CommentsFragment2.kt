/*
 * Drives the comment input bar, whose send button follows the trimmed editor text, the loading
 * flag and the post state. onCreate must run before onViewCreated(view), which wires callbacks
 * between the comments view model (shared with the parent fragment) and the sign-in view model
 * (shared at activity scope), so sign-in requests, tokens and sign-out flow back into the comments
 * model. Sending either fades in a hidden editor or submits the trimmed text, and the post state
 * then locks, unlocks or clears the editor. onDestroyView detaches the listeners and the loading
 * observer set up in onViewCreated.
 */
package app.comment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.comments.CommentsViewModel
import app.comments.SignInViewModel
import app.locale.LocaleManager
import app.platform.AppServices
import yo.app.R
import app.ui.AnimationHelper
import app.util.MessageResources
import loading.LoadState
import ui.MessageEvent

class CommentsFragment2: Fragment() {
    private var avatarView: ImageView? = null
    private lateinit var editor: EditText
    private lateinit var sendButton: View
    private lateinit var rootView: View
    private lateinit var viewModel: CommentsViewModel
    private lateinit var signInViewModel: SignInViewModel
    /**
     * Kept in a field so the same function instance can be removed in onDestroyView; a null
     * loading value is ignored.
     */
    private val loadingObserver: (Boolean?) -> Unit = { if (it != null) setInputEnabled(it) }
    private var enabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // The comments model is taken from the parent fragment's store, so this fragment shares it
        // with its parent, while sign-in state is shared across the activity.
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        signInViewModel = ViewModelProvider(activity).get(SignInViewModel::class.java)
    }

    fun onViewCreated(view: View) {
        rootView = view
        avatarView = view.findViewById(R.id.avatar)

        // Returns early when detached, before any callback or input wiring is done.
        val activity = activity ?: return

        signInViewModel.authService = AppServices.signInClient.createPresenter(activity)
        signInViewModel.errorListener = { msg, duration -> showToast(activity, msg, duration) }
        // The flag is inverted: while sign-in reports loading, input is switched off.
        signInViewModel.loadingListener = { setInputEnabled(!it) }
        signInViewModel.tokenListener = { onTokenReceived(it) }
        signInViewModel.signOutListener = { onRetry() }
        signInViewModel.signInLauncher = { it, requestCode -> launchIntentForResult(it, requestCode) }
        // Requests from the comments model go back into sign-in: a required login starts sign-in
        // and a cancelled sign-in signs out.
        viewModel.onLoginRequired = { onSignInClicked() }
        viewModel.onSignInCancel = { onSignOutClicked() }
        viewModel.onMessage = { showStateToast(activity, it) }
        viewModel.onPostStateChanged = { handleStatus(it) }

        // A loaded value of true enables input and false disables it.
        viewModel.isLoaded.addObserver(loadingObserver)
        sendButton = rootView.findViewById(R.id.send)
        sendButton.setOnClickListener(::onSendClicked)
        // Starts disabled because the editor is empty; the watcher below turns it on once the text
        // has a non-blank character.
        sendButton.isEnabled = false
        editor = rootView.findViewById(R.id.editor)
        editor.hint = LocaleManager.getString("Add a comment")
        val sender = this
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (p0 == null) return
                val sendButton = sender.sendButton
                // Whitespace-only text such as "  " trims to empty and keeps send disabled.
                sendButton.isEnabled = p0.trim().isNotEmpty()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
    }

    private fun onSignInClicked() { signInViewModel.signIn() }
    private fun onSignOutClicked() { signInViewModel.signOut() }
    private fun onTokenReceived(token: String?) { if (token != null) viewModel.onSignInSuccess(token) }
    private fun onRetry() { viewModel.resetSignInState() }
    private fun launchIntentForResult(intent: Intent, requestCode: Int) {
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode)
    }

    private fun showStateToast(context: Context, it: MessageEvent) {
        val duration = MessageResources.toastDuration(it.duration)
        Toast.makeText(context, it.message, duration).show()
    }

    private fun showToast(context: Context, msg: String, duration: Int) {
        Toast.makeText(context, msg, duration).show()
    }

    fun setInputEnabled(enabled: Boolean) {
        // Send is enabled only when input is enabled and the trimmed text is non-empty, so
        // re-enabling after loading does not turn send on for a blank editor.
        sendButton.isEnabled = if (enabled) editor.text.trim().isNotEmpty() else false
        editor.isEnabled = enabled
        this.enabled = enabled
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the sign-in model returns true it has consumed the result; any other result goes to
        // the default handling.
        if (signInViewModel.onActivityResult(requestCode, resultCode, data)) return
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        // The sign-in model lives at activity scope and outlives this view, so its pending token
        // request is cancelled and its callbacks are cleared.
        signInViewModel.cancelTokenRequest()
        signInViewModel.errorListener = null
        signInViewModel.loadingListener = null
        signInViewModel.tokenListener = null
        signInViewModel.signOutListener = null
        signInViewModel.signInLauncher = null
        viewModel.isLoaded.removeObserver(loadingObserver)
        super.onDestroyView()
    }

    private fun handleStatus(status: LoadState) {
        // PROGRESS locks the editor while posting, ERROR unlocks it and keeps the text for another
        // try, and any other state is treated as done: the text is cleared and focus dropped.
        when (status) {
            LoadState.PROGRESS -> editor.isEnabled = false
            LoadState.ERROR -> editor.isEnabled = true
            else -> {
                editor.isEnabled = true
                editor.text.clear()
                editor.clearFocus()
            }
        }
    }

    private fun hideKeyboard() {
        val context = context
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    private fun showKeyboard() {
        val context = context
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editor, 0)
    }

    private fun onSendClicked(v: View) {
        trySend()
    }


    private fun trySend() {
        // a hidden editor is revealed first; otherwise the text is submitted
        if (editor.visibility == View.GONE) {
            val animation = AnimationHelper(editor)
            animation.onHidden.add {
                sendButton.isEnabled = false
            }
            animation.onShown.add {
                sendButton.isEnabled = true
                editor.requestFocus()
                showKeyboard()
                // The keyboard's send action also submits; returning false leaves the action to
                // its default handling.
                editor.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        submitComment()
                    }
                    false
                }
            }
            animation.fadeIn()
        } else submitComment()
    }

    private fun submitComment() {
        val text = editor.text.trim().toString()
        // Blank input is ignored, so nothing is sent and the keyboard stays open.
        if (text.isEmpty()) return
        hideKeyboard()
        // The editor is cleared later by handleStatus rather than here, so the text survives a
        // failed post.
        viewModel.submitComment(text)
    }

    companion object
}
