package ids

import yo.app.R

/** View ids the activities look up. */
object ViewIds {
    @JvmField
    val toolbar = R.id.toolbar
}
