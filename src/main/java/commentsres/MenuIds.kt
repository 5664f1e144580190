package commentsres

import yo.app.R

/**
 * Menu resource ids of the comments screens.
 */
object MenuIds {
    @JvmField
    val comment_actions = R.menu.comment_actions
}
