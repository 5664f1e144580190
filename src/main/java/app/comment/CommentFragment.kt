/*
 * Shows and hides a comment-entry panel and sends the typed text to a view model shared with the
 * parent fragment, as a reply to a chosen message. showComment records the target message, reveals
 * the container, focuses the input and opens the keyboard; hideComment reverses these steps and
 * clears the overlay tint. The view model's reply-state callback toggles the progress view, closes
 * the panel on success and shows a toast on error. binding is assigned in onViewCreated, so show
 * and hide must not run before it. The visibility listener receives false on show and true on
 * hide.
 */
package app.comment

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comments.CommentsViewModel
import app.comments.Message
import app.locale.LocaleManager
import loading.LoadState
import ui.ViewUtils

class CommentFragment : Fragment() {
    private lateinit var binding: CommentBinding
    private var visibilityListener: ((Boolean) -> Unit)? = null
    private var pendingTarget: Message? = null
    private var viewModel: CommentsViewModel? = null
    private var commentVisible = false

    /**
     * While a reply is in progress, back is consumed so the panel stays open. Otherwise an open
     * panel is closed and back is consumed; if the panel is already hidden, false lets back
     * propagate.
     */
    private fun onBackPressed(): Boolean {
        return when {
            ViewUtils.isVisible(binding.progressView) -> true
            binding.commentContainer.visibility == View.VISIBLE -> {
                hideComment()
                true
            }
            else -> false
        }
    }

    fun hideComment() {
        binding.inputField.clearFocus()
        val imm = binding.inputField.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.inputField.windowToken, 0)
        binding.commentContainer.visibility = View.GONE
        binding.overlay.setBackgroundColor(Color.parseColor("#00000000"))
        commentVisible = false
        visibilityListener?.invoke(true)
    }

    fun onViewCreated(view: ViewGroup) {
        val activity = requireActivity()
        // Scoping to the parent fragment gives this fragment the same CommentsViewModel instance
        // as the parent uses.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel?.onReplyStateChanged = { state ->
            val isProgress = state == LoadState.PROGRESS
            ViewUtils.setVisible(binding.progressView, isProgress)
            ViewUtils.setVisible(binding.sendButton, !isProgress)
            binding.inputField.isEnabled = !isProgress
            if (state == LoadState.SUCCESS) {
                hideComment()
            }
            if (state == LoadState.ERROR) {
                Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
            }
            Unit
        }
        binding = CommentBinding(view)
        binding.inputField.setOnFocusChangeListener { _, hasFocus ->
            var c = Color.parseColor("#00000000")
            // Either focus or a running reply keeps the overlay dimmed. Once the touch listener is
            // set, it stays on the overlay, and onBackPressed's result decides whether each touch
            // is consumed.
            if (hasFocus || ViewUtils.isVisible(binding.progressView)) {
                // Dim the overlay; touching it dismisses the comment input
                c = Color.parseColor("#66000000")
                binding.overlay.setOnTouchListener { _, _ ->
                    onBackPressed()
                }
            }
            binding.overlay.setBackgroundColor(c)
        }
        binding.inputField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return
                // Whitespace-only input, for example three spaces, trims to length 0 and disables
                // send.
                val valueMissed = s.trim().length == 0
                binding.sendButton.isEnabled = !valueMissed
            }
        })
        binding.inputField.setOnEditTextImeBackListener { _, _ ->
            hideComment()
            false
        }
        binding.sendButton.setOnClickListener {
            val text = binding.inputField.text?.trim().toString()
            // checkNotNull throws IllegalStateException if showComment was given a null message or
            // was never called.
            viewModel?.submitReply(text, checkNotNull(pendingTarget))
        }
        // This initial check counts raw length, so existing whitespace-only text enables send
        // until the watcher next runs.
        binding.sendButton.isEnabled = (binding.inputField.text?.length ?: 0) > 0
    }

    val isShowing: Boolean
        get() {
            return ViewUtils.isVisible(binding.commentContainer)
        }

    fun setVisibilityListener(callback: ((Boolean) -> Unit)?) {
        visibilityListener = callback
    }

    fun showComment(message: Message?, text: String?) {
        val context = requireContext()
        pendingTarget = message
        // Null or empty text hides both the subtitle and the header; any non-empty text shows both
        // and fills in the subtitle.
        val isSubtitleVisible = !text.isNullOrEmpty()
        ViewUtils.setVisible(binding.subtitleView, isSubtitleVisible)
        ViewUtils.setVisible(binding.headerView, isSubtitleVisible)
        if (isSubtitleVisible) {
            binding.subtitleView.text = text
        }
        binding.commentContainer.visibility = View.VISIBLE
        // Clearing the input fires the text watcher with empty text, which disables send.
        binding.inputField.setText("")
        binding.inputField.requestFocus()
        binding.inputField.setHint(LocaleManager.getString("Add a comment"))
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.showSoftInput(binding.inputField, InputMethodManager.SHOW_IMPLICIT)
        commentVisible = true
        visibilityListener?.invoke(false)
    }

    override fun onDestroyView() {
        viewModel?.onReplyStateChanged = null
        visibilityListener = null
        super.onDestroyView()
    }

    companion object {
    }
}
