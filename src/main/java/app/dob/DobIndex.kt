/*
 * Gives name lookup over the top-level children of a root display object, building the name map
 * lazily on the first lookup or clear and caching it.
 */
package app.dob

class DobIndex(private var fbDob: DisplayObject) {
    private val index: HashMap<String, DisplayObject> by lazy(initializer = {buildIndex(this)})

    companion object {
        // Only children without a parent name are indexed, keyed by their name
        private fun buildIndex(dobIndex: DobIndex): HashMap<String, DisplayObject> {
            val index = HashMap<String, DisplayObject>()
            for (childIndex in 0 until dobIndex.fbDob.childCount) {
                // A null child, or a null name on a parentless child, throws IllegalStateException
                // instead of being skipped.
                val child = checkNotNull(dobIndex.fbDob.getChild(childIndex))
                if (child.parentName == null) {
                    // A later child with the same name replaces an earlier one.
                    index[checkNotNull(child.name)] = child
                }
            }
            return index
        }
    }

    /**
     * The index is never rebuilt, so after clear every findChild returns null.
     */
    fun clear() {
        index.clear()
    }

    fun dispose() {
        clear()
    }

    fun findChild(name: String): DisplayObject? {
        return index[name]
    }

    val root: DisplayObject
        get() = fbDob
}
