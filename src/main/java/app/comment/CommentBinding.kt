/*
 * Resolves the comment panel's child views from one root view by id. Nothing is cached: every
 * property read calls findViewById again, so callers that read a property repeatedly repeat the
 * lookup. Most ids come from ViewIds, but the progress view's id comes from IdRes.
 */
package app.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import res.IdRes
import app.res.ViewIds
import yo.ui.view.EditTextWithBackListener

internal class CommentBinding {
    private val root: ViewGroup

    constructor(root: ViewGroup) {
        this.root = root
    }

    val sendButton: View
        get() {
            return root.findViewById(ViewIds.send)
        }

    val headerView: View
        get() {
            return root.findViewById(ViewIds.header)
        }

    val inputField: EditTextWithBackListener
        get() {
            return root.findViewById(ViewIds.input)
        }

    val overlay: View
        get() {
            return root.findViewById(ViewIds.overlay)
        }

    val commentContainer: View
        get() {
            return root.findViewById(ViewIds.container)
        }

    val progressView: View
        get() {
            return root.findViewById(IdRes.progress)
        }

    val subtitleView: TextView
        get() {
            return root.findViewById(ViewIds.subtitle)
        }

    companion object {
    }
}
