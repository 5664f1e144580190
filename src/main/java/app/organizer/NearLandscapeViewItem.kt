/*
 * A landscape item fixed to the near category, lockable and untitled by default.
 */
package app.organizer

class NearLandscapeViewItem(id: String) : LandscapeViewItem("near", id) {

    var isHidden = false
    var isPinned = false

    init {
        showTitle = false
        isLockable = true
    }
}
