/*
 * Footer row for a failed load. Each bind hides the spinner, localises the retry button, wires it
 * to the optional RetryListener and shows the error text only when a message was supplied.
 */
package app.serverinfo

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.locale.LocaleManager
import app.res.ViewIds
import ui.ViewUtils

class ErrorViewHolder(itemView: View, private val message: String?, private val retryListener: RetryListener?) :
    FooterViewHolder(itemView) {

    interface RetryListener {
        fun onRetry()
    }

    override fun bind() {
        val progressBar: View = itemView.findViewById(ViewIds.progress)
        ViewUtils.setVisible(progressBar, false)
        val retryButton = itemView.findViewById<Button>(ViewIds.retryButton)
        retryButton.text = LocaleManager.getString("Retry")
        retryButton.setOnClickListener { retryClickListener ->
            this.onRetryClicked(
                retryClickListener
            )
        }
        val errorTextView = itemView.findViewById<TextView>(ViewIds.errorText)
        // A null message hides the text view entirely instead of showing an empty line.
        ViewUtils.setVisible(errorTextView, message != null)
        if (message != null) {
            errorTextView.text = message
        }

    }

    private fun onRetryClicked(view: View) {
        retryListener?.onRetry()
    }
}
