/*
 * Binds the card that offers to create a landscape from the user's photo, and routes its action,
 * secondary action and whole-card clicks to the callback. The listeners exist only after
 * bindClicks runs. That call also reads the callback's current state and either anchors a hint on
 * the card or hides it.
 */
package app.ui.category

import android.view.View
import android.widget.TextView
import app.locale.LocaleManager
import app.res.ViewIds
import app.ui2.ListItemHolder
import items.RadarLayer
import java.lang.ref.WeakReference

internal class CreateLandscapeHolder(itemView: View, private val callback: AppContext) : ListItemHolder(itemView) {
    init {
        // The view properties below are getters without backing fields that look up the view on
        // each access, so reading one here before its declaration is fine.
        titleView.text = LocaleManager.getString("Create landscape from your photo")
    }

    override fun getSpanCount() = 7
    private val actionView: View
        get() = itemView.findViewById(ViewIds.action)

    private val secondaryActionView: View
        get() = itemView.findViewById(ViewIds.secondaryAction)

    private val titleView: TextView
        get() = itemView.findViewById(ViewIds.text)

    private var weakRef: WeakReference<Any?> = WeakReference(null)
    fun setWeakRef(weakRef: WeakReference<Any?>) {
        this.weakRef = weakRef
    }

    fun bindClicks() {
        actionView.setOnClickListener { callback.onActionClick() }
        secondaryActionView.setOnClickListener { callback.onSecondaryActionClick() }
        itemView.setOnClickListener { callback.onCardClick() }
        applyState(callback.getState())
    }

    private fun applyState(state: RadarLayer?) {
        // The hint is shown, anchored on the anchor view, only when the state is non-null and
        // enabled; a null or disabled state falls through to hideHint.
        state?.takeIf { it.enabled }?.let {
            val badge = itemView.findViewById<View>(ViewIds.anchor)
            callback.showHint(badge)

            return
        }

        callback.hideHint()
    }
}
