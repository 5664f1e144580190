/*
 * A preference row that shows a message and an action button, running clickAction when the button
 * is tapped. The texts are stored in fields so each bind shows the latest values. The bound views
 * are cached so the setters can also update a row already on screen.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import yo.app.R

class AlertPreference : Preference {
    /**
     * Placeholders shown until setMessageText or setButtonText supply real text.
     */
    private var text: CharSequence = "[Text]"
    private var buttonText: CharSequence = "[Button]"
    private var textView: TextView? = null
    private var buttonView: TextView? = null
    var clickAction: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view: View = holder.itemView
        val textView: TextView = view.findViewById(R.id.text)
        textView.text = text
        this.textView = textView
        val buttonView: TextView = view.findViewById(R.id.button)
        buttonView.text = buttonText
        buttonView.setOnClickListener { onButtonClick(this@AlertPreference, it) }
        this.buttonView = buttonView
        // The row itself is made non-clickable, so only the button responds to taps.
        view.setClickable(false)
    }

    private fun onButtonClick(o: AlertPreference, t: View) {
        o.clickAction?.invoke()
    }

    /**
     * Before any bind, only the field changes, and the text appears at the next onBindViewHolder.
     */
    fun setButtonText(value: CharSequence) {
        buttonText = value
        buttonView?.text = value
    }

    fun setMessageText(value: CharSequence) {
        text = value
        textView?.text = value
    }
}
